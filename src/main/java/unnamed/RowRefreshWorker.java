package unnamed;

/**
 * The frame list update under the name the group toggle listeners use.
 */
public class RowRefreshWorker extends FilterWorker {

	public RowRefreshWorker(WorkerPools owner) {
		super(owner);
	}

	public void refresh(boolean filtersEnabled, boolean sortEnabled, String sortOrder, boolean flipped,
			boolean waitForSignal) {
		// Passes all arguments unchanged to FilterWorker.start.
		start(filtersEnabled, sortEnabled, sortOrder, flipped, waitForSignal);
	}
}
