/*
 * Rewrites the iteration counter in the shared output area by finding where the line recorded by
 * CalcStartLogTask ends and replacing the text from the worker's lineStartOffset up to there.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class CalcIterationLogTask implements Runnable {
    final CalibrationWorker5 worker;

    CalcIterationLogTask(CalibrationWorker5 calibrationWorker5) {
        this.worker = calibrationWorker5;
    }

    @Override
    public void run() {
        try {
            // getLineEndOffset takes a zero-based line index, hence lineNumber - 1; a line that
            // does not exist throws, and the end falls back to 0.
            this.worker.unusedCounter = TaskPanel.outputArea.getLineEndOffset(this.worker.lineNumber - 1);
        } catch (BadLocationException e) {
            this.worker.unusedCounter = 0;
        }
        TaskPanel.outputArea.replaceRange("iteration: " + this.worker.iteration, this.worker.lineStartOffset, this.worker.unusedCounter);
    }
}
