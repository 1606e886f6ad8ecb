/*
 * Lets the user pick one channel from a list and remove it, using a dark window with a combo box,
 * a cancel button and an ok button. buildDialog lays out the components and starts a
 * ChannelRemoveWorker. That worker opens the window through showFrame and polls the finished flag
 * until a button press sets it. The ok handler removes the chosen entry from the list that was
 * passed in and records its index. The outcome is exposed through isConfirmed, getRemovedIndex and
 * getChannels.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChannelRemovePanel extends JPanel implements ActionListener{
    JFrame frame;
    private JButton okButton;
    private JButton cancelButton;
    private JLabel topSpacer;
    private JLabel promptSpacer;
    private JLabel comboSpacer;
    private JLabel cancelSpacer;
    private JLabel bottomSpacer;
    private JLabel promptLabel;
    private JComboBox channelCombo;
    /**
     * Written on the event thread by the button handler and polled from the worker's background
     * thread, hence volatile; the worker resets it to false before the window is shown.
     */
    protected volatile boolean finished;
    private volatile boolean confirmed;
    private ArrayList channels;
    /**
     * Index that the removed entry had in the list; if no name matches, it keeps its earlier
     * value, 0 for a fresh panel.
     */
    private int removedIndex;
    /**
     * Each list element must be an Object[] whose index 1 holds the channel name as a String, or
     * the casts throw. The list is kept by reference, so the removal in actionPerformed changes
     * the caller's list. An empty list returns before any component or worker is created, so no
     * window appears.
     */
    protected void buildDialog(ArrayList ch) {
        
        channels=ch;
        if (channels.size()==0)return;
        topSpacer=new JLabel("     "); // space out from top
        topSpacer.setFont(TalbeVik.defaultFont);
        topSpacer.setForeground(new Color(102,255,255));
              
        promptLabel=new JLabel("   please choose the channel that you wish to remove   ");
        promptLabel.setFont(TalbeVik.defaultFont);
        promptLabel.setForeground(new Color(102,255,255));
        
        promptSpacer=new JLabel("     "); // spacer
        promptSpacer.setFont(TalbeVik.defaultFont);
        promptSpacer.setForeground(new Color(102,255,255));
        
        String [] channelLabels=new String[channels.size()]; // 1 - channel names
        for (int i=0;i<channels.size();i++) { 
            channelLabels[i]=(String)(((Object[])channels.get(i))[1]); // 1 - channel names
        }      
        // Combo items follow list order, and index 0 is preselected, so a selection always exists
        // when ok is pressed.
        channelCombo=new JComboBox(channelLabels);
        channelCombo.setFont(TalbeVik.defaultFont);
        channelCombo.setSelectedIndex(0);        
        
        comboSpacer=new JLabel("     "); // spacer
        comboSpacer.setFont(TalbeVik.defaultFont);
        comboSpacer.setForeground(new Color(102,255,255)); 
                   
        // add buttons
        okButton=new JButton("ok"); 
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        okButton.setFont(TalbeVik.defaultFont);

        cancelSpacer=new JLabel("     "); // spacer
        cancelSpacer.setFont(TalbeVik.defaultFont);
        cancelSpacer.setForeground(new Color(102,255,255));         
        
        cancelButton=new JButton("cancel"); 
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(TalbeVik.defaultFont);

        bottomSpacer=new JLabel("     "); // spacer
        bottomSpacer.setFont(TalbeVik.defaultFont);
        bottomSpacer.setForeground(new Color(102,255,255));           
        
        // Single-column grid: rows 0 to 8 alternate spacers with content, which puts cancel at row
        // 5 above ok at row 7.
        this.setLayout(new GridBagLayout());
        this.setBackground(Color.DARK_GRAY);
        GridBagConstraints topSpacerConstraints=new GridBagConstraints();
        topSpacerConstraints.gridx=0;topSpacerConstraints.gridy=0;topSpacerConstraints.gridwidth=1;        
        this.add(topSpacer,topSpacerConstraints);
        
        GridBagConstraints promptLabelConstraints=new GridBagConstraints();
        promptLabelConstraints.gridx=0;promptLabelConstraints.gridy=1;promptLabelConstraints.gridwidth=1;        
        this.add(promptLabel,promptLabelConstraints);
        
        GridBagConstraints promptSpacerConstraints=new GridBagConstraints();
        promptSpacerConstraints.gridx=0;promptSpacerConstraints.gridy=2;promptSpacerConstraints.gridwidth=1;        
        this.add(promptSpacer,promptSpacerConstraints);
        
        GridBagConstraints comboConstraints=new GridBagConstraints();
        comboConstraints.gridx=0;comboConstraints.gridy=3;comboConstraints.gridwidth=1;        
        this.add(channelCombo,comboConstraints);
        
        GridBagConstraints comboSpacerConstraints=new GridBagConstraints();
        comboSpacerConstraints.gridx=0;comboSpacerConstraints.gridy=4;comboSpacerConstraints.gridwidth=1;        
        this.add(comboSpacer,comboSpacerConstraints);
        
        GridBagConstraints cancelButtonConstraints=new GridBagConstraints();
        cancelButtonConstraints.gridx=0;cancelButtonConstraints.gridy=5;cancelButtonConstraints.gridwidth=1;        
        this.add(cancelButton,cancelButtonConstraints);
        
        GridBagConstraints cancelSpacerConstraints=new GridBagConstraints();
        cancelSpacerConstraints.gridx=0;cancelSpacerConstraints.gridy=6;cancelSpacerConstraints.gridwidth=1;        
        this.add(cancelSpacer,cancelSpacerConstraints);
        
        GridBagConstraints okConstraints=new GridBagConstraints();
        okConstraints.gridx=0;okConstraints.gridy=7;okConstraints.gridwidth=1;        
        this.add(okButton,okConstraints);
        
        GridBagConstraints bottomSpacerConstraints=new GridBagConstraints();
        bottomSpacerConstraints.gridx=0;bottomSpacerConstraints.gridy=8;bottomSpacerConstraints.gridwidth=1;        
        this.add(bottomSpacer,bottomSpacerConstraints);

            // The worker is started last, after every component exists, because it shows this
            // panel in a frame and waits for a button press.
            ChannelRemoveWorker worker=new ChannelRemoveWorker(this);
            worker.execute();                  
    }
    /**
     * Called on the event thread by ShowDialogTask. The close box does nothing, so the window ends
     * only through ok or cancel, the only paths that set finished.
     */
    final void showFrame() {
        frame=new JFrame("remove data");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        JComponent newContentPane = this;
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);
        frame.pack();
        frame.setLocationRelativeTo(TalbeVik.mainFrame);
        frame.setVisible(true);             
    }
    protected ArrayList getChannels() {
        return this.channels;
    }
    protected int getRemovedIndex() {
        return this.removedIndex;
    }
    protected boolean isConfirmed() {
        return this.confirmed;
    }
    /**
     * Drops the references to the child components and the list; the frame itself is disposed and
     * cleared by DisposeDialogTask.
     */
    protected void releaseComponents() {
        okButton=null; // ok
        cancelButton=null; // cancel
        topSpacer=null;
        promptSpacer=null;
        comboSpacer=null;
        cancelSpacer=null;
        bottomSpacer=null;
        promptLabel=null;
        channelCombo=null;
        channels=null;  
    }    
    @Override
    public void actionPerformed(ActionEvent evt) { // either [ok] or [cancel]
        // The selected label is matched back to the list by name, so with duplicate names the
        // first entry carrying that name is removed, and its index is recorded.
        if ("ok".equals(evt.getActionCommand())) { // remove channel data        
            String channelSelected=(String)(channelCombo.getItemAt(channelCombo.getSelectedIndex()));
                for (int k=0;k<channels.size();k++) {
                      if (((String)(((Object[])channels.get(k))[1])).equals(channelSelected)) { // 1 - channel names
                          channels.remove(k);
                          removedIndex=k;
                          break;
                      }
                }                   
            // Setting finished lets the worker stop polling, dispose the window and call release
            // on the removal pool.
            finished=true;
            confirmed=true;            
        }
        // Cancel leaves the list and removedIndex unchanged.
        if ("cancel".equals(evt.getActionCommand())) { // cancel removal
            finished=true;
            confirmed=false;            
        }        
    }    
}
