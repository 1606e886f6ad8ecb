/*
 * Runnable that makes the owning RatioPanel visible by calling showPanel.
 */
package unnamed;

class ShowPanelRunnable implements java.lang.Runnable {
	final RatioPanel owner;
	ShowPanelRunnable(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    owner.showPanel();
	}
    }
