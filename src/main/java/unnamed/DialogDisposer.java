/*
 * Runnable that disposes the given worker's owner frame, then sets that field to null.
 */
package unnamed;

class DialogDisposer implements Runnable {
	final ImageCalibrationWorker task;
    DialogDisposer(ImageCalibrationWorker task) {
    	this.task = task;
    }
		
    @Override
	public void run() {
		this.task.owner.frame.dispose(); 
		this.task.owner.frame = null;
	}        	
}
