/*
 * Runnable that appends an "already calculating" notice, with a line separator, to TaskPanel's
 * output area.
 */
package unnamed;

class SampleBusyMessage implements Runnable {
	
	final TaskPanel panel;
	
	SampleBusyMessage(final TaskPanel p) {
		super();
		panel = p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("already calculating... please wait..."  + System.lineSeparator());
	}	
}
