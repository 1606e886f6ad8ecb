package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the modal option panes the code under test opens, as a user pressing OK would. */
final class DialogDriver extends Thread {

	final List<String> titles = new CopyOnWriteArrayList<>();

	DialogDriver() {
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			for (Window window : Window.getWindows()) {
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
				return;
			}
		}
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

	private static void fill(Component c) {
		if (c instanceof JTextField && ((JTextField) c).getText().isEmpty()) {
			((JTextField) c).setText("test");
		} else if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				fill(child);
			}
		}
	}
}
