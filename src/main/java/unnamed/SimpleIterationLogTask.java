/*
 * Rewrites the iteration counter in the output area, replacing the text from the worker's
 * caretOffset to the end of the line recorded in targetLine.
 */
package unnamed;

import javax.swing.text.BadLocationException;

class SimpleIterationLogTask implements Runnable {
    final RotationFitWorker worker;

    SimpleIterationLogTask(RotationFitWorker rotationFitWorker) {
        this.worker = rotationFitWorker;
    }

    @Override
    public void run() {
        try {
            // Zero-based line index, hence targetLine - 1; a line that does not exist throws, and
            // sampleCount falls back to 0.
            this.worker.sampleCount = TaskPanel.outputArea.getLineEndOffset(this.worker.targetLine - 1);
        } catch (BadLocationException e) {
            this.worker.sampleCount = 0;
        }
        TaskPanel.outputArea.replaceRange("iteration: " + this.worker.iteration, this.worker.caretOffset, this.worker.sampleCount);
    }
}
