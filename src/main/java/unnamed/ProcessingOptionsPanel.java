/*
 * Collects one batch-processing choice from the user and holds the result for the caller: a crop
 * confirmation, four integer offsets, an undebayer mode, header values, a multiplier, an addend or
 * a bit-depth mode. The constructor builds and lays out the controls, queues RestoreViewTask on
 * the Swing event thread, then polls the volatile done flag every 100 ms until actionPerformed
 * sets it, so construction blocks the calling thread until the user finishes. Each button parses
 * and checks its own inputs. Valid input stores a value, sets resultMode and confirmed, and ends
 * the wait; invalid input leaves the panel open. After the wait, ShowViewTask is queued, most
 * widget fields are set to null, and the getters expose the stored results. showPanel and
 * hidePanel swap the panel into and out of the tool area and split pane, passing the divider
 * position between them through owner.pendingCount.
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as its own ActionListener, so every button reaches the single actionPerformed, which tells
 * them apart only by action command string.
 */
class ProcessingOptionsPanel extends JPanel implements ActionListener {

 
    private JTextArea instructionsArea;
    private JButton cropOkButton;
    private JButton offsetsOkButton;
    private JButton undebayerButton;
    private JButton manipulateHeaderButton;
    private JButton multiplyDataButton;
    private JButton addDataButton;
    private JButton adjustBitDepthButton;
    
    private JLabel isoGainLabel;
    private JLabel exposureLabel;
    private JLabel instrumentLabel;
    private JTextField isoGainField;
    private JTextField exposureField;
    private JTextField instrumentField;
    /**
     * Scratch copies of the header field texts after cleanup, rewritten on each manipulate header
     * press and null when the field was blank.
     */
    private String isoGainText;
    private String exposureText;
    private String instrumentText;
    /**
     * Three slots filled by manipulate header: index 0 holds ISO/gain as a Double, 1 holds
     * exposure as a Double, and 2 holds the instrument as a String; a slot stays null when its
     * field was left blank.
     */
    private Object [] headerValues;
    
    private JButton cancelButton;
    
    private JLabel leftLabel;
    private JLabel rightLabel;
    private JLabel topLabel;
    private JLabel bottomLabel;
    private JTextField leftField;
    private JTextField rightField;
    private JTextField topField;
    private JTextField bottomField;
    /**
     * Scratch copies of the offset field texts with all whitespace removed, holding "0" for a
     * blank field.
     */
    private String leftText;
    private String rightText;
    private String topText;
    private String bottomText;
    
    private JCheckBox undebayerCheckBox;
    private JComboBox undebayerCombo;
    
    private JLabel multiplyLabel;
    private JTextField multiplyField;
    /**
     * Set only by a successful multiply data press; being a primitive it reads 0.0 until then, and
     * clearResults does not reset it.
     */
    private double multiplier;
    
    private JLabel addLabel;
    private JTextField addField;
    /**
     * Set only by a successful add data press; like multiplier, it keeps its last value across
     * clearResults.
     */
    private double addend;
    
    private JCheckBox bitDepthCheckBox;
    private JComboBox bitDepthCombo;
    /**
     * The bit-depth combo entry chosen when adjust bit depth succeeds; null before that and after
     * clearResults.
     */
    private String bitDepthMode;
    
    /**
     * The undebayer combo entry chosen when the undebayer button succeeds; null before that and
     * after clearResults.
     */
    private String undebayerMode;
    /**
     * Left, right, top and bottom offsets in that index order, filled by offsets Ok.
     */
    private int [] offsets;
    
    /**
     * Written by actionPerformed on the Swing event thread and read by the constructor's wait loop
     * on the constructing thread; volatile makes each write visible to that loop.
     */
    private volatile boolean done;
    /**
     * True only when the press that ended the wait produced a usable result; cancel and
     * interruption leave it false.
     */
    private boolean confirmed;
    /**
     * Names the button that produced the result, as one of the fixed strings assigned in
     * actionPerformed, such as offsetModeString.
     */
    private String resultMode;
    /**
     * Supplied by the caller; when false, the undebayer button never confirms, whatever the
     * checkbox says.
     */
    private boolean debayerAllowed;
    
    /**
     * Passed to both view tasks, and used by showPanel and hidePanel to keep the split pane
     * divider location in its pendingCount field between the two calls.
     */
    final BatchCropListener owner;
    
