/*
 * Closes and drops the asker's dialog frame on the event dispatch thread.
 */
package unnamed;

class DisposeDialogTask2 implements Runnable {

	final IccProfileAsker owner;
	
	DisposeDialogTask2(IccProfileAsker owner){
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.dialogFrame.dispose();
		owner.dialogFrame = null;
	}
}
