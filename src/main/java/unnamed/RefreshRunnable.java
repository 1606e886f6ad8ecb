package unnamed;

/**
 *  Auxiliary class required to implement
 * a Runnable that shows the control panel.
 */
class RefreshRunnable implements Runnable {			
    final BatchRotateAction toolWindow;
    final RotateResizePanel controlPanel;
	
	RefreshRunnable(RotateResizePanel controlPanel, BatchRotateAction toolWindow) {
		this.controlPanel= controlPanel;
		this.toolWindow= toolWindow;
	}

	@Override
	public void run() {
	    // Run as a Runnable so it can be queued to another thread, typically the Swing event
	    // thread.
	    controlPanel.showPanel();	    
	}

}
