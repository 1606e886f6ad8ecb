/*
 * Picks the path under WorkerPools.workingDirectory where an output file will be written, from a
 * name and an extension. resolveFileName runs on a worker thread and, while the target exists,
 * deletes it, asks the user in a yes/no window, or tries numbered names. The window is shown and
 * closed through ShowOverwriteDialog and DisposeOverwriteDialog on the event thread, and
 * actionPerformed reports the answer through the volatile answered flag that resolveFileName
 * polls.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Builds the output file path for a file name and extension, and decides what
 * happens when that file already exists: delete it, ask the user whether to
 * overwrite it, or append a counter to the name.
 */
public class FileNameCreator extends JPanel implements ActionListener {
   /**
    * Set by showDialog and cleared by DisposeOverwriteDialog, both on the event thread.
    */
   JFrame            frame;
   private JLabel    spacerLabel;
   private JLabel    questionLabel;
   private JLabel    fileNameLabel;
   private JLabel    bottomSpacerLabel;
   private JLabel    footerLabel;
   private JLabel    lastLabel;
   private JButton   yesButton;
   private JButton   noButton;
   /**
    * Written last by actionPerformed on the event thread, so once the polling worker sees it true
    * it also sees the new file, filePath and askAgain.
    */
   private volatile boolean answered;
   private File      file;
   /**
    * Reset at the start of each resolveFileName call and raised by one per new name tried.
    */
   private int       counter;
   private String    baseName;
   private String    filePath;
   private String    extension;
   private String    fileName;
   /**
    * Set false only by the yes answer, which ends the loop in resolveFileName.
    */
   private boolean   askAgain  = true;

   /**
    * Returns the path to write to; the first candidate joins workingDirectory, the separator, the
    * stripped name and ext as given. Blocks while the user decides, so it must run off the event
    * thread, which has to stay free to show the window and deliver the button press.
    */
   protected String resolveFileName(String preliminaryFileName, String ext, boolean replaceExistingFiles, boolean askUserIfFileExists) {
      extension = ext;
      baseName  = ImageFormatDetector.stripExtension(preliminaryFileName);
                  fileName = baseName + extension;
      filePath = WorkerPools.workingDirectory + TalbeVik.pathSeparator + fileName;
      file     = new File(filePath);
      counter  = 0;
      spacerLabel = new JLabel("     ");
      spacerLabel.setFont(TalbeVik.font);
      spacerLabel.setForeground(new Color(102, 255, 255));
      questionLabel = new JLabel("     Do you want to overwrite     ");
      questionLabel.setFont(TalbeVik.font);
      questionLabel.setForeground(new Color(102, 255, 255));
      fileNameLabel = new JLabel("     " + fileName + " ?     ");
      fileNameLabel.setFont(TalbeVik.font);
      fileNameLabel.setForeground(new Color(102, 255, 255));
      bottomSpacerLabel = new JLabel("     ");
      bottomSpacerLabel.setFont(TalbeVik.font);
      bottomSpacerLabel.setForeground(new Color(102, 255, 255));
      footerLabel = new JLabel("     ");
      footerLabel.setFont(TalbeVik.font);
      footerLabel.setForeground(new Color(102, 255, 255));
      lastLabel = new JLabel("     ");
      lastLabel.setFont(TalbeVik.font);
      lastLabel.setForeground(new Color(102, 255, 255));
      yesButton = new JButton("yes");
      yesButton.setActionCommand("yes");
      yesButton.addActionListener(this);
      yesButton.setFont(TalbeVik.font);
      noButton = new JButton("no");
      noButton.setActionCommand("no");
      noButton.addActionListener(this);
      noButton.setFont(TalbeVik.font);

      GridBagConstraints gridBagConstraints;
      // One column, rows 0 to 7, with yes at row 4 and no at row 6; the buttons fill only
      // vertically so they keep their own width.
      setLayout(new GridBagLayout());
      setBackground(Color.DARK_GRAY);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(spacerLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(questionLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(fileNameLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(bottomSpacerLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.VERTICAL;
      add(yesButton, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(footerLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.VERTICAL;
      add(noButton, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(lastLabel, gridBagConstraints);

      // Rechecked after each round: a no answer or a counter step yields a new file, and the loop
      // runs again if that one exists too.
      while (   askAgain && file.exists()) {
         // Replacing takes precedence over asking; the first existing path is deleted and
         // returned.
         if (replaceExistingFiles) {
            file.delete();
            break;
         }
         if (askUserIfFileExists) {
            // Cleared first so an answer from an earlier round cannot end this wait.
            answered = false;
            SwingUtilities.invokeLater(new ShowOverwriteDialog(this));
            // wait until the user has pressed yes or no
            while (!answered) {
               // Polls every 100 ms; an interrupt is swallowed, so only a button press ends the
               // wait.
               try {
                  Thread.sleep(100);
               } catch (InterruptedException exceptn) {
               }
            }
            // Queued after the show task on the same event queue, so frame is set before it is
            // disposed.
            SwingUtilities.invokeLater(new DisposeOverwriteDialog(this));
         } else {
            // Without asking, the counter is joined with no separator: if img.tif exists, img1.tif
            // is tried, then img2.tif, until one is free.
            counter ++;
            String counterS = Integer.toString(counter);
            String tmp = baseName + counterS;
            filePath  = WorkerPools.workingDirectory + TalbeVik.pathSeparator + tmp + extension;
            file      = new File(filePath);
         tmp      = null;
         }
      }
      file      = null;
      fileName  = null;
      baseName  = null;
      return filePath;
   }

   final void showDialog() {
      // Refreshed each round so a second question shows the name picked by the previous no.
      fileNameLabel.setText("     " + fileName + " ?     ");
       frame = new JFrame("overwrite file?");
      frame.setIconImage(TalbeVik.iconImage);
      // The close box does nothing, so yes or no is the only way to end the wait.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      JComponent component = this;
      component.setOpaque(true);
      frame.setContentPane(component);
      frame.pack();
      frame.setLocationRelativeTo(TalbeVik.mainWindow);
      frame.setVisible(true);
      frame.toFront();
      frame.setAlwaysOnTop(true);
      frame.requestFocus();
      frame.repaint();
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      // Yes deletes the file on the event thread and leaves filePath at the name shown, so that
      // path is returned.
      if ("yes".equals(evt.getActionCommand())) {
         askAgain = false;
         ConsolePanel.writeLine("FILE NAME CREATOR: overwriting file " + file.getName().toString());
         file.delete();
         answered = true;
      }
      if ("no".equals(evt.getActionCommand())) {
         // No adds a dash and the counter: from img.tif the first no gives img-1.tif, a second
         // gives img-2.tif.
         counter ++;
         String counterS = Integer.toString(counter);
         String tmp = baseName + "-" + counterS;
         fileName  = tmp + extension;
         filePath  = WorkerPools.workingDirectory + TalbeVik.pathSeparator + fileName;
         file      = new File(filePath);
         ConsolePanel.writeLine("FILE NAME CREATOR: creating new file name " + file.getName().toString());
         tmp       = null;
         counterS  = null;
         answered = true;
      }
   }

   /**
    * Clears the panel's components and strings; call only after resolveFileName has returned,
    * since the window and answer handler use them.
    */
   public void release() {
      spacerLabel       = null;
      questionLabel     = null;
      fileNameLabel     = null;
      bottomSpacerLabel = null;
      footerLabel       = null;
      lastLabel         = null;
      yesButton         = null;
      noButton          = null;
      file              = null;
      baseName          = null;
      filePath          = null;
      extension         = null;
      fileName          = null;
   }
}
