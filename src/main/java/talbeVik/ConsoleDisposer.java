/*
 * On the event thread, disposes the console frame and then sets ConsolePanel's frame field to
 * null.
 */
package talbeVik;

class ConsoleDisposer implements Runnable {


	final ConsolePanel currentConsoleController;
	
	
	ConsoleDisposer(final ConsolePanel cc) {
		currentConsoleController = cc;
	}

	
	@Override
	public void run() {
		currentConsoleController.frame.dispose();
		currentConsoleController.frame = null;
	}

	
}
