/*
 * Runnable that tells the user, in the output area, to press calculate to sample background and
 * dispersion.
 */
package unnamed;

class SampleNotAllowedMessage implements Runnable {
	
	final TaskPanel panel;
	
	SampleNotAllowedMessage(final TaskPanel p) {
		super();
		panel= p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("please click on calculate to sample background and dispersion" + System.lineSeparator());
	}
	
}
