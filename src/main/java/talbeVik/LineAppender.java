/*
 * On the event thread, appends a line break, the writer's timestamp and the pending text to the
 * console. It then puts the caret at the start of the last line and releases the writer's ready
 * flag.
 */
package talbeVik;

import javax.swing.text.BadLocationException;

class LineAppender implements Runnable {


	final ConsoleWriter cw;
	
	
	LineAppender(final ConsoleWriter cw) {
		 this.cw = cw;
	}
	
	
	@Override
	public void run() {	
		TalbeVik.console.consoleArea.append((System.lineSeparator() + this.cw.timestamp + this.cw.pendingText));
		try {
			TalbeVik.console.consoleArea.setCaretPosition(
					TalbeVik.console.consoleArea.getLineStartOffset(TalbeVik.console.consoleArea.getLineCount() - 1));
		} catch (BadLocationException e) {
		}
		this.cw.ready = true;
	}
	
	
}
