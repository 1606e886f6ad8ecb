package unnamed;

class VignettingStatusNeutralize implements Runnable {

	final VignettingModelTask worker;

	VignettingStatusNeutralize(VignettingModelTask worker) {
		this.worker = worker;
	}

	@Override
	public void run() {
		// Posted with invokeLater, so the text area is only touched on the event thread.
		TaskPanel.sharedMessage = "neutralizing background..." + System.lineSeparator();
		TaskPanel.outputArea.append(TaskPanel.sharedMessage);
	}
}
