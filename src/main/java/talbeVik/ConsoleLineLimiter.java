package talbeVik;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Trims the oldest console lines whenever the line count exceeds the controller's jobId value.
 */
class ConsoleLineLimiter implements DocumentListener {


	int lineCount;
	int startOffset;
	int endOffset;
	boolean removalPending;
	final ConsoleBuilder cl;

	
	ConsoleLineLimiter(final ConsoleBuilder cl) {
		this.cl = cl;
	}
	
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		// Every event kind runs the same check, so a removal that still leaves too many lines
		// triggers another trim.
		this.lineCount = cl.currentConsoleController.consoleArea.getLineCount();
		if (this.lineCount > cl.currentConsoleController.jobId && !this.removalPending) {
			try {
				// Removes lines 0 through 9, the first ten; with fewer than ten lines
				// getLineEndOffset throws and nothing is removed.
				this.startOffset = cl.currentConsoleController.consoleArea.getLineStartOffset(0);
				this.endOffset = cl.currentConsoleController.consoleArea.getLineEndOffset(9);
				// The removal goes through ConsolePanel, not straight to the document, which
				// must not be changed from inside its own listener.
				ConsolePanel.removeBlock(this.startOffset, this.endOffset);
				this.removalPending = true;
			} catch (BadLocationException ex) {
			}
		}
	}  

	
	@Override
	public void removeUpdate(DocumentEvent e) {
		// Only one trim is queued at a time, so its offsets match the document it runs on; only
		// the trim starts at offset 0.
		if (e.getOffset() == 0) {
			this.removalPending = false;
		}
		this.lineCount = cl.currentConsoleController.consoleArea.getLineCount();
		if (this.lineCount > cl.currentConsoleController.jobId && !this.removalPending) {
			try {
				this.startOffset = cl.currentConsoleController.consoleArea.getLineStartOffset(0);
				this.endOffset = cl.currentConsoleController.consoleArea.getLineEndOffset(9);
				ConsolePanel.removeBlock(this.startOffset, this.endOffset);
				this.removalPending = true;
			} catch (BadLocationException ex) {
			}
		}
	}

	
	@Override
	public void changedUpdate(DocumentEvent e) {
		this.lineCount = cl.currentConsoleController.consoleArea.getLineCount();
		if (this.lineCount > cl.currentConsoleController.jobId && !this.removalPending) {
			try {
				this.startOffset = cl.currentConsoleController.consoleArea.getLineStartOffset(0);
				this.endOffset = cl.currentConsoleController.consoleArea.getLineEndOffset(9);
				ConsolePanel.removeBlock(this.startOffset, this.endOffset);
				this.removalPending = true;
			} catch (BadLocationException ex) {
			}
		}
	}
	
	
}
