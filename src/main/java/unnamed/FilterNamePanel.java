/*
 * Builds a panel that asks for a short name and a filter for one channel of a file, and blocks the
 * constructing thread until the user answers. The constructor fills the name field from the file
 * name and preselects a filter, first from the channel number and then from any metadata keywords.
 * It then lays out seven rows, has the event thread show the frame through ShowWindowTask and
 * polls the volatile finished flag every 100 ms. actionPerformed sets accepted, fileName and
 * filter before raising finished, so the caller reads them through the getters once the
 * constructor returns. clearReferences drops the widgets afterwards.
 */
package unnamed;

import talbeVik.TalbeVik;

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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//
//
//  Asks the user for a short name and a filter name for a channel of a file.
//
//
public class FilterNamePanel extends JPanel implements ActionListener {

  /**
   * Created by showWindow on the event thread, not by the constructor.
   */
  JFrame frame;
  private JTextArea description = new JTextArea();
  JTextField nameField;
  JComboBox filterCombo;
  JLabel previewLabel;
  private JLabel metadataLabel;
  private JButton okButton, cancelButton;

  /**
   * Volatile because actionPerformed writes them on the event thread while the constructing thread
   * reads finished in its polling loop.
   */
  private volatile boolean finished, accepted;
  private String fileName, filter;
  
  /**
   * Index 0 means no suffix in the name. Indexes 1 to 3 match channels 1 to 3, and index 4 is
   * chosen when the metadata holds several keywords.
   */
  protected static final String[] filterNames = {"custom", "Red", "Green", "Blue", "Luminance",
                                       "Hydrogen alpha", "Hydrogen beta", "Sulphur II", "Oxygen III", "Nitrogen II"};
  