    /**
     * Builds the whole form and then blocks until a result or a cancel is recorded, so the object
     * is returned only after the user has finished with it.
     */
    ProcessingOptionsPanel(BatchCropListener owner, boolean debayerAllowed) {
        super();
        this.owner =  owner;
        this.debayerAllowed = debayerAllowed;
        // Read-only text shown across both columns at the top; no code reads its wording, and the
        // checks in actionPerformed alone decide what is accepted.
        instructionsArea = new JTextArea();
        instructionsArea.setMargin(new Insets(10,10,10,10));
        instructionsArea.setEditable(false);
        instructionsArea.setFont(TalbeVik.mainFont);
        instructionsArea.setBackground(Color.DARK_GRAY);
        instructionsArea.setForeground(new Color(102, 255, 255));
        instructionsArea.append("    " + System.lineSeparator());
        instructionsArea.append("        Please click on Crop Ok   " + System.lineSeparator());
        instructionsArea.append("          to confirm the crop     " + System.lineSeparator());
        instructionsArea.append("    " + System.lineSeparator());
        instructionsArea.append("       Please click on Offsets Ok " + System.lineSeparator());
        instructionsArea.append("         to confirm the offsets   " + System.lineSeparator());
        instructionsArea.append("    " + System.lineSeparator());
        instructionsArea.append("         Please click on cancel   " + System.lineSeparator());
        instructionsArea.append("                to abort          " + System.lineSeparator());
        instructionsArea.append("    " + System.lineSeparator());
        instructionsArea.append("       crops must be larger than  " + System.lineSeparator());
        instructionsArea.append("              32x32 pixels        " + System.lineSeparator());
        instructionsArea.append("    " + System.lineSeparator());
        instructionsArea.append("        offsets must be supplied  " + System.lineSeparator());
        instructionsArea.append("               as integers        " + System.lineSeparator());
        instructionsArea.append("    " + System.lineSeparator());
        
        // Each action command is set to the same string as the button label, and actionPerformed
        // compares against these exact strings, so renaming a command means changing it in both
        // places.
        cancelButton = new JButton("cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(TalbeVik.mainFont);
        
        cropOkButton = new JButton("crop Ok");
        cropOkButton.setActionCommand("crop Ok");
        cropOkButton.addActionListener(this);
        cropOkButton.setFont(TalbeVik.mainFont);
        
        offsetsOkButton = new JButton("offsets Ok");
        offsetsOkButton.setActionCommand("offsets Ok");
        offsetsOkButton.addActionListener(this);
        offsetsOkButton.setFont(TalbeVik.mainFont);
        
        undebayerButton = new JButton("undebayer");
        undebayerButton.setActionCommand("undebayer");
        undebayerButton.addActionListener(this);
        undebayerButton.setFont(TalbeVik.mainFont);
        
        manipulateHeaderButton = new JButton("manipulate header");
        manipulateHeaderButton.setActionCommand("manipulate header");
        manipulateHeaderButton.addActionListener(this);
        manipulateHeaderButton.setFont(TalbeVik.mainFont);
        
        multiplyDataButton = new JButton("multiply data");
        multiplyDataButton.setActionCommand("multiply data");
        multiplyDataButton.addActionListener(this);
        multiplyDataButton.setFont(TalbeVik.mainFont);
        
        addDataButton = new JButton("add data");
        addDataButton.setActionCommand("add data");
        addDataButton.addActionListener(this);
        addDataButton.setFont(TalbeVik.mainFont);
        
        
        leftLabel = new JLabel("left");
        leftLabel.setFont(TalbeVik.mainFont);
        leftLabel.setForeground(new Color(102, 255, 255));
        rightLabel = new JLabel("right");
        rightLabel.setFont(TalbeVik.mainFont);
        rightLabel.setForeground(new Color(102, 255, 255));
        topLabel = new JLabel("top");
        topLabel.setFont(TalbeVik.mainFont);
        topLabel.setForeground(new Color(102, 255, 255));
        bottomLabel = new JLabel("bottom");
        bottomLabel.setFont(TalbeVik.mainFont);
        bottomLabel.setForeground(new Color(102, 255, 255));
        leftField = new JTextField(12);
        leftField.setFont(TalbeVik.mainFont);
        rightField = new JTextField(12);
        rightField.setFont(TalbeVik.mainFont);
        topField = new JTextField(12);
        topField.setFont(TalbeVik.mainFont);
        bottomField = new JTextField(12);
        bottomField.setFont(TalbeVik.mainFont);
        
        // The checkbox has no listener; its state is read only when the undebayer button is
        // pressed.
        undebayerCheckBox = new JCheckBox("undebayer");
        undebayerCheckBox.setFont(TalbeVik.mainFont);
        undebayerCheckBox.setForeground(new Color(102, 255, 255));
        // Index 0 is preselected, so TalbeVik.undebayerOptions must hold at least one entry or
        // setSelectedIndex throws IllegalArgumentException.
        undebayerCombo = new JComboBox(TalbeVik.undebayerOptions);
        undebayerCombo.setFont(TalbeVik.mainFont);
        undebayerCombo.setSelectedIndex(0);
        
        isoGainLabel = new JLabel("ISO/gain");
        isoGainLabel.setFont(TalbeVik.mainFont);
        isoGainLabel.setForeground(new Color(102, 255, 255));
        exposureLabel = new JLabel("exposure(s)");
        exposureLabel.setFont(TalbeVik.mainFont);
        exposureLabel.setForeground(new Color(102, 255, 255));
        instrumentLabel = new JLabel("instrument");
        instrumentLabel.setFont(TalbeVik.mainFont);
        instrumentLabel.setForeground(new Color(102, 255, 255));
        // A blank header field means that value is left unset, but at least one of the three must
        // be filled for manipulate header to confirm.
        isoGainField = new JTextField(12);
        isoGainField.setFont(TalbeVik.mainFont);
        exposureField = new JTextField(12);
        exposureField.setFont(TalbeVik.mainFont);
        instrumentField = new JTextField(12);
        instrumentField.setFont(TalbeVik.mainFont);
        
        multiplyLabel = new JLabel("multiply");
        multiplyLabel.setFont(TalbeVik.mainFont);
        multiplyLabel.setForeground(new Color(102, 255, 255));
        multiplyField = new JTextField(12);
        multiplyField.setFont(TalbeVik.mainFont);
        
        addLabel = new JLabel("add");
        addLabel.setFont(TalbeVik.mainFont);
        addLabel.setForeground(new Color(102, 255, 255));
        addField = new JTextField(12);
        addField.setFont(TalbeVik.mainFont);
        
        // Like the undebayer checkbox, this one is read only when its button is pressed and must
        // be ticked for that press to confirm.
        bitDepthCheckBox = new JCheckBox("adjust bit depth");
        bitDepthCheckBox.setFont(TalbeVik.mainFont);
        bitDepthCheckBox.setForeground(new Color(102, 255, 255));
        bitDepthCombo = new JComboBox(TalbeVik.bitDepthOptions);
        bitDepthCombo.setFont(TalbeVik.mainFont);
        // Index 1 preselects the second entry, so TalbeVik.bitDepthOptions needs at least two
        // items or setSelectedIndex throws.
        bitDepthCombo.setSelectedIndex(1);
 
        adjustBitDepthButton = new JButton("adjust bit depth");
        adjustBitDepthButton.setActionCommand("adjust bit depth");
        adjustBitDepthButton.addActionListener(this);
        adjustBitDepthButton.setFont(TalbeVik.mainFont);
        
        
           
 
        // Two-column grid: column 0 holds labels and checkboxes, column 1 holds their inputs, and
        // full-width rows span both columns.
        setLayout(new GridBagLayout());
        setBackground(Color.BLACK);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        add(instructionsArea, constraints);
        
        // Rows 1 to 11 pair a label or checkbox in column 0 with its input in column 1. weightx
        // 0.5 on both halves splits extra width evenly, and with fill BOTH each component fills
        // its cell, so the anchor settings have no visible effect.
        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.anchor = GridBagConstraints.EAST;
        constraints1.gridx = 0;
        constraints1.gridy = 1;
        constraints1.gridwidth = 1;
        constraints1.weightx = 0.5;
        constraints1.fill = GridBagConstraints.BOTH;
        add(leftLabel, constraints1);
        
        GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.anchor = GridBagConstraints.WEST;
        constraints2.gridx = 1;
        constraints2.gridy = 1;
        constraints2.gridwidth = 1;
        constraints2.weightx = 0.5;
        constraints2.fill = GridBagConstraints.BOTH;
        add(leftField, constraints2);
        
        GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.anchor = GridBagConstraints.EAST;
        constraints3.gridx = 0;
        constraints3.gridy = 2;
        constraints3.gridwidth = 1;
        constraints3.weightx = 0.5;
        constraints3.fill = GridBagConstraints.BOTH;
        add(rightLabel, constraints3);
        
        GridBagConstraints constraints4 = new GridBagConstraints();
        constraints4.anchor = GridBagConstraints.WEST;
        constraints4.gridx = 1;
        constraints4.gridy = 2;
        constraints4.gridwidth = 1;
        constraints4.weightx = 0.5;
        constraints4.fill = GridBagConstraints.BOTH;
        add(rightField, constraints4);
        
        GridBagConstraints constraints5 = new GridBagConstraints();
        constraints5.anchor = GridBagConstraints.EAST;
        constraints5.gridx = 0;
        constraints5.gridy = 3;
        constraints5.gridwidth = 1;
        constraints5.weightx = 0.5;
        constraints5.fill = GridBagConstraints.BOTH;
        add(topLabel, constraints5);
        
        GridBagConstraints constraints6 = new GridBagConstraints();
        constraints6.anchor = GridBagConstraints.WEST;
        constraints6.gridx = 1;
        constraints6.gridy = 3;
        constraints6.gridwidth = 1;
        constraints6.weightx = 0.5;
        constraints6.fill = GridBagConstraints.BOTH;
        add(topField, constraints6);
        
        GridBagConstraints constraints7 = new GridBagConstraints();
        constraints7.anchor = GridBagConstraints.EAST;
        constraints7.gridx = 0;
        constraints7.gridy = 4;
        constraints7.gridwidth = 1;
        constraints7.weightx = 0.5;
        constraints7.fill = GridBagConstraints.BOTH;
        add(bottomLabel, constraints7);
        
        GridBagConstraints constraints8 = new GridBagConstraints();
        constraints8.anchor = GridBagConstraints.WEST;
        constraints8.gridx = 1;
        constraints8.gridy = 4;
        constraints8.gridwidth = 1;
        constraints8.weightx = 0.5;
        constraints8.fill = GridBagConstraints.BOTH;
        add(bottomField, constraints8);
        
        GridBagConstraints constraints9 = new GridBagConstraints();
        constraints9.anchor = GridBagConstraints.EAST;
        constraints9.gridx = 0;
        constraints9.gridy = 5;
        constraints9.gridwidth = 1;
        constraints9.weightx = 0.5;
        constraints9.fill = GridBagConstraints.BOTH;
        add(undebayerCheckBox, constraints9);
        
        GridBagConstraints constraints10 = new GridBagConstraints();
        constraints10.anchor = GridBagConstraints.EAST;
        constraints10.gridx = 1;
        constraints10.gridy = 5;
        constraints10.gridwidth = 1;
        constraints10.weightx = 0.5;
        constraints10.fill = GridBagConstraints.BOTH;
        add(undebayerCombo, constraints10);
        
        GridBagConstraints constraints11 = new GridBagConstraints();
        constraints11.anchor = GridBagConstraints.EAST;
        constraints11.gridx = 0;
        constraints11.gridy = 6;
        constraints11.gridwidth = 1;
        constraints11.weightx = 0.5;
        constraints11.fill = GridBagConstraints.BOTH;
        add(isoGainLabel, constraints11);
        
        GridBagConstraints constraints12 = new GridBagConstraints();
        constraints12.anchor = GridBagConstraints.WEST;
        constraints12.gridx = 1;
        constraints12.gridy = 6;
        constraints12.gridwidth = 1;
        constraints12.weightx = 0.5;
        constraints12.fill = GridBagConstraints.BOTH;
        add(isoGainField, constraints12);
        
        GridBagConstraints constraints13 = new GridBagConstraints();
        constraints13.anchor = GridBagConstraints.EAST;
        constraints13.gridx = 0;
        constraints13.gridy = 7;
        constraints13.gridwidth = 1;
        constraints13.weightx = 0.5;
        constraints13.fill = GridBagConstraints.BOTH;
        add(exposureLabel, constraints13);
        
        GridBagConstraints constraints14 = new GridBagConstraints();
        constraints14.anchor = GridBagConstraints.WEST;
        constraints14.gridx = 1;
        constraints14.gridy = 7;
        constraints14.gridwidth = 1;
        constraints14.weightx = 0.5;
        constraints14.fill = GridBagConstraints.BOTH;
        add(exposureField, constraints14);
        
        GridBagConstraints constraints15 = new GridBagConstraints();
        constraints15.anchor = GridBagConstraints.EAST;
        constraints15.gridx = 0;
        constraints15.gridy = 8;
        constraints15.gridwidth = 1;
        constraints15.weightx = 0.5;
        constraints15.fill = GridBagConstraints.BOTH;
        add(instrumentLabel, constraints15);
        
        GridBagConstraints constraints16 = new GridBagConstraints();
        constraints16.anchor = GridBagConstraints.WEST;
        constraints16.gridx = 1;
        constraints16.gridy = 8;
        constraints16.gridwidth = 1;
        constraints16.weightx = 0.5;
        constraints16.fill = GridBagConstraints.BOTH;
        add(instrumentField, constraints16);
        
        GridBagConstraints constraints17 = new GridBagConstraints();
        constraints17.anchor = GridBagConstraints.WEST;
        constraints17.gridx = 0;
        constraints17.gridy = 9;
        constraints17.gridwidth = 1;
        constraints17.weightx = 0.5;
        constraints17.fill = GridBagConstraints.BOTH;
        add(multiplyLabel, constraints17);
      
        
        GridBagConstraints constraints18 = new GridBagConstraints();
        constraints18.anchor = GridBagConstraints.WEST;
        constraints18.gridx = 1;
        constraints18.gridy = 9;
        constraints18.gridwidth = 1;
        constraints18.weightx = 0.5;
        constraints18.fill = GridBagConstraints.BOTH;
        add(multiplyField, constraints18);
        
        GridBagConstraints constraints19 = new GridBagConstraints();
        constraints19.anchor = GridBagConstraints.WEST;
        constraints19.gridx = 0;
        constraints19.gridy = 10;
        constraints19.gridwidth = 1;
        constraints19.weightx = 0.5;
        constraints19.fill = GridBagConstraints.BOTH;
        add(addLabel, constraints19);
    
        GridBagConstraints constraints20 = new GridBagConstraints();
        constraints20.anchor = GridBagConstraints.WEST;
        constraints20.gridx = 1;
        constraints20.gridy = 10;
        constraints20.gridwidth = 1;
        constraints20.weightx = 0.5;
        constraints20.fill = GridBagConstraints.BOTH;
        add(addField, constraints20);
        
        GridBagConstraints constraints21 = new GridBagConstraints();
        constraints21.anchor = GridBagConstraints.WEST;
        constraints21.gridx = 0;
        constraints21.gridy = 11;
        constraints21.gridwidth = 1;
        constraints21.weightx = 0.5;
        constraints21.fill = GridBagConstraints.BOTH;
        add(bitDepthCheckBox, constraints21);
     
        GridBagConstraints constraints22 = new GridBagConstraints();
        constraints22.anchor = GridBagConstraints.WEST;
        constraints22.gridx = 1;
        constraints22.gridy = 11;
        constraints22.gridwidth = 1;
        constraints22.weightx = 0.5;
        constraints22.fill = GridBagConstraints.BOTH;
        add(bitDepthCombo, constraints22);
        
        // Rows 12 to 19 hold one full-width button each, in the order cancel, multiply, add,
        // header, undebayer, offsets, crop and bit depth.
        GridBagConstraints constraints23 = new GridBagConstraints();
        constraints23.gridx = 0;
        constraints23.gridy = 12;
        constraints23.gridwidth = 2;
        constraints23.fill = GridBagConstraints.BOTH;
        add(cancelButton, constraints23);
        
        GridBagConstraints constraints24 = new GridBagConstraints();
        constraints24.gridx = 0;
        constraints24.gridy = 13;
        constraints24.gridwidth = 2;
        constraints24.fill = GridBagConstraints.BOTH;
        add(multiplyDataButton, constraints24);
        
        GridBagConstraints constraints25 = new GridBagConstraints();
        constraints25.gridx = 0;
        constraints25.gridy = 14;
        constraints25.gridwidth = 2;
        constraints25.fill = GridBagConstraints.BOTH;
        add(addDataButton, constraints25);
        
        GridBagConstraints constraints26 = new GridBagConstraints();
        constraints26.gridx = 0;
        constraints26.gridy = 15;
        constraints26.gridwidth = 2;
        constraints26.fill = GridBagConstraints.BOTH;
        add(manipulateHeaderButton, constraints26);
        
        GridBagConstraints constraints27 = new GridBagConstraints();
        constraints27.gridx = 0;
        constraints27.gridy = 16;
        constraints27.gridwidth = 2;
        constraints27.fill = GridBagConstraints.BOTH;
        add(undebayerButton, constraints27);
        
        GridBagConstraints constraints28 = new GridBagConstraints();
        constraints28.gridx = 0;
        constraints28.gridy = 17;
        constraints28.gridwidth = 2;
        constraints28.fill = GridBagConstraints.BOTH;
        add(offsetsOkButton, constraints28);
        
        GridBagConstraints constraints29 = new GridBagConstraints();
        constraints29.gridx = 0;
        constraints29.gridy = 18;
        constraints29.gridwidth = 2;
        constraints29.fill = GridBagConstraints.BOTH;
        add(cropOkButton, constraints29);
        
        GridBagConstraints constraints30 = new GridBagConstraints();
        constraints30.gridx = 0;
        constraints30.gridy = 19;
        constraints30.gridwidth = 2;
        constraints30.fill = GridBagConstraints.BOTH;
        add(adjustBitDepthButton, constraints30);
        
        // Reset before the wait so the loop below starts blocked.
        done = false;
        confirmed = false;
        
        // The loop ends only when actionPerformed, which Swing runs on the event dispatch thread,
        // sets done. So this constructor must not itself run on that thread, or no button event is
        // ever handled and the loop never exits.
        SwingUtilities.invokeLater(new RestoreViewTask(this, owner));
        // block until one of the buttons finishes the dialog
        while (!done) { 
            try { 
                Thread.sleep(100); 
            } catch(InterruptedException e) { 
                confirmed = false;
                done= true;
            }
        }
               
        // Queued only after a result or cancel has been recorded, just before the constructor
        // returns.
        SwingUtilities.invokeLater(new ShowViewTask(this, owner));
        
        
        // Widget fields and scratch texts are dropped here, while confirmed, resultMode, offsets,
        // undebayerMode, headerValues, multiplier, addend and bitDepthMode are left intact for the
        // getters.
        instructionsArea = null;
        
        cropOkButton = null;
        
        cancelButton = null;
        
        leftLabel = null;
        rightLabel = null;
        topLabel = null;
        bottomLabel = null;
        leftField = null;
        rightField = null;
        topField = null;
        bottomField = null;
        leftText = null;
        rightText = null;
        topText = null;
        bottomText = null;
        
        undebayerCombo = null;
        undebayerCheckBox = null;
        manipulateHeaderButton = null;
         
        isoGainLabel = null;
        exposureLabel = null;
        instrumentLabel = null;
        isoGainField = null;
        exposureField = null;
        instrumentField = null;
        isoGainText = null;
        exposureText = null;
        instrumentText = null;
        
        multiplyLabel = null;
        multiplyField = null;
        multiplyDataButton = null;
  
        addLabel = null;
        addField = null;
        addDataButton = null;
       
        bitDepthCheckBox = null;
        bitDepthCombo = null;
        
    }
    
    /**
     * Read after the constructor has returned; false after cancel, after interruption, and when no
     * press has confirmed.
     */
    final boolean isConfirmed() {
        return confirmed;
    }
    
    final String getResultMode() {
        return resultMode;
    }
    
    /**
     * Returns the stored array itself, not a copy, so changes made by the caller alter this
     * panel's result.
     */
    final int [] getOffsets() {
        return offsets;
    }
    
    final String getUndebayerMode() {
        return undebayerMode;
    }
    
    /**
     * Returns the stored array itself; any of its three entries may be null for a field left
     * blank.
     */
    final Object [] getHeaderValues() {
        return headerValues;
    }
    
    final double getMultiplier() {
        return multiplier;
    }
    
    final double getAddend() {
        return addend;
    }
   
    final String getBitDepthMode() {
        return bitDepthMode;
    }

   
    
    
    /**
     * Resets the object results to null so a later read does not pick up a stale choice;
     * multiplier, addend and confirmed are not touched.
     */
    final void clearResults() {
        resultMode = null;
        offsets = null;
        undebayerMode = null;
        headerValues = null;
  
        bitDepthMode = null;
    }
    
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Crop Ok confirms only when the current crop in AppState spans at least 16 in both x and
        // y. For example, cropMinX 10 and cropMaxX 25 give 15, which is under 16, so the block is
        // skipped and, with no else branch, done and confirmed stay as they were.
        if ("crop Ok".equals(actionEvent.getActionCommand()) && (((AppState.cropMaxX - AppState.cropMinX < 16) | (AppState.cropMaxY - AppState.cropMinY < 16)) == false)) {
            confirmed=true; 
            resultMode = "cropModeString";                
            done = true;
        }
            
        // Whitespace is removed everywhere, not only at the ends, so "1 2" becomes 12; an empty
        // field means 0.
        if ("offsets Ok".equals(actionEvent.getActionCommand())) {

            leftText = leftField.getText().replaceAll("\\s","");
            
            if (leftText.equals("")) { 
                leftText = "0";
            }
            rightText = rightField.getText().replaceAll("\\s","");
            if (rightText.equals("")) { 
                rightText = "0";
            }
            topText = topField.getText().replaceAll("\\s","");
            if (topText.equals("")) { 
                topText = "0";
            }
            bottomText = bottomField.getText().replaceAll("\\s","");
            if (bottomText.equals("")) { 
                bottomText = "0";
            }
           
            // The array is allocated before parsing, so a value that fails to parse leaves offsets
            // as a new, partly filled array. For example, left "5" and right "x" leave {5,0,0,0}.
            // A value beyond int range, such as 3000000000, also throws NumberFormatException.
            try { 
               offsets = new int [4];
               offsets[0] = Integer.parseInt(leftText);
               offsets[1] =  Integer.parseInt(rightText);
               offsets[2] =  Integer.parseInt(topText);
               offsets[3] =  Integer.parseInt(bottomText);
               confirmed = true;
                resultMode = "offsetModeString";
                done = true;
            } catch (NumberFormatException e) {
                // done stays false so the user can correct the fields and press again.
                confirmed = false;
                done = false;
           }
        } 
        
        // Confirms only when the checkbox is ticked and the caller allowed debayering; otherwise
        // the press does nothing but clear the flags.
        if ("undebayer".equals(actionEvent.getActionCommand())) { 
            if (undebayerCheckBox.isSelected() && debayerAllowed) {
                // getItemAt at the selected index returns the selected entry, and the cast
                // requires undebayerOptions to hold Strings or a ClassCastException is thrown.
                undebayerMode = (String)undebayerCombo.getItemAt(undebayerCombo.getSelectedIndex());
                confirmed = true;
                resultMode = "undebayerModeString";
                done = true;
            } else { 
                confirmed = false;
                done = false;
            }
        }
      
        // Commas become dots so a decimal comma parses: "1,5" gives 1.5, and "1 600" gives 1600
        // once whitespace is removed. The instrument text is taken verbatim, so only an exactly
        // empty field counts as blank, and a field of spaces is stored as an instrument made of
        // spaces.
        if ("manipulate header".equals(actionEvent.getActionCommand())) {
            isoGainText = isoGainField.getText().replaceAll("\\s","").replaceAll(",",".");
            if (isoGainText.equals("")) { 
                isoGainText = null;
            }
            exposureText = exposureField.getText().replaceAll("\\s","").replaceAll(",",".");
            if (exposureText.equals("")) {
                exposureText = null;
            }
            instrumentText = instrumentField.getText();
            if (instrumentText.equals("")) {
                instrumentText = null;
            }
          
                
            // With all three fields blank, nothing is confirmed and the panel stays open.
            if (isoGainText == null && exposureText == null && instrumentText == null) { 
                confirmed = false;
                done = false;
            } else {
                try { 
                    // A fresh three-slot array replaces any earlier one before parsing, so a parse
                    // failure leaves only the slots filled before it. For example, a valid ISO
                    // with exposure "abc" leaves [iso, null, null].
                    headerValues = new Object[3];
                    if (isoGainText != null) {
                        headerValues[0] = Double.parseDouble(isoGainText);
                    }
                    if (exposureText != null) {
                        headerValues[1] = Double.parseDouble(exposureText);
                    }
                    if (instrumentText != null) {
                        headerValues[2] = instrumentText;
                    }
                    confirmed = true;
                    resultMode = "manipulateHeaderModeString";
                    done = true;
                } catch (NumberFormatException e) {
                    confirmed = false;
                    done = false;
                }
            }
             
        }
            
        // Uses the same cleanup as the header numbers, so "0,5" gives 0.5. Double.parseDouble also
        // accepts forms such as "1e3" and "NaN", while "1,000.5" turns into "1.000.5", which fails
        // and keeps the panel open.
        if ("multiply data".equals(actionEvent.getActionCommand())) {
            String multiplyText = multiplyField.getText().replaceAll("\\s","").replaceAll(",",".");
            if (multiplyText.equals("")) { 
                multiplyText = null;
            }
            if (multiplyText != null) { 
                try { 
                    multiplier = Double.parseDouble(multiplyText);
                    confirmed = true;
                    resultMode = "multiplyDataModeString";
                    done = true;
                } catch (NumberFormatException e) {
                    confirmed = false;
                    done = false;
                }
             
            } else { 
                confirmed = false;
                done = false;
            }
                
        }
        
        // Mirrors multiply data but stores into addend; a blank or unparsable field keeps the
        // panel open and leaves addend at its previous value, because the assignment never runs
        // when parsing throws.
        if ("add data".equals(actionEvent.getActionCommand())) {
            String addText = addField.getText().replaceAll("\\s","").replaceAll(",",".");
            if (addText.equals("")) { 
                addText = null;
            }
            if (addText != null) { 
                try { 
                    addend = Double.parseDouble(addText);
                    confirmed = true;
                    resultMode = "addDataModeString";
                    done = true;
                } catch (NumberFormatException e) {
                    confirmed = false;
                    done = false;
                }
             
            } else { 
                confirmed = false;
                done = false;
            }
                
        }
     
        if ("adjust bit depth".equals(actionEvent.getActionCommand())) { 
            if (bitDepthCheckBox.isSelected()) {
                // As with undebayer, the cast requires bitDepthOptions to hold Strings.
                bitDepthMode = (String) bitDepthCombo.getItemAt(bitDepthCombo.getSelectedIndex());
                confirmed = true;
                resultMode = "adjustBitDepthMode";
                done = true;
            } else { 
                confirmed = false;
                done = false;
            }
        }
        
        
        // The only branch that ends the wait without confirming; values stored by earlier failed
        // attempts, such as a partly filled offsets array, are left in place.
        if ("cancel".equals(actionEvent.getActionCommand())) {
            confirmed = false;
            done = true;
        }
        
    }
    
