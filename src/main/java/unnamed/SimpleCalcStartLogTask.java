package unnamed;

/**
 * The same as CalcStartLogTask, but for a RotationFitWorker and its targetLine field.
 */
class SimpleCalcStartLogTask implements Runnable {
    final RotationFitWorker worker;

    SimpleCalcStartLogTask(RotationFitWorker rotationFitWorker) {
        this.worker = rotationFitWorker;
    }

    @Override
    public void run() {
        TaskPanel.logArea.append("starting calculation.." + System.lineSeparator() + System.lineSeparator());
        this.worker.targetLine = TaskPanel.logArea.getLineCount();
        this.worker.startPending = false;
    }
}
