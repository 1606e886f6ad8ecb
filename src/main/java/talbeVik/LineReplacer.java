/*
 * Event-thread step of replaceLastLine. It swaps the given console range for the writer's pending
 * text, which already carries its timestamps, moves the caret to the last line, and sets ready so
 * the writer can continue.
 */
package talbeVik;

import javax.swing.text.BadLocationException;

class LineReplacer implements Runnable {

	

    final int startOffset;
    final int endOffset;
    final ConsoleWriter cw;

    
    LineReplacer(final ConsoleWriter cw, final int startoffset, final int endOffset) {
         this.cw = cw;
         this.startOffset = startoffset;
         this.endOffset = endOffset;
    }

    @Override
    public void run() {
        try {
            TalbeVik.console.consoleArea.replaceRange(this.cw.pendingText, this.startOffset, this.endOffset);
            try {
                TalbeVik.console.consoleArea.setCaretPosition(TalbeVik.console.consoleArea.getLineStartOffset(TalbeVik.console.consoleArea.getLineCount() - 1));
            } catch (BadLocationException e) {
            }
        } catch (IllegalArgumentException ex) {
        }
        // Set even when replaceRange rejects the offsets, so the writer's wait ends either way.
        this.cw.ready = true;   
    }
	    
}
