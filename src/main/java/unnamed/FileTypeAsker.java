/*
 * Asks the user to choose one of three file types, FITS, TIFF or JPEG, in a small window, and
 * blocks the constructing thread until a button is pressed. The constructor builds the panel,
 * queues ShowFileTypeDialog with invokeLater, then polls the volatile done flag that
 * actionPerformed sets on the event thread, and finally queues DisposeFileTypeDialog. Callers then
 * read isConfirmed and getFileType, and call release last, as it clears fileType.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a small window in which the user picks the file type (FITS, TIFF or
 * JPEG); the constructor blocks until the user confirms or cancels.
 */
public class FileTypeAsker extends JPanel implements ActionListener {
   /**
    * Set by showDialog and cleared by DisposeFileTypeDialog, both on the event thread.
    */
   JFrame      frame;
   private  JTextArea  instructionArea;
   private  JComboBox<String> fileTypeBox;
   private  JLabel     headerLabel         = new JLabel("     ");
   private  JLabel     typeLabel;
   private  JLabel     spacerLabel;
   private  JLabel     footerLabel;
   private  JLabel     bottomLabel;
   private  JButton    okButton;
   private  JButton    cancelButton;
   /**
    * Raised by either button; volatile so the constructor's polling loop sees it, and written
    * after confirmed and fileType so their values are visible once done reads true.
    */
   private  volatile boolean done;
   /**
    * False after cancel, true after Ok; read through isConfirmed.
    */
   private  boolean    confirmed;
   /**
    * Only assigned on Ok, so it stays null after cancel.
    */
   private  String     fileType;

   /**
    * Blocks until a button is pressed, so it must not be called on the event thread, which has to
    * run the show task and the button handler.
    */
   protected FileTypeAsker() {
      headerLabel.setFont(TalbeVik.font);
      headerLabel.setForeground(new Color(102, 255, 255));
      instructionArea = new JTextArea();
      instructionArea.setMargin(new Insets(5, 5, 5, 5));
      instructionArea.setEditable(false);
      instructionArea.setFont(TalbeVik.font);
      instructionArea.setBackground(Color.DARK_GRAY);
      instructionArea.setForeground(new Color(102, 255, 255));
      instructionArea.append("    " + System.lineSeparator());
      instructionArea.append("   Please provide the file type" + System.lineSeparator());
      instructionArea.append("   " + System.lineSeparator());
      typeLabel = new JLabel("     ");
      typeLabel.setFont(TalbeVik.font);
      typeLabel.setForeground(new Color(102, 255, 255));
      // The combo box starts on its first entry, so pressing Ok without touching it yields FITS.
      String[] fileImageTypes = {"FITS", "TIFF", "JPEG"};
      fileTypeBox = new JComboBox<>(fileImageTypes);
      fileTypeBox.setFont(TalbeVik.font);
      fileImageTypes = null;
      spacerLabel = new JLabel("     ");
      spacerLabel.setFont(TalbeVik.font);
      spacerLabel.setForeground(new Color(102, 255, 255));
      cancelButton = new JButton("cancel");
      cancelButton.setActionCommand("cancel");
      cancelButton.addActionListener(this);
      cancelButton.setFont(TalbeVik.font);
      footerLabel = new JLabel("     ");
      footerLabel.setFont(TalbeVik.font);
      footerLabel.setForeground(new Color(102, 255, 255));
      okButton = new JButton("Ok");
      okButton.setActionCommand("Ok");
      okButton.addActionListener(this);
      okButton.setFont(TalbeVik.font);
      bottomLabel = new JLabel("     ");
      bottomLabel.setFont(TalbeVik.font);
      bottomLabel.setForeground(new Color(102, 255, 255));

      GridBagConstraints gridBagConstraints;
      // Single column, rows 0 to 8: header, instructions, spacer, type box, spacer, cancel,
      // spacer, Ok, spacer.
      setLayout(new GridBagLayout());
      setBackground(Color.DARK_GRAY);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(headerLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(instructionArea, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 2;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(typeLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 3;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(fileTypeBox, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 4;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(spacerLabel, gridBagConstraints);

      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 5;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(cancelButton, gridBagConstraints);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 6;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(footerLabel, gridBagConstraints);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 7;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(okButton, gridBagConstraints);
      gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 8;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.anchor = GridBagConstraints.CENTER;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      add(bottomLabel, gridBagConstraints);
      // Cleared before the window is queued so the loop waits for this window's answer.
      done = false;
      SwingUtilities.invokeLater(new ShowFileTypeDialog(this));

      // wait until the user has pressed Ok or cancel
      while (!done) {
         // Polls every 100 ms; an interrupt is ignored and the wait goes on.
         try {
            Thread.sleep(100);
         } catch (InterruptedException exceptn) {
         }
      }
      // Queued behind the show task on the event queue, so frame has been set before it is
      // disposed.
      SwingUtilities.invokeLater(new DisposeFileTypeDialog(this));
   }

   /**
    * Meaningful only once the constructor has returned.
    */
   protected boolean isConfirmed() {
      return confirmed;
   }

   /**
    * One of FITS, TIFF or JPEG after Ok; null after cancel or after release.
    */
   protected String getFileType() {
      return fileType;
   }

   /**
    * Drops the components and the chosen type, so read getFileType before calling this.
    */
   protected void release() {
      instructionArea = null;
      fileTypeBox     = null;
      headerLabel     = null;
      typeLabel       = null;
      spacerLabel     = null;
      footerLabel     = null;
      bottomLabel     = null;
      okButton        = null;
      cancelButton    = null;
      fileType        = null;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      // Runs on the event thread; each branch sets the result fields before done so the waiting
      // constructor reads them complete.
      if ("cancel".equals(evt.getActionCommand())) {
         ConsolePanel.writeLine("FILE TYPE ASKER: cancelled...");
         confirmed = false;
         done      = true;
      }
      if ("Ok".equals(evt.getActionCommand())) {
         // Takes the item at the selected index, one of the three strings.
         fileType = fileTypeBox.getItemAt(fileTypeBox.getSelectedIndex());
         ConsolePanel.writeLine("FILE TYPE ASKER: file type confirmed " + fileType);
         confirmed = true;
         done      = true;
      }
   }

   final void showDialog() {
      frame = new JFrame("provide file name");
      frame.setIconImage(TalbeVik.iconImage);
      // The close box does nothing, so only Ok or cancel ends the constructor's wait.
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      JComponent component = this;
      component.setOpaque(true);
      frame.setContentPane(component);
      frame.pack();
      // Centred over the main window and kept on top so the blocked caller's question stays
      // visible.
      frame.setLocationRelativeTo(TalbeVik.mainWindow);
      frame.setVisible(true);
      frame.toFront();
      frame.setAlwaysOnTop(true);
      frame.requestFocus();
      frame.repaint();
   }

}
