/*
 * Handles the "batchRotateResize" command by deciding whether to rotate or resize the image
 * already in the viewer or a set of image files picked from disk, then starts a
 * RotateResizerWorker on that source with this action as its owner. If the viewer holds frame
 * data, a yes/no/cancel dialog decides; otherwise the file path is taken directly. Before any
 * worker starts it updates the application flags through AppState.setFlags and makes sure a
 * working directory is set. If the user backs out, it calls setFlags again with the earlier result
 * and stops.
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

public class BatchRotateAction implements ActionListener {

  /**
   * Static, so both choice flags keep their values between invocations, but every path through
   * actionPerformed assigns both before they are read.
   */
  private static boolean rotateCurrent;

  private static boolean chooseFiles;

  /**
   * Assigned only when the user chooses the current image; on the file path the worker is given
   * null frames instead.
   */
  Object[] selectedFrames;

  /**
   * Result of the first setFlags call, passed back as the first argument when the directory or
   * file choice is abandoned.
   */
  boolean workingDirReady;

  /**
   * Written by RotateResizePanel.showPanel before the right-hand panel is removed, and read by
   * hidePanel to put the split-pane divider back.
   */
  int savedDividerLocation;

  @Override
  public void actionPerformed (ActionEvent e) {

    if ("batchRotateResize".equals (e.getActionCommand ())) {

      // With no frame data there is no current image to rotate, so file selection is the only
      // choice.
      if (PreviewStretchWorker.frameData == null) {
        rotateCurrent = false;
        chooseFiles = true;

      }
      else {

        JTextArea textDialogArea = new JTextArea ();

        textDialogArea.setEditable (false);
        textDialogArea.setFont (TalbeVik.defaultFont);
        textDialogArea.setBackground (Color.DARK_GRAY);
        textDialogArea.setForeground (new Color (204, 255, 255));

        textDialogArea.append (System.lineSeparator () + System.lineSeparator ());

        textDialogArea.append ("Do you want to rotate/resize the current image in the image viewer?");

        textDialogArea.append (System.lineSeparator () + System.lineSeparator ());

        int result = JOptionPane.showConfirmDialog (TalbeVik.mainFrame, textDialogArea,
            "Rotate/resize current image?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
            TalbeVik.appIcon);

        textDialogArea = null;

        // Yes means the viewer's frames, No means choose files, and Cancel or closing the dialog
        // clears both, so nothing further happens.
        if (result == JOptionPane.YES_OPTION) {
          rotateCurrent = true;
          chooseFiles = false;
          selectedFrames = PreviewStretchWorker.frameData;
        }
        else if (result == JOptionPane.NO_OPTION) {
          rotateCurrent = false;
          chooseFiles = true;

        }
        else {
          // cancelled or dialog closed
          rotateCurrent = false;
          chooseFiles = false;

        }
      }

      // Cancelling leaves both flags false and skips everything below.
      if (rotateCurrent | chooseFiles) {

        if (rotateCurrent) {
          // The two flag sets differ only in the third argument, which is true only for the
          // current-image path.
          workingDirReady = AppState.setFlags (false, true, true, true, false);

        }
        else if (chooseFiles) {
          workingDirReady = AppState.setFlags (false, true, false, true, false);

        }

        // With no working directory the user is told why, and the directory button is pressed in
        // code.
        if (!AppState.workingDirSet) {

          JTextArea textDialogArea = new JTextArea ();
          textDialogArea.setEditable (false);
          textDialogArea.setFont (TalbeVik.defaultFont);
          textDialogArea.setBackground (Color.DARK_GRAY);
          textDialogArea.setForeground (new Color (204, 255, 255));
          textDialogArea.append (System.lineSeparator ());
          textDialogArea.append ("Please choose a working directory");
          textDialogArea.append (System.lineSeparator () + System.lineSeparator ());
          textDialogArea.append ("APP will save temporary files and results in this directory");
          textDialogArea.append (System.lineSeparator () + System.lineSeparator ());

          JOptionPane.showMessageDialog (TalbeVik.mainFrame, textDialogArea, "Choose a working directory",
              JOptionPane.PLAIN_MESSAGE, TalbeVik.appIcon);

          textDialogArea = null;

          // The button is enabled just for the programmatic click so the press takes effect, then
          // disabled again.
          TalbeVik.workingDirectoryButton.setEnabled (true);
          TalbeVik.workingDirectoryButton.doClick ();
          TalbeVik.workingDirectoryButton.setEnabled (false);

          // Still no directory after the chooser: the flags are reset and no worker is started.
          if (!AppState.workingDirSet) {

            AppState.setFlags (workingDirReady, false, false, true, false);
            return;
          }
        }

        if (rotateCurrent) {

          // The current-image path passes a null file array and the viewer's frames.
          new RotateResizerWorker (this, null, selectedFrames).execute ();

        }
        else if (chooseFiles) {

          JFileChooser fileChooser = new JFileChooser ();
          fileChooser.setDialogTitle ("Please select the frames for batch rotate/resize");
          fileChooser.setCurrentDirectory (AppState.lastDirectory);
          // Only the listed image-format filters are offered, since the all-files filter is turned
          // off.
          fileChooser.setAcceptAllFileFilterUsed (false);
          fileChooser.addChoosableFileFilter (new FitsFileFilter ());
          fileChooser.addChoosableFileFilter (new FitFileFilter ());
          fileChooser.addChoosableFileFilter (new XisfFileFilter ());
          fileChooser.addChoosableFileFilter (new TiffFileFilter ());
          fileChooser.addChoosableFileFilter (new RawFileFilter ());
          fileChooser.addChoosableFileFilter (new Cr2FileFilter ());
          fileChooser.setPreferredSize (AppState.chooserSize ());

          Object fileFilterStore = null;
          fileChooser.setMultiSelectionEnabled (true);

          int returnValue = fileChooser.showOpenDialog (TalbeVik.fileChooserParent);
          if (returnValue == JFileChooser.APPROVE_OPTION) {

            // Remembered so the next chooser opens in the same folder.
            AppState.lastDirectory = fileChooser.getCurrentDirectory ();
            File[] selectedFiles = fileChooser.getSelectedFiles ();
            new RotateResizerWorker (this, selectedFiles, null).execute ();

          }
          else {

            // Cancelling the file chooser resets the flags and starts no worker.
            AppState.setFlags (workingDirReady, true, false, true, false);
          }
        }
      }
    }
  }
}