  /**
   * Must not be called on the event thread: the show task and the button events it waits for run
   * on that thread, so the polling loop would never end.
   */
  protected FilterNamePanel (String sourceFile, int channel, String filterKeywords) {
      super();
       
      
      description.setMargin(new Insets(5, 5, 5, 5));
      description.setEditable(false);
      description.setFont(TalbeVik.defaultFont);
      description.setBackground(Color.DARK_GRAY);
      description.setForeground(new Color(102, 255, 255));
      description.append("    " + System.lineSeparator());
      description.append("   Please provide a short description for   " + System.lineSeparator());
      description.append("   " + System.lineSeparator());
      description.append("   channel " + channel + " of file:   " + System.lineSeparator());
      description.append("   " + System.lineSeparator());
      description.append("   " + sourceFile + "   ");
      description.append("   " + System.lineSeparator() + System.lineSeparator());
      description.append("   And assign a filter name if needed       " + System.lineSeparator());
      description.append("   " + System.lineSeparator());
      
      previewLabel = new JLabel("     ");
      previewLabel.setFont(TalbeVik.defaultFont);
      previewLabel.setForeground(new Color(255, 255, 255));
      
      // Keeps only the last 16 characters of the name without its extension when channel is -1,
      // and the last 14 otherwise; a 20-character name with channel 2 loses its first 6
      // characters.
      String sf = ImageFormatDetector.stripExtension(sourceFile);
      int l = sf.length();
      if (channel == -1){
          if (l > 16){
              String s = sf.substring(l-16);
              sf = s;
          }
      }
      else{
          if (l > 14){
              String s = sf.substring(l-14);
              sf = s;
          }
      }
      nameField = new JTextField(sf);
      nameField.setFont(TalbeVik.defaultFont);
      nameField.setForeground(new Color(204, 255, 255));
      nameField.setBackground(Color.DARK_GRAY);
      
      nameField.addKeyListener(new FilterKeyListener(this));
      
      
      filterCombo = new JComboBox(filterNames);
      filterCombo.setFont(TalbeVik.defaultFont);
      // The listener is added before the preselection below, so any selection change made there
      // also rewrites previewLabel.
      filterCombo.addActionListener(new FilterComboListener(this));
      
      // Channels 1, 2 and 3 preselect Red, Green and Blue; -1 and any other channel preselect
      // custom. The metadata keywords below can override this choice.
      if (channel == -1) filterCombo.setSelectedIndex(0);
      else if (channel == 1) filterCombo.setSelectedIndex(1);
      else if (channel == 2) filterCombo.setSelectedIndex(2);
      else if (channel == 3) filterCombo.setSelectedIndex(3);
      else filterCombo.setSelectedIndex(0);


      //
      // Multiple filter keywords are separated by a fixed marker string.
      //
      if (filterKeywords != null){

          // The keywords arrive joined by a fixed marker string. The label shows them with each
          // marker replaced by a space, and split yields one entry per keyword.
          metadataLabel = new JLabel("Metadata FILTER tag(s): " + filterKeywords.replace("fjroekwpfkqlfdfj94j3d0sdjs83", " "));
          metadataLabel.setFont(TalbeVik.defaultFont);
          metadataLabel.setForeground(new Color(255, 255, 255));
          String[] s = filterKeywords.split("fjroekwpfkqlfdfj94j3d0sdjs83");
            
          if (s != null){
          // A single keyword is compared case-insensitively against known spellings; "Ha" becomes
          // "ha" and selects index 5, and an unknown keyword falls back to custom. Several
          // keywords select Luminance (index 4).
          if (s.length == 1){
                if (s[0].toLowerCase().equals("red") | (s[0].toLowerCase().equals("r"))) filterCombo.setSelectedIndex(1);                    
                else if (s[0].toLowerCase().equals("green") | (s[0].toLowerCase().equals("g"))) filterCombo.setSelectedIndex(2);
                else if (s[0].toLowerCase().equals("blue") | (s[0].toLowerCase().equals("b"))) filterCombo.setSelectedIndex(3);
                else if (s[0].toLowerCase().equals("h-alpha") || (s[0].toLowerCase().equals("ha"))
                         || (s[0].toLowerCase().equals("h-a")) || (s[0].toLowerCase().equals("hydrogen-alpha"))
                         || (s[0].toLowerCase().equals("hydrogen-a")) || (s[0].toLowerCase().equals("hydrogen alpha"))
                         || (s[0].toLowerCase().equals("hydrogen a"))) filterCombo.setSelectedIndex(5);                    
                else if (s[0].toLowerCase().equals("h-beta") || (s[0].toLowerCase().equals("hb"))
                         || (s[0].toLowerCase().equals("h-b")) || (s[0].toLowerCase().equals("hydrogen-beta"))
                         || (s[0].toLowerCase().equals("hydrogen-b")) || (s[0].toLowerCase().equals("hydrogen beta"))
                         || (s[0].toLowerCase().equals("hydrogen b"))) filterCombo.setSelectedIndex(6);                    
                else if (s[0].toLowerCase().equals("sulphurii") || (s[0].toLowerCase().equals("sii"))
                         || (s[0].toLowerCase().equals("s2")) || (s[0].toLowerCase().equals("sulphur-ii"))
                         || (s[0].toLowerCase().equals("sulphur ii")) || (s[0].toLowerCase().equals("sulfurii"))
                         || (s[0].toLowerCase().equals("sulfur-ii")) || (s[0].toLowerCase().equals("sulfur ii"))) filterCombo.setSelectedIndex(7);                    
                else if (s[0].toLowerCase().equals("oxygeniii") || (s[0].toLowerCase().equals("oiii"))
                         || (s[0].toLowerCase().equals("o3")) || (s[0].toLowerCase().equals("oxygen-iii"))
                         || (s[0].toLowerCase().equals("oxygen iii"))) filterCombo.setSelectedIndex(8);                    
                else if (s[0].toLowerCase().equals("nitrogenii") || (s[0].toLowerCase().equals("nii"))
                         || (s[0].toLowerCase().equals("n2")) || (s[0].toLowerCase().equals("nitrogen-ii"))
                         || (s[0].toLowerCase().equals("nitrogen ii"))) filterCombo.setSelectedIndex(9);                    
                else filterCombo.setSelectedIndex(0);
          }
          else filterCombo.setSelectedIndex(4);               
        }
      }
      else{
          metadataLabel = new JLabel("Metadata FILTER tag: not found");
          metadataLabel.setFont(TalbeVik.defaultFont);
          metadataLabel.setForeground(new Color(255, 255, 255));
      }
      
      
      cancelButton = new JButton("cancel");
      cancelButton.setActionCommand("cancel");
      cancelButton.addActionListener(this);
      cancelButton.setFont(TalbeVik.defaultFont);
      
      okButton = new JButton("Ok");
      okButton.setActionCommand("Ok");
      okButton.addActionListener(this);
      okButton.setFont(TalbeVik.defaultFont);

      // A single column of seven rows: description, name field, filter combo, preview, metadata
      // label, cancel and Ok.
      setLayout(new GridBagLayout());

      setBackground(Color.DARK_GRAY);
      GridBagConstraints c = null;

      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(4, 4, 4, 4);
      add(description, c);
      c = null;

      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 1;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(4, 4, 4, 4);
      add(nameField, c);
      c = null;
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 2;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(4, 4, 4, 4);
      add(filterCombo, c);
      c = null;
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 3;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.VERTICAL;
      c.insets = new Insets(8, 4, 8, 4);
      add(previewLabel, c);
      c = null;
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 4;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.VERTICAL;
      c.insets = new Insets(8, 4, 8, 4);
      add(metadataLabel, c);
      c = null;
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 5;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(8, 16, 8, 16);
      add(cancelButton, c);
      c = null;
      
      c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 6;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.BOTH;
      c.insets = new Insets(8, 16, 8, 16);
      add(okButton, c);
      c = null;
      
      finished = false;

      // The frame is built on the event thread while this thread keeps polling; only the Ok and
      // cancel handlers set finished.
      SwingUtilities.invokeLater(new ShowWindowTask(this));
      
      // wait until the user pressed "Ok" or "cancel"
      while (finished == false){
          try{
            Thread.sleep(100);
          }
          catch(InterruptedException e){
              // An interrupt is only printed, and the loop keeps waiting for finished.
              e.printStackTrace();
          }
      }
      // Closing is also handed to the event thread, and only after the answer has been stored, so
      // the getters already hold their final values when the constructor returns.
      SwingUtilities.invokeLater(new CloseWindowTask(this));
  }

