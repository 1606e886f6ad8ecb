/*
 * Starts the application once on the Swing event thread after resetting shared static state, then
 * checks the result through the static fields of TalbeVik and WorkerPools. All tests share one
 * started window, so each restores what it changes: the channel test clicks twice, the job test
 * ends both jobs it starts, and the configuration test restores user.home. Components are located
 * by find, which walks the Swing tree.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import unnamed.WorkerPools;

/** The start behind the licence check, and the configuration toggles and dialog of the main window. */
class AppStarterTest {

	@BeforeAll
	static void start() throws Exception {
		// the program starts with an empty frame list, no console and no tabs yet
		WorkerPools.frameRows = null;
		TalbeVik.consoleEnabled = false;
		TalbeVik.workflowTabs.removeAll();
		// invokeAndWait makes every test run only after the window is built.
		SwingUtilities.invokeAndWait(new AppStarter());
	}

	@Test
	void mainWindowShowsWithItsWorkflowTabs() {
		assertTrue(TalbeVik.mainWindow.isShowing());
		assertEquals(7, TalbeVik.workflowTabs.getTabCount());
		assertEquals("1) LOAD", TalbeVik.workflowTabs.getTitleAt(0));
		assertEquals("6) INTEGRATE", TalbeVik.workflowTabs.getTitleAt(5));
		assertTrue(TalbeVik.imageViewerPanel.isShowing());
		assertTrue(TalbeVik.rightPanel.isShowing());
	}

	@Test
	void multiChannelToggleSetsWhatLoadingAndIntegrationRead() throws Exception {
		SwingUtilities.invokeAndWait(() -> TalbeVik.multiChannelCheckBox.doClick());
		// FrameOpenListener reads channelModeBox, IntegrationPanel the channel choice's enabled state.
		assertTrue(TalbeVik.channelModeBox.isSelected());
		assertTrue(TalbeVik.multiChannelComboBox.isEnabled());
		SwingUtilities.invokeAndWait(() -> TalbeVik.multiChannelCheckBox.doClick());
		assertFalse(TalbeVik.multiChannelComboBox.isEnabled());
	}

	@Test
	void configureDialogWritesTheMemorySettingThatIsReadBack() throws Exception {
		Path home = Files.createTempDirectory("home");
		String oldHome = System.getProperty("user.home");
		// A fresh temporary home keeps the saved setting out of the real home directory, so the
		// read-back sees only what this dialog wrote.
		System.setProperty("user.home", home.toString());
		try {
			AbstractButton configure = find(TalbeVik.mainWindow.getJMenuBar(), "configure", AbstractButton.class);
			// invokeLater is used because the modal dialog holds the click until it closes and
			// would stall this thread.
			SwingUtilities.invokeLater(configure::doClick);
			JDialog dialog = null;
			// Polls every 100 ms, for about ten seconds at most, until the titled dialog shows.
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "Astro Pixel Processor configuration".equals(((JDialog) w).getTitle()))
						dialog = (JDialog) w;
			}
			JComboBox<?> memory = find(dialog, null, JComboBox.class);
			AbstractButton ok = find(dialog, "OK", AbstractButton.class);
			SwingUtilities.invokeAndWait(() -> {
				// Index 0 of the memory choice is expected to read back as 1G for -Xmx.
				memory.setSelectedIndex(0);
				ok.doClick();
			});
			// the listener writes the options once the dialog's own event loop has returned
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals("1G", new JvmOptionsHolder().getJvmOptions().get("-Xmx"));
		} finally {
			System.setProperty("user.home", oldHome);
		}
	}

	/** A job disables the job buttons until it ends; one that another job starts leaves them disabled. */
	@Test
	void aRunningJobDisablesTheJobButtonsUntilItEnds() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Each start returns a flag that is passed back to end that job; the buttons return
			// only when outer ends.
			boolean outer = WorkerPools.checkSettings(false, false, false, true, true);
			assertFalse(TalbeVik.workDirButton.isEnabled());
			boolean inner = WorkerPools.checkSettings(false, false, false, true, true);
			WorkerPools.checkSettings(inner, false, false, true, false);
			assertFalse(TalbeVik.workDirButton.isEnabled());
			WorkerPools.checkSettings(outer, false, false, true, false);
			assertTrue(TalbeVik.workDirButton.isEnabled());
		});
	}

	/**
	 * Depth-first search for the first component of the type, matching button text when text is
	 * non-null, which then requires a button type because of the cast; null when nothing matches.
	 */
	private static <T> T find(Container parent, String text, Class<T> type) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, text, type);
				if (found != null) return found;
			}
		}
		// A menu holds its items in its popup menu rather than as children, so the search
		// continues there.
		if (parent instanceof javax.swing.JMenu)
			return find(((javax.swing.JMenu) parent).getPopupMenu(), text, type);
		return null;
	}
}
