/*
 * Runnable that calls refreshPanel on its RatioPanel, exactly as RefreshPanelRunnable does.
 */
package unnamed;

class RefreshPanelRunnable2 implements java.lang.Runnable {
	final RatioPanel owner;
	RefreshPanelRunnable2(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void run() {
	    owner.refreshPanel();
	}
    }
