package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Fits a background model, per band, to the levels measured in the area select boxes and draws it
 * into the given image, on a worker thread. samples[band][box] holds x, y and the level of a box.
 * The vignetting model is a VignetteModelFitter fit of model type modelParam; otherwise the
 * model is a ThinPlateSplineWorker fit of flexibility modelParam. The result is an image frame:
 * 1 the model image, 5 per band the level the correction keeps (the mean of a subtracted model,
 * the maximum of a divided one), 12 per band the rms residual, 13 per band the model name, 14 [band][box] the
 * residuals and 29 per band the fitter's note; null when cancelled or when the fit failed.
 */
class BackgroundModelTask extends SwingWorker<Object[], Void> {

	private BufferedImage modelImage;
	private double[][][] samples;
	private boolean vignetteModel;
	private boolean subtractive;
	private int modelParam;

	BackgroundModelTask(BufferedImage modelImage, double[][][] samples, boolean vignetteModel, boolean subtractive, int modelParam) {
		this.modelImage = modelImage;
		this.samples = samples;
		this.vignetteModel = vignetteModel;
		this.subtractive = subtractive;
		this.modelParam = modelParam;
	}

	/**
	 * Returns null on a cancel before a band or when a fit gives no result. Bands already drawn
	 * stay in modelImage.
	 */
	protected Object[] createModel() {
		int numBands = samples.length;
		int width = modelImage.getWidth();
		int height = modelImage.getHeight();
		WritableRaster raster = modelImage.getRaster();
		double[] levels = new double[numBands];
		double[] rms = new double[numBands];
		String[] names = new String[numBands];
		double[][] residuals = new double[numBands][];
		String[] notes = new String[numBands];
		for (int band = 0; band < numBands; band++) {
			// Cancel is checked only between bands, so a band's fit always runs to its end.
			if (isCancelled()) {
				return null;
			}
			double[] grid;
			double peak;
			if (vignetteModel) {
				VignetteModelFitter fitter = new VignetteModelFitter(samples[band], width, height, modelParam);
				fitter.execute();
				double[][] coefficients = null;
				// This blocks until the fitter ends. An interrupt cancels the fitter and leaves
				// coefficients null, so the task returns null.
				try {
					coefficients = (double[][]) fitter.get();
				} catch (InterruptedException e) {
					fitter.cancel(true);
				} catch (ExecutionException | CancellationException e) {
					// the fitter reports its own failure
				}
				if (coefficients == null) {
					return null;
				}
				names[band] = fitter.getModelName();
				grid = fitter.computeModelGrid(0, width, 0, height, coefficients, names[band]);
				peak = fitter.computeModelValue(coefficients, names[band]);
				rms[band] = fitter.getRmsError();
				residuals[band] = fitter.getResiduals();
				notes[band] = fitter.getModelNote();
			} else {
				ThinPlateSplineWorker fitter = new ThinPlateSplineWorker(samples[band], modelParam, 0, width, 0, height);
				fitter.execute();
				try {
					fitter.get();
				} catch (InterruptedException e) {
					fitter.cancel(true);
				} catch (ExecutionException | CancellationException e) {
					// the fitter reports its own failure
				}
				// A failed or cancelled spline fit leaves no grid here, which ends the task with
				// null.
				grid = fitter.getCoefficients();
				if (grid == null) {
					return null;
				}
				names[band] = fitter.getDescription();
				peak = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < grid.length; i++) {
					peak = Math.max(peak, grid[i]);
				}
				rms[band] = fitter.getRmsResidual();
				residuals[band] = fitter.getResiduals();
			}
			// The level is taken from the model before it is clamped below, so it may lie outside
			// the raster's range.
			if (subtractive) {
				double sum = 0;
				for (int i = 0; i < grid.length; i++) {
					sum += grid[i];
				}
				// An empty grid (width or height 0) gives NaN here.
				levels[band] = sum / grid.length;
			} else {
				levels[band] = peak;
			}
			// integer rasters would wrap values outside their range
			double ceiling = Double.MAX_VALUE;
			int type = raster.getDataBuffer().getDataType();
			if ((type == DataBuffer.TYPE_BYTE) | (type == DataBuffer.TYPE_USHORT)) {
				// An 8-bit band gives 255 and a 16-bit band gives 65535. Float and double rasters
				// are only clamped at 0.
				ceiling = (1 << raster.getSampleModel().getSampleSize(band)) - 1;
			}
			for (int i = 0; i < grid.length; i++) {
				grid[i] = Math.min(Math.max(grid[i], 0.0), ceiling);
			}
			// The grid must hold exactly width * height values, since it fills the whole band.
			raster.setSamples(0, 0, width, height, band, grid);
			// With 3 bands the progress steps 33, 66 and 100.
			setProgress(Math.min((int) (100.0 * (band + 1) / numBands), 100));
		}
		// Slots not set here stay null.
		Object[] model = new Object[47];
		model[1] = modelImage;
		model[2] = 0;
		model[5] = levels;
		model[12] = rms;
		model[13] = names;
		model[14] = residuals;
		model[29] = notes;
		return model;
	}

	@Override
	protected Object[] doInBackground() {
		return createModel();
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException | CancellationException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "CreateBackgroundModelObject");
		}
		// References to the inputs are dropped once the result has been taken.
		samples = null;
		modelImage = null;
	}
}
