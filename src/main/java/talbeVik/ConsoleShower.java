/*
 * Brings the console frame to the front; consoleToShow must be set first.
 */
package talbeVik;

class ConsoleShower implements Runnable {
	
	
	ConsolePanel consoleToShow;
	
	
	@Override
	public void run() {
		consoleToShow.frame.toFront();
		consoleToShow.frame.repaint();
	}
	
}
