/*
 * Appends a prompt to the shared output area asking the user to run model creation first.
 */
package unnamed;

class NoLightPollutionResultMessage implements Runnable {

    final TaskPanel owner;

    NoLightPollutionResultMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("please click on calculate to create a model" + System.lineSeparator());
    }
}
