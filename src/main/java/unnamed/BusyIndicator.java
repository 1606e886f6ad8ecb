package unnamed;

/**
 * Shows in the status bar's progress bar that work without a measured progress runs.
 */
public class BusyIndicator {

	public void start() {
		setBusy(true);
	}

	/**
	 * The same as start.
	 */
	public void activate() {
		setBusy(true);
	}

	public void finish() {
		setBusy(false);
	}

	public void reset() {
		// Only the value is reset. Indeterminate mode is left as it is.
		WorkerPools.progressBar.setValue(0);
	}

	public static void setBusy(boolean busy) {
		WorkerPools.progressBar.setIndeterminate(busy);
	}
}
