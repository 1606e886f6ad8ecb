package unnamed;

import talbeVik.TalbeVik;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.SwingWorker;

/**
 * One update of the frame list: the request a FrameListWorker carries out (filters, sort in the
 * mode of the sort mode box, split into the per-type file lists, table refresh), followed in a
 * progress window.
 */
public class FilterWorker implements PropertyChangeListener {

	final WorkerPools owner;
	boolean filtersEnabled;
	boolean sortEnabled;
	String sortOrder;
	/** 1 sorts ascending, -1 descending. */
	int sortDirection = 1;
	/** When set, the update runs without waiting for the one before it. */
	boolean waitForSignal;
	ProgressDialog taskHandle;
	SwingWorker worker;
	private final ArrayList<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

	public FilterWorker(WorkerPools owner) {
		this.owner = owner;
	}

	/** The listener is registered on the FrameListWorker that start creates. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts the update. A null sortOrder takes the mode selected in the sort mode box; flipped
	 * sorts in descending order.
	 */
	public void start(boolean filtersEnabled, boolean sortEnabled, String sortOrder, boolean flipped,
			boolean waitForSignal) {
		this.filtersEnabled = filtersEnabled;
		this.sortEnabled = sortEnabled;
		this.sortOrder = sortOrder != null ? sortOrder : (String) TalbeVik.sortModeComboBox.getSelectedItem();
		sortDirection = flipped ? -1 : 1;
		this.waitForSignal = waitForSignal;
		// Every call opens a new progress window and replaces the previous handle.
		taskHandle = new ProgressDialog(TalbeVik.mainWindow, "FRAME LIST", "Updating frame list...", false,
				false, null);
		worker = new FrameListWorker(this);
		// Listeners are attached before submission so that no progress event is missed.
		for (PropertyChangeListener listener : listeners) {
			worker.addPropertyChangeListener(listener);
		}
		// The counter is raised before submission, so it already includes this worker when the
		// worker starts.
		WorkerPools.runningWorkers.incrementAndGet();
		// not on the SwingWorker threads: the progress consoles of the frame details updaters that
		// wait for this update to open the ready gate hold those
		WorkerPools.executor.submit(worker);
	}

	/**
	 * execute, startFilter and startFiltering all do exactly what start does.
	 */
	public void execute(boolean filtersEnabled, boolean sortEnabled, String sortOrder, boolean flipped,
			boolean waitForSignal) {
		start(filtersEnabled, sortEnabled, sortOrder, flipped, waitForSignal);
	}

	public void startFilter(boolean filtersEnabled, boolean sortEnabled, String sortOrder, boolean flipped,
			boolean waitForSignal) {
		start(filtersEnabled, sortEnabled, sortOrder, flipped, waitForSignal);
	}

	public void startFiltering(boolean filtersEnabled, boolean sortEnabled, String sortOrder, boolean flipped,
			boolean waitForSignal) {
		start(filtersEnabled, sortEnabled, sortOrder, flipped, waitForSignal);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events are handled; events arriving before the first start, when
		// taskHandle is still null, are ignored.
		if ("progress".equals(evt.getPropertyName()) && taskHandle != null) {
			// SwingWorker reports progress as an Integer from 0 to 100.
			taskHandle.setProgress((Integer) evt.getNewValue());
		}
	}
}
