/*
 * Appends a prompt to the shared output area asking the user to run star colour calibration.
 */
package unnamed;

class NoStarColorResultMessage implements Runnable {

    final TaskPanel owner;

    NoStarColorResultMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("please click on calculate to calibrate star colors" + System.lineSeparator());
    }
}
