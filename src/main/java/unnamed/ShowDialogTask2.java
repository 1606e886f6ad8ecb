/*
 * Shows the asker's dialog frame from the event dispatch thread.
 */
package unnamed;

class ShowDialogTask2 implements Runnable {

	final IccProfileAsker owner;
	
	ShowDialogTask2(IccProfileAsker owner){
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.showFrame();
	}
}
