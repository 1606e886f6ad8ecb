/*
 * Checks on a SwingWorker thread that the light frames and master files named in
 * WorkerPools.calibrationSelections appear in the frame table WorkerPools.frameRows, and writes
 * the outcome to the console panel. doInBackground runs verifyCalibration, which walks the
 * selection rows and returns false at the first missing file, true when all pass, or null if
 * already cancelled. propertyChange forwards progress to a ProgressDialog and turns a cancel click
 * there into cancel(true). done always queues a FrameDetailsUpdater on the analysis executor, then
 * stops the dialog and sets the field to null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class CalibrationVerifyWorker  extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Created in the constructor and set to null at the end of done; propertyChange and
	 * verifyCalibration both call into it, so they rely on it still being set.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Static, so all instances share it; each new worker resets it to false, and no other method
	 * in this class changes it.
	 */
	public static boolean verifying=false;
	
	/**
	 * Logs the step and builds the progress dialog without starting it; verifyCalibration calls
	 * startTask once the background work begins.
	 */
	public CalibrationVerifyWorker () {
		
		verifying=false;
		
		WorkerPools.logMessage("2) CALIBRATE: VERIFY CALIBRATION MASTERS");
		
        progressDialog = new ProgressDialog(TalbeVik.mainFrame, "2) CALIBRATE: VERIFY CALIBRATION MASTERS", "2) CALIBRATE: VERIFY CALIBRATION MASTERS", false, false, TalbeVik.cancelText);

	}
	
	@Override
	public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
		
		// Only events named progress are handled; other bound properties such as state fall
		// through and do nothing.
		if ( "progress" == propertyChangeEvent.getPropertyName() ) {
			
		      int progress = (Integer) propertyChangeEvent.getNewValue();
		      
		      progressDialog.setProgress(progress);
			
		      String message =  String.format("Completed %d%% \n", progress);
			  progressDialog.setSubTask(message);

			  message=null;
			  
			  // A cancel click in the dialog wins over completion: the worker is cancelled with
			  // interruption, so get in done throws CancellationException and the error is logged.
			  // Otherwise, once the worker is done, the dialog is stopped here as well as in done.
			  if ( progressDialog.isCancelled() || isDone() ) {
				  if (progressDialog.isCancelled()) {
					  cancel(true);

				  } else if (isDone()) {
					  progressDialog.stop();
				  }
			  }
		      
		}

	}
	
	
	/**
	 * Returns false when a stop was requested, null when already cancelled, false when there are
	 * no selections or any selected file fails its check, and true otherwise. The stop flag is
	 * tested before cancellation, so a stopped and cancelled worker yields false. An empty
	 * selection array passes: the loop never runs and true is returned.
	 */
	protected Boolean verifyCalibration() {
		
		if (WorkerPools.stopRequested)  return false;
		if (this.isCancelled()) return null;
		
		// Math.min(1, 100) is just 1. Progress reaches 100 only on the success path, so every
		// early false return leaves the dialog at 1%.
		setProgress(Math.min(1, 100));
		
		progressDialog.startTask();
        
		// All checks below read this array rather than WorkerPools.frameRows. Each row is read as
		// column 0 a Boolean flag, column 1 a type String and column 2 a File.
		Object[][] frameTabObjectsCopy = MatrixOperations.copyObjects2D(WorkerPools.frameRows);

		if (WorkerPools.calibrationSelections==null) {
			talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: no calibration details yet...");
			
			return false;
		}
		
		int nSel = WorkerPools.calibrationSelections.length;
		
		// Each selection row is read at columns 0, 1, 3, 5 and 7, and a null column is skipped; a
		// row with only columns 0 and 3 set checks its light file and its dark master and nothing
		// else.
		for (int i = 0; i < nSel; ++i) {
			
			String lightFile = null;
			String dBiasFile = null;
			String dDarkFile = null;
			String dFlatFile = null;
			String dBadPxFile = null;

			
			// The light file only has to match the column 2 path of some row; unlike the masters
			// below, neither the column 0 flag nor the type string is tested.
			if (WorkerPools.calibrationSelections[i][0]!=null) { // calibration selection light file
				lightFile = ((File)WorkerPools.calibrationSelections[i][0]).toString();
				
				boolean lightExists=false;
				for (int r=0; r<frameTabObjectsCopy.length; ++r) {
					if (((File)frameTabObjectsCopy[r][2]).toString().equals(lightFile)) {
						lightExists=true;
						break;
					}
				}
				
				if (!lightExists) {
					talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: not all light frames are currently loaded");
					return false;
				} 
				
			}
			
			if (WorkerPools.calibrationSelections[i][1]!=null) {
				dBiasFile = ((File)WorkerPools.calibrationSelections[i][1]).toString();

				boolean biasExists=false;
				for (int r=0; r<frameTabObjectsCopy.length; ++r) {
					// A bias match needs a row whose type starts with frameTypePrefixes[9], whose
					// column 0 flag is true, and whose column 2 path equals the selected file's
					// path.
					if (((String)frameTabObjectsCopy[r][1]).startsWith(TalbeVik.frameTypePrefixes[9])) {
						if ((Boolean)frameTabObjectsCopy[r][0] && ((File)frameTabObjectsCopy[r][2]).toString().equals(dBiasFile)) {
							biasExists=true;
							break;
						}
					}
				}
				
				if (!biasExists) {
					talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterBias frames are not verified");
					return false;
				}

			}

			
			if (WorkerPools.calibrationSelections[i][3]!=null) {
				dDarkFile = ((File)WorkerPools.calibrationSelections[i][3]).toString();

				boolean darkExists=false;
				for (int r=0; r<frameTabObjectsCopy.length; ++r) {
					// Dark rows must start with frameTypePrefixes[8] and must not contain
					// frameTypePrefixes[12]; a row with both is never accepted as the dark master,
					// even if its path and flag match.
					if (((String)frameTabObjectsCopy[r][1]).startsWith(TalbeVik.frameTypePrefixes[8]) && !((String)frameTabObjectsCopy[r][1]).contains(TalbeVik.frameTypePrefixes[12])) {
						if ((Boolean)frameTabObjectsCopy[r][0] && ((File)frameTabObjectsCopy[r][2]).toString().equals(dDarkFile)) {
							darkExists=true;
							break;
						}
					}
				}
				
				if (!darkExists) {
					talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterDark frames are not verified");
					return false;
				}
				
			}
			
			
			if (WorkerPools.calibrationSelections[i][5]!=null) {
				dFlatFile = ((File)WorkerPools.calibrationSelections[i][5]).toString();

				boolean flatExists=false;
				for (int r=0; r<frameTabObjectsCopy.length; ++r) {
					// Same three-part test as for bias, keyed on frameTypePrefixes[7].
					if (((String)frameTabObjectsCopy[r][1]).startsWith(TalbeVik.frameTypePrefixes[7])) {
						if ((Boolean)frameTabObjectsCopy[r][0] && ((File)frameTabObjectsCopy[r][2]).toString().equals(dFlatFile)) {
							flatExists=true;
							break;
						}
					}
				}
				
				if (!flatExists) {
					talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: MasterFlat frames are not verified");
					return false;
				}

			}

			if (WorkerPools.calibrationSelections[i][7]!=null) {
				dBadPxFile = ((File)WorkerPools.calibrationSelections[i][7]).toString();

				boolean badpxExists=false;
				for (int r=0; r<frameTabObjectsCopy.length; ++r) {
					// Same three-part test again, keyed on frameTypePrefixes[6].
					if (((String)frameTabObjectsCopy[r][1]).startsWith(TalbeVik.frameTypePrefixes[6])) {
						if ((Boolean)frameTabObjectsCopy[r][0] && ((File)frameTabObjectsCopy[r][2]).toString().equals(dBadPxFile)) {
							badpxExists=true;
							break;
						}
					}
				}
				
				if (!badpxExists) {
					talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: Bad Pixel Maps are not verified");
					return false;
				}

			}

			
			lightFile=null;
			dBiasFile=null;
			dDarkFile=null;
			dFlatFile=null;
			dBadPxFile=null;
			
		}
		
		// Reached only after every selection row passed all of its non-null checks.
		talbeVik.ConsolePanel.writeLine("2) CALIBRATE: VERIFY CALIBRATION MASTERS: all frames are verified");
		
		frameTabObjectsCopy=null;
		
		setProgress(Math.min(100, 100));
		
        
        return true;
		
	}
	
	/**
	 * Runs on the event dispatch thread after doInBackground ends or the worker is cancelled. get
	 * is called only to surface failure: an exception, an interruption or a cancellation is
	 * logged, and the steps after it run in every case, including queueing the frame-details
	 * refresh.
	 */
	@Override
	public void done() {
		
        try {
			this.get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {
			WorkerPools.logError("2) CALIBRATE: VERIFY CALIBRATION MASTERS:");
		}
		
		FrameDetailsUpdater fUpdater = new FrameDetailsUpdater(false, null, null, false, false,
				false, true, true, null, null);
		fUpdater.addPropertyChangeListener(fUpdater);
		WorkerPools.analysisExecutor.submit(fUpdater);

		WorkerPools.logMessage("2) CALIBRATE: VERIFY CALIBRATION MASTERS: finished");
		
        // The dialog is stopped and its field cleared last; from here on progressDialog is null.
        progressDialog.stop();
        progressDialog=null;

		
	}
	
	
	@Override
	protected Object doInBackground(){
		
			return verifyCalibration();
		
	}

}
