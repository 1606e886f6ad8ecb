package unnamed;

class VignettingStatusModel implements Runnable {

	final VignettingModelTask worker;

	VignettingStatusModel(VignettingModelTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		// Posted with invokeLater, so the text area is only touched on the event thread.
		TaskPanel.sharedMessage = "calculating vignette model from current area select boxes..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
