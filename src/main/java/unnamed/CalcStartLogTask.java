/*
 * Writes the start banner to the output area, then records its line count and clears the worker's
 * busy flag.
 */
package unnamed;

class CalcStartLogTask implements Runnable {
    final CalibrationWorker5 worker;

    CalcStartLogTask(CalibrationWorker5 calibrationWorker5) {
        this.worker = calibrationWorker5;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
        // Read after the append, so on an empty area the count is 3 and lineNumber - 1 names the
        // blank last line.
        this.worker.lineNumber = TaskPanel.outputArea.getLineCount();
        this.worker.busy = false;
    }
}
