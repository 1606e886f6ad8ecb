/*
 * Appends the worker's initialError and currentError as an initial and final RMS pair, formatted
 * with TalbeVik.numberFormat and framed by two line breaks on each side.
 */
package unnamed;

import talbeVik.TalbeVik;

class SimpleRmsLogTask implements Runnable {
    final RotationFitWorker worker;

    SimpleRmsLogTask(RotationFitWorker rotationFitWorker) {
        this.worker = rotationFitWorker;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + TalbeVik.numberFormat.format(this.worker.initialError) + System.lineSeparator() + "  final model RMS: " + TalbeVik.numberFormat.format(this.worker.currentError) + System.lineSeparator() + System.lineSeparator());
    }
}
