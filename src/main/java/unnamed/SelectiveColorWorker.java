/*
 * Applies the selective colour settings of a ColorBalancePanel to a cropped copy of the input
 * frame on a background thread. computeColors splits the image rows into one band per configured
 * thread and runs a PixelAdjustWorker per band on the shared executor, each given this worker and
 * so its data, imageWidth, activeChannels and amount fields. The result is then either shown as a
 * new preview frame, handed to the panel with its controls reset to neutral, or saved as FITS
 * through FrameSaver. done passes a saved file on to FrameDetailsUpdater, closes any open progress
 * dialog and restores the chroma scale and preview updates.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class SelectiveColorWorker extends SwingWorker
{
	/**
	 * Cropped copy of the input; element 1 is the BufferedImage and element 23 the Double amount.
	 */
	Object[] data;
	private boolean saveImage, applyToEditor;
	int imageWidth;
	boolean[] activeChannels;
	double amount;
	final ColorBalancePanel panel;

	SelectiveColorWorker(ColorBalancePanel panel, Object[] inputData, boolean applyToEditor, boolean saveImage)
	{
		super();
		this.panel = panel;
		data = ImageFrames.copyAndCrop(inputData, false);
		this.applyToEditor = applyToEditor;
		this.saveImage = saveImage;

		// Paired with scheduleUpdate(true) in done, which runs however computeColors ends.
		PreviewStretchWorker.scheduleUpdate(false);
		WorkerPools.prepare();
	}

	protected Object[] computeColors()
	{
		// The dialog lives on the panel so every exit path, including done, can close it.
		panel.previewResult = new ProgressDialog("Please wait, calculating image selective colors", TalbeVik.dialogParent);
		// Undone by HueWeightTable.resetChromaScale in done.
		HueWeightTable.setChromaScale(panel.thresholdValue);

		imageWidth = ((BufferedImage) data[1]).getWidth();
		int imageHeight = ((BufferedImage) data[1]).getHeight();
		amount = (Double) data[23];

		activeChannels = new boolean[8];

		// A channel counts as active when any of its five adjustment values is non-zero.
		for (int j = 0; j < 8; j++)
		{
			if ((panel.redCyanValues[j] == 0 & panel.greenMagentaValues[j] == 0 & panel.blueYellowValues[j] == 0) & (panel.satValues[j] == 0 & panel.lumValues[j] == 0))
			{
				activeChannels[j] = false;
			}
			else
			{
				activeChannels[j] = true;
			}
		}

		if (isCancelled())
			return null;

		// Bands are half-open row ranges: with height 1000 and 8 threads, sectionSize is 126 and
		// the bands run 0-126, 126-252, up to 882-1000 after the end is clamped.
		int regionSize = TalbeVik.threadCount, sectionSize = imageHeight / regionSize + 1;

		int[][] regions = new int[regionSize][2];

		for (int idx = 0; idx < regionSize; idx++)
		{
			regions[idx][0] = idx * sectionSize;
			regions[idx][1] = idx * sectionSize + sectionSize;
			if (regions[idx][1] > imageHeight)
				regions[idx][1] = imageHeight;
		}

		PixelAdjustWorker[] correctionWorkers = new PixelAdjustWorker[regionSize];

		for (int idx = 0; idx < regionSize; idx++)
		{
			correctionWorkers[idx] = new PixelAdjustWorker(this, regions[idx][0], regions[idx][1]);
			TalbeVik.taskExecutor.submit(correctionWorkers[idx]);
		}

		for (int idx = 0; idx < regionSize; idx++)
		{
			// Polls each task every 100 ms; on cancellation it cancels unfinished tasks and
			// returns null at once.
			while (correctionWorkers[idx].isDone() == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}

				if (isCancelled())
				{
					for (int i = 0; i < correctionWorkers.length; i++)
					{
						if ((correctionWorkers[i] != null) && (!correctionWorkers[i].isDone()))
						{
							correctionWorkers[i].cancel(true);
						}
						correctionWorkers[i] = null;
					}
					correctionWorkers = null;
					regions = null;
					return null;
				}
			}
			try
			{
				// A failed or interrupted task cancels this worker, so the check after the loop
				// returns null.
				correctionWorkers[idx].get();
				correctionWorkers[idx] = null;
			}
			catch (InterruptedException e)
			{
				cancel(true);
			}
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("SelectiveColorWorkerInBlock"));
				cancel(true);
			}
			catch (CancellationException e)
			{
				cancel(true);
			}
		}

		correctionWorkers = null;
		regions = null;
		if (isCancelled())
		{
			return null;
		}

		// Preview mode: neither apply nor save was requested.
		if (!applyToEditor & !saveImage)
		{

			// finished is cleared before the frame is displayed, then polled until other code sets
			// it again; an interrupt ends the wait with null.
			PreviewStretchWorker.finished = false;

			ImageLoaderTask.displayFrame(data);
			// display as a new buffer
			data = null;

			while (!PreviewStretchWorker.finished)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}

			panel.previewResult.close();
			panel.previewResult = null;
			activeChannels = null;

		}
		else if (applyToEditor)
		{
			// The adjusted frame becomes the panel's working data, and all eight channels'
			// sliders, values and labels return to neutral: colour, saturation and luminance 0,
			// low 0 and high 1.0 (slider 10000).
			panel.values = data;
			data = null;
			for (int idx = 0; idx < 8; idx++)
			{
				panel.redCyanSliders[idx].setValue(0);
				panel.greenMagentaSliders[idx].setValue(0);
				panel.blueYellowSliders[idx].setValue(0);
				panel.redCyanValues[idx] = 0.0;
				panel.greenMagentaValues[idx] = 0.0;
				panel.blueYellowValues[idx] = 0.0;
				panel.redCyanValueLabels[idx].setText(TalbeVik.valueFormat.format(panel.redCyanValues[idx]) + " ");
				panel.greenMagentaValueLabels[idx].setText(TalbeVik.valueFormat.format(panel.greenMagentaValues[idx]) + " ");
				panel.blueYellowValueLabels[idx].setText(TalbeVik.valueFormat.format(panel.blueYellowValues[idx]) + " ");
				panel.satSliders[idx].setValue(0);
				panel.lumSliders[idx].setValue(0);
				panel.satValues[idx] = 0.0;
				panel.lumValues[idx] = 0.0;
				panel.satValueLabels[idx].setText(TalbeVik.fractionFormat.format(panel.satValues[idx]) + " ");
				panel.lumValueLabels[idx].setText(TalbeVik.fractionFormat.format(panel.lumValues[idx]) + " ");
				panel.lowSliders[idx].setValue(0);
				panel.highSliders[idx].setValue(10000);
				panel.lowValues[idx] = 0.0;
				panel.highValues[idx] = 1.0;
				panel.lowValueLabels[idx].setText(TalbeVik.fractionFormat.format(panel.lowValues[idx]) + " ");
				panel.highValueLabels[idx].setText(TalbeVik.fractionFormat.format(panel.highValues[idx]) + " ");
			}
			// Combo boxes are reset on the event thread by RefreshPanelTask.
			SwingUtilities.invokeLater(new RefreshPanelTask(this));

			panel.previewResult.close();
			panel.previewResult = null;
			activeChannels = null;

		}
		else if (saveImage)
		{
			// Save metadata comes from the panel's existing values array, not from the adjusted
			// frame; slot 16 must hold a File, whose base name plus -SC names the output.
			double exposureValue = 0.0;
			if (panel.values[17] != null)
				exposureValue = (Double) panel.values[17];
			String metaFileName = null;
			if (panel.values[20] != null)
				metaFileName = (String) panel.values[20];
			String fileName = null;
			if (panel.values[19] != null)
				fileName = (String) panel.values[19];
			double errorValue = 0.0;
			if (panel.values[18] != null)
				errorValue = (Double) panel.values[18];
			String inputText = ImageFormatDetector.stripExtension(((File) panel.values[16]).getName());
			String fileNameString = inputText + "-SC";

			String[] ff2 = (String[]) panel.values[43];
			String[] sg2 = (String[]) panel.values[44];

			FrameSaver saver = new FrameSaver("FITS", 0, null, null, fileNameString, true, data, TalbeVik.outputSettings[4], "no", "", metaFileName, exposureValue, fileName,
					errorValue, null, null, null, null, null, null, false, true, null, null, null, null, null, null, ff2, sg2);
			// The saver listens to its own property changes and is detached after get.
			saver.addPropertyChangeListener(saver);
			data = null;
			WorkerPools.imageSaverPool.submit(saver);

			// Polls the saver every 100 ms; cancelling this worker cancels the save and returns
			// null.
			while (saver.isDone() == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}

				if (isCancelled())
				{
					saver.cancel(true);
					saver = null;
					return null;
				}
			}
			// Holds the saved result, ff2 and sg2 for done, which reads them back in that order.
			Object[] results7 = new Object[3];

			try
			{
				results7[0] = saver.get();
				results7[1] = ff2;
				results7[2] = sg2;
			}
			catch (InterruptedException e)
			{
				cancel(true);
			}
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
				cancel(true);
			}
			catch (CancellationException e2)
			{
				cancel(true);
			}
			saver.clearResults();
			saver.removePropertyChangeListener(saver);
			saver = null;

			if (isCancelled())
			{
				return null;
			}
			panel.previewResult.close();
			panel.previewResult = null;
			activeChannels = null;
			return results7;
		}
		else
		{
			panel.previewResult.close();
			panel.previewResult = null;
			activeChannels = null;
			return null;
		}
		// Preview and apply branches end here, so only the save branch yields a non-null result.
		return null;
	}

	@Override
	public void done()
	{

		try
		{
			// Non-null only after a successful save, in which case the saved file's details are
			// updated through FrameDetailsUpdater on the metadata pool.
			Object[] results = (Object[]) get();

			if (results != null)
			{

				File[] fileList;
				fileList = new File[1];
				if (results[0] != null)
					fileList[0] = (File) results[0];

				String[] ff = null;
				if (results[1] != null)
					ff = (String[]) results[1];
				String[] sg = null;
				if (results[2] != null)
					sg = (String[]) results[2];
				FrameDetailsUpdater mdWorker = new FrameDetailsUpdater(false, fileList, TalbeVik.outputSettings[4], false, false, false, false, true, ff, sg);
				mdWorker.addPropertyChangeListener(mdWorker);
				WorkerPools.metadataPool.submit(mdWorker);
				fileList = null;
				mdWorker = null;
				results = null;
				ff = null;
				sg = null;
			}
		}
		catch (InterruptedException e2)
		{
		}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("CalculateSelectiveColors"));
		}
		catch (CancellationException e)
		{
		}

		// Closes a dialog left open by cancellation or failure in computeColors.
		if (panel.previewResult != null)
		{
			panel.previewResult.close();
			panel.previewResult = null;
		}

		HueWeightTable.resetChromaScale();
		PreviewStretchWorker.scheduleUpdate(true);
		data = null;
		activeChannels = null;

	}

	/**
	 * Runs computeColors off the event thread; its return value is what done reads.
	 */
	@Override
	protected Object doInBackground()
	{
		return computeColors();
	}
}
