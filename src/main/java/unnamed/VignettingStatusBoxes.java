package unnamed;

class VignettingStatusBoxes implements Runnable {

	final VignettingModelTask worker;

	VignettingStatusBoxes(VignettingModelTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		// Posted with invokeLater, so the text area is only touched on the event thread.
		TaskPanel.sharedMessage = "getting background data from current area select boxes..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
