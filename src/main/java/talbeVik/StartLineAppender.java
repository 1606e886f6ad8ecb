/*
 * Same append as LineAppender, but posted by writeLineAndGetStart. Once ready is set, that method
 * reads the start offset of the new last line so replaceLastLine can later overwrite it.
 */
package talbeVik;

import javax.swing.text.BadLocationException;

class StartLineAppender implements Runnable {

    

    final ConsoleWriter cw;
    
    
    StartLineAppender(final ConsoleWriter cw) {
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
