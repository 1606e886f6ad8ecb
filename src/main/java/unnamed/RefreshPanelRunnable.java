/*
 * Runnable that makes the owning RatioPanel refresh itself by calling refreshPanel.
 */
package unnamed;

class RefreshPanelRunnable implements java.lang.Runnable {
	final RatioPanel owner;
	RefreshPanelRunnable(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    owner.refreshPanel();
	}
    }
