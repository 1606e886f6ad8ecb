/*
 * Appends the worker's initialCost and currentCost as an initial and final RMS pair to the shared
 * output area, formatted with TalbeVik.numberFormat and framed by two line breaks on each side.
 */
package unnamed;

import talbeVik.TalbeVik;

class CalcRmsLogTask implements Runnable {
    final CalibrationWorker5 worker;

    CalcRmsLogTask(CalibrationWorker5 calibrationWorker5) {
        this.worker = calibrationWorker5;
    }

    @Override
    public void run() {
        // An adaptiveMode of 1 or more puts an "Adaptive iteration N" heading above the two RMS
        // lines; a value of 0 or below prints the two lines alone.
        if (this.worker.adaptiveMode >= 1) {
            TaskPanel.outputArea.append(System.lineSeparator() + System.lineSeparator() + "Adaptive iteration " + this.worker.adaptiveMode + System.lineSeparator() + "initial model RMS: " + TalbeVik.numberFormat.format(this.worker.initialCost) + System.lineSeparator() + "  final model RMS: " + TalbeVik.numberFormat.format(this.worker.currentCost) + System.lineSeparator() + System.lineSeparator());
        } else {
            TaskPanel.outputArea.append(System.lineSeparator() + System.lineSeparator() + "initial model RMS: " + TalbeVik.numberFormat.format(this.worker.initialCost) + System.lineSeparator() + "  final model RMS: " + TalbeVik.numberFormat.format(this.worker.currentCost) + System.lineSeparator() + System.lineSeparator());
        }
    }
}
