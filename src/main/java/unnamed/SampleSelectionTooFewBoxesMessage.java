/*
 * Runnable that appends a request for more area select boxes, with a line separator, to the output
 * area.
 */
package unnamed;

class SampleSelectionTooFewBoxesMessage implements Runnable {
	
	final TaskPanel panel;
	
	SampleSelectionTooFewBoxesMessage(final TaskPanel p) {
		super();
		panel= p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("please create more area select boxes" + System.lineSeparator());
	}
	
}
