/*
 * Event-thread task that replaces the text from start to end with the worker's prepared text,
 * moves the caret to the last line and sets ready.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class ReplaceLastLineTask implements Runnable {
	final ConsoleWorker owner;
	final int start, end;
	
	ReplaceLastLineTask (ConsoleWorker owner, int start, int end) {
		this.owner=owner;
		this.start=start;
		this.end=end;
	}
	
    public void run() {
    	try {
    		owner.console.consoleArea.replaceRange(owner.text, start, end);
    		try {
	    		owner.console.consoleArea.setCaretPosition(owner.console.consoleArea.getLineStartOffset(owner.console.consoleArea.getLineCount()-1));
	    	} catch (BadLocationException ble) {}
    	} catch (IllegalArgumentException  iae) {}
        // Reached also when the range is rejected, which ends the worker's wait.
        owner.ready=true;
   }
}
