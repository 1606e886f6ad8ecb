/*
 * Tests the frame list through the static state in WorkerPools and TalbeVik. The window is built
 * once on the event thread so the list's controls exist. Each test waits until earlier list
 * updates are idle, writes WorkerPools.frameRows directly, triggers a control, and polls until the
 * background update has settled. The last test instead drives a ProgressDialog's bar and cancel
 * button from start to stop.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/** The frame list: sort, removal of deselected frames, and the progress dialog of a task. */
class FrameListTest {

	@BeforeAll
	static void window() throws Exception {
		// the frame list's controls as the window registers them
		SwingUtilities.invokeAndWait(() -> new TalbeVik());
	}

	@Test
	void sortOnExposureOrdersTheListAndItsTable() throws Exception {
		awaitIdleList();
		// The exposures are 30, 10 and 20, out of order, so a working sort must reorder them to
		// 10, 20, 30.
		WorkerPools.frameRows = new Object[][] { row(true, "light 1", "a.fits", 30.0), row(true, "light 2", "b.fits", 10.0),
				row(true, "light 3", "c.fits", 20.0) };
		// The item is found by its text among the popup's components; the cast assumes that each
		// component is a JMenuItem.
		for (Component item : new SortPopupMenu(true, true, false).getComponents()) {
			if ("sort on exposure".equals(((JMenuItem) item).getText())) {
				SwingUtilities.invokeAndWait(((JMenuItem) item)::doClick);
			}
		}
		awaitIdleList();
		for (int i = 0; i < 3; i++) {
			// Both the backing array and the table view must hold the sorted order; column 4 is
			// the exposure that row() stores.
			assertEquals(10.0 * (i + 1), WorkerPools.frameRows[i][4]);
			assertEquals(10.0 * (i + 1), WorkerPools.frameTableView.getValueAt(i, 4));
		}
		// a mode chosen in the sort mode box sorts the list too
		SwingUtilities.invokeAndWait(() -> TalbeVik.sortModeComboBox.setSelectedItem(TalbeVik.sortModes[0]));
		awaitIdleList();
		// After the exposure sort, a.fits (exposure 30) sits last, so finding it first shows that
		// choosing a mode in the box re-sorted the list.
		assertEquals(new File("a.fits"), WorkerPools.frameRows[0][2]);
	}

	@Test
	void removingDeselectedLightsKeepsTheOtherFramesAndUpdatesTheCounts() throws Exception {
		awaitIdleList();
		// Two rows are deselected, light 2 and master dark 1, but only the lights' remover runs
		// first, so 4 rows drop to 3.
		WorkerPools.frameRows = new Object[][] { row(true, "light 1", "a.fits", 30.0), row(false, "light 2", "b.fits", 10.0),
				row(true, "light 3", "c.fits", 20.0), row(false, "master dark 1", "d.fits", 30.0) };
		WorkerPools.clearFrames();
		new DeselectedLightsRemover(null).actionPerformed(new ActionEvent(this, 0, "removeDeselectedLights"));
		// The label must read 2, the two remaining lights, before the counts are checked.
		await(() -> WorkerPools.frameRows.length == 3 && WorkerPools.runningWorkers.get() == 0 && WorkerPools.ready
				&& "2".equals(TalbeVik.lightCountLabel.getText()));
		assertEquals(2, WorkerPools.lightCount);
		// The deselected master dark is still counted, because the lights' remover leaves every
		// non-light row in place.
		assertEquals(1, WorkerPools.masterDarkCount);
		for (Object[] row : WorkerPools.frameRows) {
			assertFalse(row[2].equals(new File("b.fits")));
		}
		// the master darks' remover tests its own list: no plain darks are loaded
		new DeselectedMasterDarkRemover(null).actionPerformed(new ActionEvent(this, 0, "removeDeselectedMasterDark"));
		// The master dark remover then drops the deselected master dark, so 3 rows go to 2.
		await(() -> WorkerPools.frameRows.length == 2 && WorkerPools.runningWorkers.get() == 0 && WorkerPools.ready);
	}

	@Test
	void progressDialogFollowsATaskToItsEnd() throws Exception {
		ProgressDialog dialog = new ProgressDialog(TalbeVik.mainFrame, "SAVING FRAME: a", "SAVING FRAME: a", false, false, 10L);
		dialog.startTask();
		await(() -> dialog.frame != null && dialog.frame.isShowing());
		JProgressBar bar = null;
		JButton cancel = null;
		// Only the dialog's direct children are searched, and the last bar and last button found
		// are kept.
		for (Component c : dialog.getComponents()) {
			if (c instanceof JProgressBar) bar = (JProgressBar) c;
			if (c instanceof JButton) cancel = (JButton) c;
		}
		dialog.setProgress(60);
		assertEquals(60, bar.getValue());
		// The click runs on the event thread and has finished before cancel is checked.
		SwingUtilities.invokeAndWait(cancel::doClick);
		assertTrue(dialog.isCancelRequested());
		dialog.stop();
		await(() -> dialog.frame == null);
	}

	private static Object[] row(boolean selected, String type, String file, double exposure) {
		// The row length follows frameTableColumns. Columns 5 onward hold "-", and columns 0 to 4
		// hold the selection flag, type text, File, 800.0 and exposure.
		Object[] row = new Object[TalbeVik.frameTableColumns.length];
		for (int i = 5; i < row.length; i++) row[i] = "-";
		row[0] = selected;
		row[1] = type;
		row[2] = new File(file);
		row[3] = 800.0;
		row[4] = exposure;
		return row;
	}

	/** Waits until no frame list update (from earlier controls) is pending or running. */
	private static void awaitIdleList() throws Exception {
		// The pause lets an update that a control has just started set its flags before they can
		// read as idle.
		Thread.sleep(300);
		await(() -> WorkerPools.ready && WorkerPools.runningWorkers.get() == 0 && WorkerPools.activeWorkers.get() == 0);
	}

	private static void await(BooleanSupplier condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, which gives about 10 seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The empty task flushes events already queued on the event thread, so label and table
		// changes posted there are applied before the final check.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(condition.getAsBoolean());
	}
}
