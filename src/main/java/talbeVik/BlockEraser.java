/*
 * Runs on the event thread to delete a span of console text and move the caret to the start of the
 * last line. It then sets the writer's ready flag, which the writer's background thread is waiting
 * on.
 */
package talbeVik;

import javax.swing.text.BadLocationException;

class BlockEraser implements Runnable {


	final int startOffset;
	final int endOffset;
	final ConsoleWriter cw;
	
	
	BlockEraser(final ConsoleWriter cw, final int startoffset, final int endOffset) {
		this.cw = cw;
		this.startOffset = startoffset;
		this.endOffset = endOffset;
	}

	
	@Override
	public void run() {
		try {
			TalbeVik.console.consoleArea.replaceRange("", this.startOffset, this.endOffset);
			try {
				TalbeVik.console.consoleArea.setCaretPosition(TalbeVik.console.consoleArea.getLineStartOffset(TalbeVik.console.consoleArea.getLineCount() - 1));
			} catch (BadLocationException e) {
			}
		} catch (IllegalArgumentException ex) {
		}
		// Set even when replaceRange rejects the offsets, so the waiting writer always gets
		// released.
		this.cw.ready = true;    
	}
		    

}
