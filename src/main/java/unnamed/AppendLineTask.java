/*
 * Event-thread step behind writeLine: appends a line separator, the timestamp and the worker's
 * text, puts the caret at the last line's start and sets ready.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class AppendLineTask implements Runnable {
	final ConsoleWorker owner;
	
	AppendLineTask (ConsoleWorker owner) {
		this.owner=owner;
	}
	
    public void run() {
    		owner.console.consoleArea.append(System.lineSeparator()+owner.timestamp+owner.text);
			try {
				owner.console.consoleArea.setCaretPosition(owner.console.consoleArea.getLineStartOffset(owner.console.consoleArea.getLineCount()-1));
			} catch (BadLocationException ble) {}
			owner.ready=true;
    }
}