  protected boolean isAccepted (){
      return accepted;
  }
  protected String getFileName (){
      return fileName;
  }
  protected String getFilter (){
      return filter;
  }
  
  /**
   * Call this only after the getters have been read, since fileName and filter are cleared along
   * with the widgets.
   */
  protected void clearReferences (){
      description = null;
      nameField = null;
      okButton = null;
      cancelButton = null;
      fileName = null;
      filterCombo = null;
      previewLabel = null;
      filter = null;
  }
  
  @Override
  public void actionPerformed (ActionEvent e){
      // Cancel sets no name or filter, so after a first-time cancel getFileName and getFilter
      // return null.
      if ("cancel".equals(e.getActionCommand())) {
          accepted = false;
          finished = true;
      }
      if ("Ok".equals(e.getActionCommand())) {
          
          // fileName follows the preview rule, so name "M42" with Red gives "M42-Red". filter is
          // stored even for index 0, where it is "custom".
          if (filterCombo.getSelectedIndex() == 0) fileName = nameField.getText();
          else fileName = nameField.getText() + "-" + (String)filterCombo.getItemAt(filterCombo.getSelectedIndex());
          
          filter = (String)filterCombo.getItemAt(filterCombo.getSelectedIndex());
          
          // finished is written last, so once the waiting constructor sees it set, the earlier
          // writes to fileName, filter and accepted are visible too.
          accepted = true;
          finished = true;
      }
  }

  /**
   * Runs on the event thread through ShowWindowTask. DO_NOTHING_ON_CLOSE means the window's close
   * button cannot end the wait, so only Ok or cancel finish it.
   */
  final void showWindow (){

        frame = new JFrame("provide file name");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        JComponent newContentPane = this;
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);
        frame.pack();
        frame.setLocationRelativeTo(TalbeVik.mainFrame);
        frame.setVisible(true);
        frame.toFront();
        frame.setAlwaysOnTop(true);
        frame.requestFocus();
        frame.repaint();
  }
  


}
