/*
 * Runnable that asks the user, through TaskPanel's shared output area, to create more area select
 * boxes.
 */
package unnamed;

class SampleResultTooFewBoxesMessage implements Runnable {
	
	final TaskPanel panel;
	
	SampleResultTooFewBoxesMessage(final TaskPanel pnl) {
		super();
		panel = pnl;
	}

	@Override
	public void run() {
	    TaskPanel.outputArea.append("please create more area select boxes" + System.lineSeparator());
	}
}
