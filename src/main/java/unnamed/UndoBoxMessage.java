/*
 * Runnable that logs the removal of an area select box, numbering it with the current size of
 * WorkerPools.areaBoxes.
 */
package unnamed;

class UndoBoxMessage implements Runnable {
	
	final TaskPanel panel;
	
	UndoBoxMessage(final TaskPanel p) {
		super();
		panel = p;
	}
	
	@Override
	public void run() {
        TaskPanel.outputArea.append("removing last area select box #" + WorkerPools.areaBoxes.size() + System.lineSeparator());
	}
	
}
