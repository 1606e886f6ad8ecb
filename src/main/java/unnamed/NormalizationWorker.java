package unnamed;

import talbeVik.ConsolePanel;
import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The normalize step: measures the background location (median) and scale (biweight
 * midvariance) of every band of each selected light, relative to the reference light, and
 * keeps them in WorkerPools.normalizationRows, where the loaders' ImageNormalizer and the
 * integration read them. A normalized light gets " NORM" in its type and " INTEGRATE" in its
 * quality column, which the integration takes it by.
 */
public class NormalizationWorker extends SwingWorker {

	final NormalizationPanel owner;

	/** At most this many samples per band are measured. */
	private static final int SAMPLES = 1 << 20;

	public NormalizationWorker(NormalizationPanel owner) {
		this.owner = owner;
	}

	/**
	 * Returns {locations, scales} of the bands of frame[1]: the median and the biweight
	 * midvariance of the nonzero samples.
	 */
	public static double[][] frameStatistics(Object[] frame) {
		BufferedImage image = (BufferedImage) frame[1];
		int width = image.getWidth();
		int height = image.getHeight();
		int bands = image.getRaster().getNumBands();
		// This takes every step-th pixel. E.g. 6000x4000 gives step 22, about 1.09 million
		// samples, because the division truncates.
		int step = Math.max(1, (int) ((long) width * height / SAMPLES));
		double[][] result = new double[2][bands];
		// One row buffer is reused for every row of every band.
		double[] row = new double[width];
		for (int b = 0; b < bands; b++) {
			// Indices 0, step, 2*step ... number at most width*height/step + 1.
			double[] samples = new double[(int) ((long) width * height / step) + 1];
			int n = 0;
			// index runs on across row ends, so the sampling pattern does not restart at each row.
			long index = 0;
			for (int y = 0; y < height; y++) {
				image.getRaster().getSamples(0, y, width, 1, b, row);
				for (int x = 0; x < width; x++, index++)
					if (index % step == 0 && row[x] != 0.0)
						samples[n++] = row[x];
			}
			double[] values = new double[n];
			System.arraycopy(samples, 0, values, 0, n);
			result[0][b] = Statistics.median(values, true);
			result[1][b] = Statistics.biweightMidvariance(values, result[0][b]);
		}
		return result;
	}

	/** Loads one light as linear data; null when the load fails or is cancelled. */
	private Object[] load(String format, File file) {
		// demosaiced with the algorithm and pattern that the integration loads the lights with; bayer
		// drizzle keeps each CFA site in its own channel, with the demosaic entry it puts in place
		boolean bayerDrizzle = TalbeVik.drizzleModes[2].equals(TalbeVik.drizzleModeComboBox.getSelectedItem());
		String demosaic = (String) TalbeVik.demosaicComboBox.getSelectedItem();
		GeneralImageLoader loader = new GeneralImageLoader(format, "linearImage", false, file, 1.0, 1.0, 1.0, false,
				bayerDrizzle ? IntegrationPanel.bayerDrizzleDemosaic(demosaic) : demosaic, (String) TalbeVik.filterComboBox.getSelectedItem(),
				TalbeVik.forceCfaCheckBox.isSelected(), true, false, null, null, false, null, null, false, null, null, false, null, null,
				false, (Object[][][]) null, 0, null, TalbeVik.frameSettings[0], null, false, false, bayerDrizzle, 1.0, 1.0,
				null, false, WorkerPools.loaderSettings, null, null, null, "getComposition", false, 0.0, null, false,
				null, false);
		// get() blocks this worker until the loader finishes on the normalize executor.
		WorkerPools.normalizeExecutor.submit(loader);
		try {
			return (Object[]) loader.get();
		} catch (InterruptedException e) {
			// When interrupted, this stops both the loader and this worker; the light then counts
			// as failed.
			loader.cancel(true);
			cancel(true);
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
		} catch (CancellationException e) {
			cancel(true);
		}
		return null;
	}

