package unnamed;

/**
 * Appends a prompt to calibrate the star colors.
 */
class PromptCalibrateStarColorsLogger implements Runnable {

    final TaskPanel owner;

    PromptCalibrateStarColorsLogger(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        TaskPanel.outputArea.append("please click on calculate to calibrate star colors" + System.lineSeparator());
    }
}
