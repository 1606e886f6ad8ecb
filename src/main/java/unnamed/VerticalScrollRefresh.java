package unnamed;

/** Runnable task to be executed when the vertical scroll bar is adjusted.
*/
class VerticalScrollRefresh implements Runnable 
{
	/**
	 * Held but not read by run.
	 */
	final ScrollBarListener2 listener;
	
	VerticalScrollRefresh(ScrollBarListener2 listener) {
		this.listener = listener;
	}
	
	/**
	 * Runs on the event thread and repaints after a vertical scroll.
	 */
	@Override public void run()
	{
		listener.viewer.display();
	}
}
