package unnamed;

import talbeVik.TalbeVik;

import java.awt.BorderLayout;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Lists the files an action is about to work on (delete, rotate/resize or modify) and asks the
 * user to go on. The constructor waits for the answer, which isConfirmed returns.
 */
class FileConfirmPanel extends JPanel implements Runnable {

	private final String title;
	private boolean confirmed;

	FileConfirmPanel(File[] files, String mode) {
		String question;
		// The mode strings are compared literally; any other mode, null included, asks about a
		// batch modify.
		if ("deleteModeString".equals(mode)) {
			title = "Delete files";
			question = "Delete these files from disk?";
		} else if ("rotateResizeModeString".equals(mode)) {
			title = "Rotate / resize";
			question = "Rotate / resize these frames?";
		} else {
			title = "Batch modify";
			question = "Modify these frames?";
		}
		JTextArea fileList = new JTextArea(10, 50);
		fileList.setEditable(false);
		for (File file : files) {
			fileList.append(file.getPath() + System.lineSeparator());
		}
		setLayout(new BorderLayout());
		add(new JLabel(question), BorderLayout.NORTH);
		add(new JScrollPane(fileList), BorderLayout.CENTER);
		// invokeAndWait cannot be called on the event thread, so the dialog runs directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			run();
		} else {
			try {
				SwingUtilities.invokeAndWait(this);
			} catch (InterruptedException | InvocationTargetException e) {
				// An interrupted or failed dialog counts as not confirmed.
				confirmed = false;
			}
		}
	}

	/** Shows the question; runs on the event thread. */
	@Override
	public void run() {
		// Any answer but OK, including closing the dialog, leaves confirmed false.
		confirmed = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, this, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
	}

	boolean isConfirmed() {
		return confirmed;
	}
}
