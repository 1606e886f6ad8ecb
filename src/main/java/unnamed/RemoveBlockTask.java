/*
 * Event-thread task that deletes the text between start and end, puts the caret at the last line's
 * start and then sets ready.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class RemoveBlockTask implements Runnable {
	final ConsoleWorker owner;
	final int start, end;
	
	RemoveBlockTask (ConsoleWorker owner, int start, int end) {
		this.owner=owner;
		this.start=start;
		this.end=end;
	}
    public void run() {
    	try {
    		owner.console.consoleArea.replaceRange("", start, end);
    		try {
	    		owner.console.consoleArea.setCaretPosition(owner.console.consoleArea.getLineStartOffset(owner.console.consoleArea.getLineCount()-1));
			} catch (BadLocationException ble) {}
    	} catch (IllegalArgumentException  iae) {}
    	// Reached also when replaceRange rejects the range, so the worker's wait still ends.
    	owner.ready=true;       
    }
}
