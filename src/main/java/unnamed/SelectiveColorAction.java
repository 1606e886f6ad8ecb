/*
 * Handles the selectiveColor action command by choosing an image source, making sure a working
 * directory is set, and starting a SelectiveColorLoadWorker. When preview frame data exists the
 * user picks between it and a file; otherwise a file is required and no question is asked.
 * AppState.setFlags is called before loading and its result is kept, then passed back into
 * setFlags if the working-directory prompt or the file chooser is abandoned. Cancelling or closing
 * the first dialog ends the action with no flag change.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class SelectiveColorAction implements ActionListener {
	public static ColorBalancePanel toolPanel;
	/**
	 * Both mode flags are reset on every action; at most one ends up true, and both false means
	 * nothing further happens.
	 */
	private static boolean useCurrentImage = false;
	private static boolean useFile = false;
	/**
	 * Preview frame data captured when the user picks the current image, handed to the load
	 * worker.
	 */
	Object[] selectedImage;
	/**
	 * Value returned by AppState.setFlags before loading; fed back into setFlags when the action
	 * is abandoned.
	 */
	private boolean savedState;

	public SelectiveColorAction() {

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if ("selectiveColor".equals(e.getActionCommand())) {
			if (PreviewStretchWorker.frameData != null) {
				JTextArea selectColorImage = new JTextArea();
				selectColorImage.setEditable(false);
				selectColorImage.setFont(TalbeVik.textFont);
				selectColorImage.setBackground(Color.DARK_GRAY);
				selectColorImage.setForeground(new Color(204, 255, 255));
				selectColorImage.append(System.lineSeparator() + System.lineSeparator());
				selectColorImage.append("Do you want to apply HSL selective color to the current image in the image viewer?");
				selectColorImage.append(System.lineSeparator() + System.lineSeparator());

				int imageChoice = JOptionPane.showConfirmDialog(TalbeVik.mainWindow, selectColorImage,
						"HSL selective color?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						TalbeVik.dialogIcon);
				selectColorImage = null;

				if (imageChoice == JOptionPane.YES_OPTION) {
					useCurrentImage = true;
					useFile = false;
					// Only the reference is captured here, so a later reassignment of
					// PreviewStretchWorker.frameData does not change which object reaches the
					// worker.
					selectedImage = PreviewStretchWorker.frameData;
				} else if (imageChoice == JOptionPane.NO_OPTION) {
					useCurrentImage = false;
					useFile = true;
				} else {
					// cancelled or dialog closed
					useCurrentImage = false;
					useFile = false;
				}
			} else {
				// With no preview frame available a file is the only source.
				useCurrentImage = false;
				useFile = true;
			}

			if (useCurrentImage | useFile) {
				if (useCurrentImage) {
					// The two calls differ only in the third argument: true for the current image,
					// false for a file.
					savedState = AppState.setFlags(false, false, true, true, false);
				} else if (useFile) {
					savedState = AppState.setFlags(false, false, false, true, false);
				}
				AppState.prepareWorkspace();

				if (!AppState.workingDirSet) {
					JTextArea selectWD = new JTextArea();
					selectWD.setEditable(false);
					selectWD.setFont(TalbeVik.textFont);
					selectWD.setBackground(Color.DARK_GRAY);
					selectWD.setForeground(new Color(204, 255, 255));
					selectWD.append(System.lineSeparator());
					selectWD.append("Please choose a working directory");
					selectWD.append(System.lineSeparator() + System.lineSeparator());
					selectWD.append("APP will save temporary files and results in this directory");
					selectWD.append(System.lineSeparator() + System.lineSeparator());
					JOptionPane.showMessageDialog(TalbeVik.mainWindow, selectWD, "Choose a working directory",
							JOptionPane.PLAIN_MESSAGE, TalbeVik.dialogIcon);
					selectWD = null;

					// Clicking the working-directory button can set AppState.workingDirSet; it is
					// checked again right after, and if still unset the flags are restored from
					// savedState and the action ends.
					TalbeVik.workingDirButton.doClick();

					if (!AppState.workingDirSet) {
						AppState.setFlags(savedState, false, false, true, false);
						return;
					}
				}

				if (useCurrentImage) {
					// The worker gets either the frame data or a file; the unused source is passed
					// as null.
					SelectiveColorLoadWorker loadWorker = new SelectiveColorLoadWorker(this, null, selectedImage);
					loadWorker.execute();
				} else if (useFile) {
					File imgFile;
					JFileChooser selectFile = new JFileChooser();
					selectFile.setCurrentDirectory(AppState.lastDirectory);
					selectFile.setDialogTitle("Please choose a RGB image file for the selective color tool");
					selectFile.setAcceptAllFileFilterUsed(false);
					selectFile.addChoosableFileFilter(new FitsFileFilter());
					selectFile.addChoosableFileFilter(new FitFileFilter());
					selectFile.addChoosableFileFilter(new XisfFileFilter());
					selectFile.addChoosableFileFilter(new TiffFileFilter());
					selectFile.addChoosableFileFilter(new RawFileFilter());
					selectFile.addChoosableFileFilter(new Cr2FileFilter());
					selectFile.setPreferredSize(AppState.chooserSize());
					imgFile = null;

					selectFile.setMultiSelectionEnabled(true);

					if (selectFile.showOpenDialog(TalbeVik.chooserParent) == JFileChooser.APPROVE_OPTION) {
						// The chooser's directory becomes the start directory for the next file
						// chooser.
						AppState.lastDirectory = selectFile.getCurrentDirectory();
						imgFile = selectFile.getSelectedFile();
						SelectiveColorLoadWorker loadWorker = new SelectiveColorLoadWorker(this, imgFile, null);
						loadWorker.execute();
						imgFile = null;
					} else {
						// Cancelling the chooser restores the flags the same way as an unset
						// working directory does.
						AppState.setFlags(savedState, false, false, true, false);
					}
				}
			}
		}
	}

}
