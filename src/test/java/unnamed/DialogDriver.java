/*
 * A daemon thread that polls every window about every 100 ms and answers dialogs on the Swing
 * event thread. On each pass, answerWindow first handles one of two things, once each: a showing
 * file chooser, which gets files while they are set, or a frame whose content pane class name is a
 * key of answers. Then any showing dialog holding a JOptionPane whose value is not OK has its
 * title recorded, its empty text fields filled and, with tick, its check boxes ticked, and its
 * value set to OK. The find helpers search component trees depth first.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Answers the modal option panes the code under test opens, as a user pressing OK would; when told,
 * also the file choosers (with files) and the asker windows (FileNameAskerPanel, FileTypeAsker ...,
 * by their class name: the text to type or the list item to pick, then Ok).
 */
final class DialogDriver extends Thread {

	/**
	 * Titles of the option pane dialogs answered, in order; a dialog still showing on the next
	 * pass, before its queued answer ran, is recorded again.
	 */
	final List<String> titles = new CopyOnWriteArrayList<>();
	/**
	 * While null, file choosers are left unanswered.
	 */
	volatile File[] files;
	/** When set, the panes' check boxes are ticked before OK (as "apply to all"). */
	volatile boolean tick;
	/**
	 * Keys are content pane class simple names or a text field's current text; values are the text
	 * to type or the list item to pick.
	 */
	final Map<String, String> answers = new ConcurrentHashMap<>();
	/**
	 * Choosers and content panes already queued; never cleared, so each is answered only once.
	 */
	private final List<Object> answered = new CopyOnWriteArrayList<>();

	/**
	 * A daemon thread, so it does not keep the JVM running; polling begins at construction.
	 */
	DialogDriver() {
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			for (Window window : Window.getWindows()) {
				answerWindow(window);
				final JOptionPane pane = window.isShowing() && window instanceof Dialog ? find(window) : null;
				if (pane != null && !Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
					titles.add(((Dialog) window).getTitle());
					SwingUtilities.invokeLater(() -> {
						fill(pane);
						pane.setValue(JOptionPane.OK_OPTION);
					});
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// The interrupt that wakes sleep is cleared by the exception, so the loop test
				// would not see it; returning ends the thread.
				return;
			}
		}
	}

	/** A file chooser gets the files, an asker window its answer and Ok, each once. */
	private void answerWindow(Window window) {
		JFileChooser chooser = window.isShowing() && window instanceof Dialog ? find(window, JFileChooser.class) : null;
		Container asker = window.isShowing() && window instanceof JFrame ? ((JFrame) window).getContentPane() : null;
		if (asker != null && !answers.containsKey(asker.getClass().getSimpleName()))
			asker = null;
		// A chooser is taken over an asker only while files is set.
		Object target = chooser != null && files != null ? chooser : asker;
		if (target == null || answered.contains(target))
			return;
		answered.add(target);
		// Read now, so a later change to files does not reach this queued answer.
		final File[] chosen = files;
		final Container panel = asker;
		SwingUtilities.invokeLater(() -> {
			if (chooser != null) {
				chooser.setSelectedFiles(chosen);
				chooser.setSelectedFile(chosen[0]);
				chooser.approveSelection();
				return;
			}
			JTextField field = find(panel, JTextField.class);
			String answer = answers.get(panel.getClass().getSimpleName());
			// The field's current text overrides the class name answer: with answers
			// {"P":"a","old":"b"} and text "old", "b" is used.
			if (field != null && answers.containsKey(field.getText()))
				answer = answers.get(field.getText());
			JComboBox<?> list = find(panel, JComboBox.class);
			// Text is typed only when the panel has no combo box.
			if (list == null && field != null)
				field.setText(answer);
			for (int i = 0; list != null && i < list.getItemCount(); i++)
				if (answer.equals(String.valueOf(list.getItemAt(i))))
					list.setSelectedIndex(i);
			click(panel, "Ok");
		});
	}

	/**
	 * Clicks every matching button in the tree, matching the action command case-insensitively.
	 */
	private static void click(Component c, String command) {
		if (c instanceof AbstractButton && command.equalsIgnoreCase(((AbstractButton) c).getActionCommand()))
			((AbstractButton) c).doClick();
		else if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				click(child, command);
	}

	/**
	 * Returns the first match in depth-first pre-order, the component itself first.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static JOptionPane find(Component c) {
		if (c instanceof JOptionPane) {
			return (JOptionPane) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				final JOptionPane found = find(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void fill(Component c) {
		// Only empty fields get "test", and a filled field is left as it is.
		if (c instanceof JTextField && ((JTextField) c).getText().isEmpty()) {
			((JTextField) c).setText("test");
		} else if (tick && c instanceof JCheckBox) {
			((JCheckBox) c).setSelected(true);
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				fill(child);
			}
		}
	}
}