	protected Object normalizeLights() {
		// a registration started for the unregistered lights ends first, and so does the frame list
		// update that it hands on, which claims WorkerPools.ready only 50 ms after it is submitted:
		// the gate must be seen free twice in a row; when the registration failed, so does this
		for (int free = 0; free < 2;) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				// The integration takes clipEnabled to mean this normalization failed.
				NormalizationPanel.clipEnabled = true;
				return null;
			}
			free = RegistrationPanel.skipSameCamera && WorkerPools.ready && WorkerPools.pendingTasks.get() == 0 ? free + 1 : 0;
		}
		if (RegistrationPanel.skipScaleStop) {
			ConsolePanel.writeLine("5) NORMALIZE: 4) REGISTER was cancelled, cancelling normalization as well");
			NormalizationPanel.clipEnabled = true;
			return null;
		}
		Object[][] frames = WorkerPools.frameRows;
		int rows = frames.length;
		double[][][] statistics = new double[rows][][];
		int reference = -1;
		int lights = 0;
		// Selected lights are counted first so that progress has a fixed denominator.
		for (int i = 0; i < rows; i++)
			if (((String) frames[i][1]).contains(TalbeVik.lightsTag[0]) && (Boolean) frames[i][0])
				lights++;
		int done = 0;
		for (int i = 0; i < rows; i++) {
			if (!((String) frames[i][1]).contains(TalbeVik.lightsTag[0]))
				continue;
			if (!(Boolean) frames[i][0]) {
				frames[i][7] = "not selected";
				continue;
			}
			// Cancelling is seen only between lights; a load in progress runs to its end.
			if (isCancelled() || owner.consolePanel.isCancelled()) {
				NormalizationPanel.clipEnabled = true;
				return null;
			}
			File file = (File) frames[i][2];
			ConsolePanel.writeLine("5) NORMALIZE: measuring light " + (done + 1) + " of " + lights + ": " + file);
			Object[] frame = load((String) frames[i][16], file);
			// statistics stays null for this light, so it gets no NORM or INTEGRATE mark below.
			if (frame == null) {
				frames[i][7] = "normalization failed";
				continue;
			}
			statistics[i] = frameStatistics(frame);
			// The first measured light is the reference unless a light has " REF" in column 10;
			// the last such light wins.
			if (reference == -1 || String.valueOf(frames[i][10]).contains(" REF"))
				reference = i;
			done++;
			// Progress stays within 1..99 here, and 100 comes only from finally. E.g. 3 of 4 done
			// gives 1 + 73 = 74.
			setProgress(Math.min(99, 1 + 98 * done / lights));
		}
		// With no light measured, normalizationRows keeps its earlier value, but finally still
		// runs.
		if (reference == -1)
			return null;

		// [0]: per frame {{reference locations, reference scales, locations, scales}, file}, the
		// frame list marks " NORM" by the file; [1]: per light {.., .., .., scales, locations};
		// [2]: per light {locations, scales}
		Object[][] normalization = new Object[rows][2];
		Object[][] measures = new Object[rows][];
		Object[][] scales = new Object[rows][];
		for (int i = 0; i < rows; i++) {
			if (statistics[i] == null)
				continue;
			// Every entry carries the reference statistics, so each light can be scaled to the
			// reference alone.
			normalization[i] = new Object[] { new double[][] { statistics[reference][0], statistics[reference][1],
					statistics[i][0], statistics[i][1] }, frames[i][2] };
			measures[i] = new Object[] { new Object[] { frames[i][2], null, null, statistics[i][1], statistics[i][0] } };
			scales[i] = new Object[] { statistics[i][0], statistics[i][1] };
			// These checks keep repeated runs from appending the tag twice.
			if (!((String) frames[i][1]).contains(" NORM"))
				frames[i][1] = frames[i][1] + " NORM";
			// the frame list shows the scale and background; integration takes the lights marked here
			frames[i][7] = TalbeVik.decimalFormat.format(statistics[i][1][0] / statistics[reference][1][0]);
			frames[i][8] = TalbeVik.decimalFormat.format(statistics[i][0][0]);
			if (!String.valueOf(frames[i][10]).contains(" INTEGRATE"))
				frames[i][10] = frames[i][10] + " INTEGRATE";
		}
		// This is set in one assignment after all rows are filled.
		WorkerPools.normalizationRows = new Object[] { normalization, measures, scales };
		ConsolePanel.writeLine("5) NORMALIZE: normalized " + done + " lights to light " + frames[reference][2]);
		return null;
	}

	@Override
	protected Object doInBackground() {
		try {
			return normalizeLights();
		} finally {
			// the frame list shows the results and the controls are enabled again if they were
			FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, owner.useCalibration, false, false,
					true, true, null, null);
			updater.addPropertyChangeListener(updater);
			WorkerPools.detailsPool.submit(updater);
			// the integration waits for this, also when the normalization failed (clipEnabled)
			NormalizationPanel.stretchEnabled = true;
			// last, so that the panel finds this worker done when the progress reaches it and closes
			// its console, also after a failure
			setProgress(100);
		}
	}
}
