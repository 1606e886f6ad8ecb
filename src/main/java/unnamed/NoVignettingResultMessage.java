/*
 * Runnable that asks the user, through the output area, to press calculate and create a model.
 */
package unnamed;

class NoVignettingResultMessage implements Runnable {
	
	final TaskPanel panel;
	
	NoVignettingResultMessage(final TaskPanel p) {
		super();
		panel= p;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("please click on calculate to create a model" + System.lineSeparator());
	}
	
}
