/*
 * Runs one calibrated linear image load driven by the current UI settings. loadLinearImage reads
 * the level and option controls and makes sure calibration masters are matched, by running
 * CalibrationMatcher directly or after CalibrationVerifyWorker finds no frame. It then asks
 * LightFrameCalibrator.findCalibration for the bias, dark, flat and bad pixel map of the file.
 * Next it starts a GeneralImageLoader with those settings and polls it every 100 ms. When the
 * loaded frame was dark-scaled, the curve from its result is written back into
 * WorkerPools.frameTable, and done reports failures and drops references.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker whose result is null on every return path; its effects are the loader it starts and
 * the update of WorkerPools.frameTable.
 */
public class LinearCalibratedImageLoader extends SwingWorker
{
	String label;
	File imageFile;
	/**
	 * Only row frameIndex, column 1 is read, as the path given to WorkerPools.resolvePath.
	 */
	Object[][] frameTable;
	int frameIndex;

	public LinearCalibratedImageLoader(
			String label,
			File imageFile,
			Object[][] frameTable,
			int frameIndex
			)
	{
		this.label = label;
		this.imageFile = imageFile;
		// clone copies only the outer array, so the row arrays stay shared with the caller.
		this.frameTable = frameTable.clone();
		this.frameIndex = frameIndex;		
	}

