package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * Trims the start of the console once it passes 5000 lines.
 */
class ConsoleTrimListener implements DocumentListener {
	int lineCount;

	int blockStart;

	int blockEnd;

	boolean removalPending;
	final ConsolePanel owner;

	ConsoleTrimListener(ConsolePanel consolePanel) {
		owner = consolePanel;
	}

	@Override
	public void insertUpdate(DocumentEvent documentEvent) {
		// Any document change with more than 5000 lines queues removal of the first ten lines,
		// offsets 0 to the end of line 9. Removal goes through the worker queue, not straight into
		// the document, so this listener never edits the document it is notified by.
		// Only one removal is queued at a time, so its offsets match the document it runs on.
		lineCount = owner.consoleArea.getLineCount();
		if (lineCount > 5000 && !removalPending) {
			try {
				blockStart = owner.consoleArea.getLineStartOffset(0);
				blockEnd = owner.consoleArea.getLineEndOffset(9);
				owner.sendConsoleMessage(
						"removeBlockFromConsoleString",
						blockStart, blockEnd, null, null, 0, 0);
				removalPending = true;
			} catch (BadLocationException localBadLocationException) {
			}
		}

	}

	@Override
	public void removeUpdate(DocumentEvent documentEvent) {
		// Only the queued removal starts at offset 0; other edits leave it pending.
		if (documentEvent.getOffset() == 0) {
			removalPending = false;
		}
		lineCount = owner.consoleArea.getLineCount();
		if (lineCount > 5000 && !removalPending) {
			try {
				blockStart = owner.consoleArea.getLineStartOffset(0);
				blockEnd = owner.consoleArea.getLineEndOffset(9);
				owner.sendConsoleMessage(
						"removeBlockFromConsoleString",
						blockStart, blockEnd, null, null, 0, 0);
				removalPending = true;
			} catch (BadLocationException localBadLocationException) {
			}
		}

	}

	@Override
	public void changedUpdate(DocumentEvent documentEvent) {
		lineCount = owner.consoleArea.getLineCount();
		if (lineCount > 5000 && !removalPending) {
			try {
				blockStart = owner.consoleArea.getLineStartOffset(0);
				blockEnd = owner.consoleArea.getLineEndOffset(9);
				owner.sendConsoleMessage(
						"removeBlockFromConsoleString",
						blockStart, blockEnd, null, null, 0, 0);
				removalPending = true;
			} catch (BadLocationException localBadLocationException) {
			}
		}

	}

}
