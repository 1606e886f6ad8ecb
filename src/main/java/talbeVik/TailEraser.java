/*
 * Event-thread step of removeLastLines. It deletes from the start of the first removed line to the
 * end of the last line, moves the caret to the new last line, and sets ready so the writer's wait
 * ends.
 */
package talbeVik;

import javax.swing.text.BadLocationException;

class TailEraser implements Runnable {


    final int startOffset;
    final int endOffset;
    final ConsoleWriter cw;

    
    TailEraser(final ConsoleWriter cw, final int startoffset, final int endOffset) {
         this.cw = cw;
         this.startOffset = startoffset;
         this.endOffset = endOffset;
    }

    
    @Override
    public void run() {
        try {
            // Replacing with empty text deletes the range; an invalid range throws
            // IllegalArgumentException, which is ignored, and ready is still set below.
            TalbeVik.console.consoleArea.replaceRange("", this.startOffset, this.endOffset);
            try {
                TalbeVik.console.consoleArea.setCaretPosition(TalbeVik.console.consoleArea.getLineStartOffset(TalbeVik.console.consoleArea.getLineCount() - 1));
            } catch (BadLocationException e) {	
            }
        } catch (IllegalArgumentException ex) {
        }
        this.cw.ready = true;       
    }
		    
}
