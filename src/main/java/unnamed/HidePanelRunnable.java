/*
 * Runnable that hides the owning RatioPanel by calling hidePanel.
 */
package unnamed;

class HidePanelRunnable implements java.lang.Runnable {
	final RatioPanel owner;
	HidePanelRunnable(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    owner.hidePanel();
	}
    }