    /**
     * Swaps this panel into the tool area: it becomes the options scroll pane's view, the scroll
     * pane replaces defaultToolPanel in toolContainer, and the right-hand panel is taken out of
     * the main split pane.
     */
    final void showPanel() {        
        this.setOpaque(true);     
        
        
        TalbeVik.optionsScrollPane.setViewportView(this);
        TalbeVik.optionsScrollPane.setVisible(true);
        TalbeVik.toolContainer.remove(TalbeVik.defaultToolPanel);
        TalbeVik.toolContainer.add(TalbeVik.optionsScrollPane);
        TalbeVik.toolContainer.updateUI();
              
     
        TalbeVik.defaultToolPanel.setVisible(false);
      
        // Saved before the removal because hidePanel restores the divider from this value; calling
        // hidePanel without a prior showPanel would apply whatever pendingCount already held.
        owner.pendingCount = TalbeVik.mainSplitPane.getDividerLocation();
        TalbeVik.mainSplitPane.remove(TalbeVik.rightPanel);
        
        // Flags the viewer for a redraw, then refreshes the GL viewer only when OpenGL is
        // available and both viewer flags are set, and the image panel otherwise.
        AppState.viewerRefreshNeeded = true;
        if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
            AppState.glViewer.refresh();
        } else {
            AppState.imagePanel.refresh();
        }   
        
    }

    /**
     * Undoes showPanel: the default tool panel returns to toolContainer in place of the scroll
     * pane, and this panel leaves the scroll pane.
     */
    final void hidePanel() {
        TalbeVik.defaultToolPanel.setVisible(true);
        
        TalbeVik.toolContainer.remove(TalbeVik.optionsScrollPane);
        TalbeVik.toolContainer.add(TalbeVik.defaultToolPanel);
        TalbeVik.toolContainer.updateUI();
    
        TalbeVik.optionsScrollPane.setVisible(false);
        TalbeVik.optionsScrollPane.remove(this);
        
        // Puts the right panel back into the slot showPanel emptied, then reapplies the divider
        // location saved there, so the split looks as it did before the panel was shown.
        TalbeVik.mainSplitPane.setRightComponent(TalbeVik.rightPanel);
        TalbeVik.mainSplitPane.setDividerLocation(owner.pendingCount); 
        // Same refresh rule as in showPanel, so the visible viewer redraws with the restored
        // layout.
        AppState.viewerRefreshNeeded = true;
        if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
            AppState.glViewer.refresh();
        } else {
            AppState.imagePanel.refresh();
        }    
            
    }
}