	/**
	 * Completion, cancellation and errors are visible only through side effects and error dialogs,
	 * since every path returns null.
	 */
	public Void loadLinearImage()
	{
		ConsolePanel.writeLine("IMAGE VIEWER"+": "+"loading into Linear Calibrated Image Loader: "+imageFile.toString());
		String objectName = WorkerPools.resolvePath((String)frameTable[frameIndex][1]);
		// Each level control value is divided by 1000, so a control at 500 gives 0.5.
		double bp = (double)(WorkerPools.levelControls.blackPointControl.getValue());
		bp= (double)(bp/1e3);
		double wp = (double)(WorkerPools.levelControls.whitePointControl.getValue());
		wp= (double)(wp/1e3);
		double gm = (double)(WorkerPools.levelControls.gammaControl.getValue());
		gm= (double)(gm/1e3);

		boolean useUnsharpMask;
		if (TalbeVik.flipCheckBox.isSelected()) {useUnsharpMask=true;}else {useUnsharpMask=false;}
		
		boolean normalizeCheckBox;
		if (TalbeVik.normalizeCheckBox.isSelected()) {normalizeCheckBox=true;}else {normalizeCheckBox=false;}
		String cfaPattern; 
		cfaPattern = (String) TalbeVik.patternCombo.getItemAt(TalbeVik.patternCombo.getSelectedIndex());
		String RGBAlgor;
		RGBAlgor = (String) TalbeVik.modeCombo.getItemAt(TalbeVik.modeCombo.getSelectedIndex());
		int nrComposite = 0;
		boolean CFABackgroundNeutralization;
		if (TalbeVik.neutralizeCheckBox.isSelected()) {CFABackgroundNeutralization=true;}else {CFABackgroundNeutralization=false;}

		// These defaults leave every calibration group off; a group is switched on below only when
		// findCalibration returns a file for it.
		boolean useBias = false;
		File biasFile = null;
		String biasImageType = null;
		boolean useDark = false;
		boolean scaleDark = false;
		double[] darkScaleFactors = null;
		File darkFile = null;
		String darkImageType = null;
		boolean useFlat = false;
		File flatFile = null;
		String flatImageType = null;
		boolean useBadPixelMap = false;
		File badPixelMapFile = null;
		String badPixelMapImageType = null;
		//check if calibration frames ban be possible found (file matrix exists and a selected file also);
			if (WorkerPools.frameTable == null)
			{
				// With no frame table yet, matching runs directly. The matcher is registered as a
				// listener on its own property changes.
				CalibrationMatcher calibrationMatcher = new CalibrationMatcher();
				calibrationMatcher.addPropertyChangeListener(calibrationMatcher);
				calibrationMatcher.execute();
				// Waits until the matcher reports running, calibrations are ready, and no tasks
				// are pending. On cancel the matcher is cancelled and the load returns null.
				while (CalibrationMatcher.running != true|WorkerPools.calibrationsReady != true|WorkerPools.pendingTasks.get()!=0)
				{
					try
					{
						Thread.sleep(100);
					}catch (InterruptedException e){}
					if (isCancelled())
					{
						calibrationMatcher.cancel(true);
						calibrationMatcher = null;
						return null;
					}
				}
				try {
					calibrationMatcher.get();
				} catch (InterruptedException e1) {
			    		cancel(true);
			    } catch (ExecutionException e1) {
			    		WorkerErrorDialog.showWorkerError(e1, "ReMatchCalibrationMasters");
			    		cancel(true);
			    } catch (CancellationException e1)
			    {
			    		cancel(true);
			    }
				calibrationMatcher.removePropertyChangeListener(calibrationMatcher);
				calibrationMatcher = null;
				if(isCancelled()) return null;
			} else
			{
				CalibrationVerifyWorker calibrationVerifyWorker =  new CalibrationVerifyWorker();
				calibrationVerifyWorker.addPropertyChangeListener(calibrationVerifyWorker);
				calibrationVerifyWorker.execute();
				// Same wait as for the matcher, but keyed on CalibrationVerifyWorker.verifying.
				while (CalibrationVerifyWorker.verifying != true|WorkerPools.calibrationsReady != true|WorkerPools.pendingTasks.get() !=0)
				{
					try
					{
						Thread.sleep(100);
					}catch (InterruptedException e){}
					if (isCancelled())
					{
						calibrationVerifyWorker.cancel(true);
						calibrationVerifyWorker = null;
						return null;
					}
				}
				//get results
				boolean frameFound = false;
				// frameFound stays false unless get returns true. A failed get also cancels this
				// task, so the check below returns before any rematching.
				try {
					frameFound = (boolean) calibrationVerifyWorker.get();
				} catch (InterruptedException e1) {
			    		cancel(true);
			    } catch (ExecutionException e1) {
			    		WorkerErrorDialog.showWorkerError(e1, "VerifyCalibrationMasters");
			    		cancel(true);
			    } catch (CancellationException e1)
			    {
			    		cancel(true);
			    }
				calibrationVerifyWorker.removePropertyChangeListener(calibrationVerifyWorker);
				calibrationVerifyWorker = null;
				if (isCancelled()) return null;
				// No frame was found, so the masters are rematched with the same wait and error
				// handling as above.
				if (frameFound != true)
				{
					CalibrationMatcher calibrationMatcher = new CalibrationMatcher();
					calibrationMatcher.addPropertyChangeListener(calibrationMatcher);
					calibrationMatcher.execute();
					while (CalibrationMatcher.running != true|WorkerPools.calibrationsReady != true|WorkerPools.pendingTasks.get()!=0)
					{
						try
						{
							Thread.sleep(100);
						}catch (InterruptedException e){}
						if (isCancelled())
						{
							calibrationMatcher.cancel(true);
							calibrationMatcher = null;
							return null;
						}
					}
					try {
						calibrationMatcher.get();
					} catch (InterruptedException e1) {
				    		cancel(true);
				    } catch (ExecutionException e1) {
				    		WorkerErrorDialog.showWorkerError(e1, "ReMatchCalibrationMasters");
				    		cancel(true);
				    } catch (CancellationException e1)
				    {
				    		cancel(true);
				    }
					calibrationMatcher.removePropertyChangeListener(calibrationMatcher);
					calibrationMatcher = null;
					if(isCancelled()) return null;
				}
			}
			//send image to get darks, flats and bpms if available
			Object[] calibrationImages = LightFrameCalibrator.findCalibration(imageFile);
			// Paired slots: 1/2 bias, 3/4 dark (with 9 dark scaling flag and 10 scale factors),
			// 5/6 flat, 7/8 bad pixel map. Each group is enabled only when its file is not null.
			if (calibrationImages != null)
			{
				if (calibrationImages[1] != null)
				{
					useBias = true;
					biasFile = (File) calibrationImages[1];
					biasImageType = (String) calibrationImages[2];
				}
				if (calibrationImages[3] != null)
				{
					useDark = true;
					darkFile = (File) calibrationImages[3];
					darkImageType = (String) calibrationImages[4];
					// The dark scale flag is read only when a dark file exists. Scale factors are
					// taken only when slot 10 is non-null and otherwise stay null.
					scaleDark = (boolean) calibrationImages[9];
					if (calibrationImages[10] !=null) {darkScaleFactors = (double[]) calibrationImages[10];}
				}
				if (calibrationImages[5] != null)
				{
					useFlat = true;
					flatFile = (File) calibrationImages[5];
					flatImageType = (String) calibrationImages[6];
				}
				if (calibrationImages[7] != null)
				{
					useBadPixelMap = true;
					badPixelMapFile = (File) calibrationImages[7];
					badPixelMapImageType = (String) calibrationImages[8];
				}
			}
			calibrationImages = null;
		Object[][][] frameTableComposite = null;
		// Arguments not drawn from the values gathered above are fixed literals. objectName,
		// scaleDark, darkScaleFactors and the neutralize checkbox value are passed last.
		GeneralImageLoader generalImageLoader = new GeneralImageLoader
				(
				label, 
				"linearImage", 
				false, 
				imageFile, 
				bp, 
				wp, 
				gm, 
				useUnsharpMask, 
				cfaPattern, 
				RGBAlgor, 
				normalizeCheckBox,
				true, 
				useDark, darkFile, darkImageType,
				useBadPixelMap, badPixelMapFile, badPixelMapImageType,
				useBias, biasFile, biasImageType,
				useFlat, flatFile, flatImageType,
				false, frameTableComposite, nrComposite, null, TalbeVik.presets[0], 
				null, false, false, false, 1, 1, null, false,
				WorkerPools.loaderSettings, null, null, null, "getComposition",
				false, 0, objectName, scaleDark, darkScaleFactors, CFABackgroundNeutralization
				);
		generalImageLoader.execute();
		while (generalImageLoader.isDone() != true)
		{
			try
			{
				Thread.sleep(100);
			}catch (InterruptedException e){}
			if (isCancelled())
			{
				generalImageLoader.cancel(true);
				generalImageLoader = null;
			}
		}
		// A cancel seen after the loader finishes ends the load here without reading its result.
		if (isCancelled()) return null;		
		try {
			generalImageLoader.get();
			if (generalImageLoader.isDarkScaled())
			{
				// get on a finished worker returns the same result again, so this second call
				// reads the frame array without loading anything anew.
				Object[] singleFrame = (Object[]) generalImageLoader.get();
				double[] calibrationCurve1 = null;
				// When slot 42 is null, null is written to the frame table as the curve.
				if (singleFrame[42]!=null)
				{
					//normalisation with calibration frame curve
					calibrationCurve1 = (double[]) singleFrame[42];
				}
				singleFrame = null;
				File frameFile = generalImageLoader.getFrameFile();
				// Rows are matched by comparing file path strings. Only the first matching row's
				// column 10 receives the curve.
				for (int i = 0;i<WorkerPools.frameTable.length;i++)
				{
					File linearFile = (File)WorkerPools.frameTable[i][0];
					if (frameFile.toString().equals(linearFile.toString()))
					{
						WorkerPools.frameTable[i][10] = calibrationCurve1;
						calibrationCurve1=null;
						darkScaleFactors = null;
						break;
					}
					linearFile =null;
				}
				frameFile = null;
				singleFrame = null;
			}
			return null;
		} catch (InterruptedException e1) 
		{
			return null;
		} catch (ExecutionException e1) 
		{
			// Every failure returns null, but only an ExecutionException is shown to the user.
			WorkerErrorDialog.showWorkerError(e1, "GeneralImageLoader");
			return null;
		} catch (CancellationException e1)
		{
			return null;
		}
	}

	/**
	 * Called on the event dispatch thread after the background work ends. get rethrows a failure
	 * from it, which is reported, while interruption and cancellation are ignored. The references
	 * are cleared in every case.
	 */
	@Override
	public void done()
	{
		try {
			this.get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "LinearCalibratedImageLoader");
		} catch (CancellationException e) {
		}
		imageFile =null;
		label = null;
		frameTable = null;
	}

	/**
	 * Runs loadLinearImage in the background; its null return becomes the worker's result.
	 */
	@Override
	public Object doInBackground() {
		return loadLinearImage();
	}
}
