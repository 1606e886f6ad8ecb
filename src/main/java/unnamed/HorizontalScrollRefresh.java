package unnamed;

/** Runnable task to be executed when the horizontal scroll bar is adjusted.
*/
class HorizontalScrollRefresh implements Runnable 
{
	/**
	 * Held but not read by run.
	 */
	final ScrollBarListener2 listener;
	
	HorizontalScrollRefresh(ScrollBarListener2 listener) {
		this.listener = listener;
	}
	
	/**
	 * Runs on the event thread and repaints after a horizontal scroll.
	 */
	@Override public void run()
	{
		listener.viewer.display();
	}
}
