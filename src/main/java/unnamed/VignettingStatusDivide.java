package unnamed;

class VignettingStatusDivide implements Runnable {

	final VignettingModelTask worker;

	VignettingStatusDivide(VignettingModelTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		// Posted with invokeLater, so the text area is only touched on the event thread.
		TaskPanel.sharedMessage = "dividing image with vignette model..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
