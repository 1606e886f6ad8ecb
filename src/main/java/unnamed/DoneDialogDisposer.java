/*
 * Runnable that disposes the given worker's owner frame and afterwards sets that frame field to
 * null.
 */
package unnamed;

class DoneDialogDisposer implements Runnable {
	final ImageCalibrationWorker task;
    DoneDialogDisposer(ImageCalibrationWorker task) {
    	this.task = task;
    }
		
    @Override
	public void run() {
		this.task.owner.frame.dispose(); 
		this.task.owner.frame = null;
	}        	
}
