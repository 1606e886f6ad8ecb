/*
 * Writes the start banner to the output area, records the resulting line count in targetLine and
 * clears the worker's running flag.
 */
package unnamed;

class SimpleCalcStartLogTask implements Runnable {
    final RotationFitWorker worker;

    SimpleCalcStartLogTask(RotationFitWorker rotationFitWorker) {
        this.worker = rotationFitWorker;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
        this.worker.targetLine = TaskPanel.outputArea.getLineCount();
        this.worker.running = false;
    }
}
