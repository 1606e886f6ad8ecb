/*
 * Asks the user to pick one of three ICC profile names in a small always-on-top window and blocks
 * the constructing thread until they answer. The constructor lays out the panel and queues
 * ShowDialogTask2 so the frame is built on the event dispatch thread. It then polls the volatile
 * finished flag, which actionPerformed sets from the Ok or cancel button, and finally queues
 * DisposeDialogTask2 to close the frame. Both tasks go through invokeLater in that order, so the
 * frame exists before it is disposed. After construction, isConfirmed and getSelectedProfile
 * report the answer.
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
import javax.swing.SwingUtilities;

public class IccProfileAsker extends JPanel implements ActionListener {

	/**
	 * Package-visible so the show and dispose tasks can set and clear it; those tasks touch it
	 * only on the event dispatch thread.
	 */
	JFrame dialogFrame;
	private JTextArea messageArea;
	private JComboBox profileCombo;
	private JLabel headerLabel;
	private JLabel firstSpacerLabel;
	private JLabel secondSpacerLabel;
	private JLabel thirdSpacerLabel;
	private JLabel fourthSpacerLabel;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Written by actionPerformed on the EDT and polled from another thread. finished is volatile
	 * and written last, so the polling thread also sees confirmed and selectedProfile.
	 */
	private volatile boolean finished;
	private boolean confirmed;
	private String selectedProfile;
	
	/**
	 * Must not be called on the event dispatch thread. The wait loop would hold that thread, so
	 * the queued show task and the button clicks could never run and finished would stay false.
	 */
	protected IccProfileAsker() {
		
		headerLabel = new JLabel("     ");
		headerLabel.setFont(TalbeVik.consoleFont);
		headerLabel.setForeground(new Color(102, 255, 255));

		messageArea = new JTextArea();
		messageArea.setMargin(new Insets(5, 5, 5, 5));
		messageArea.setEditable(false);
		messageArea.setFont(TalbeVik.consoleFont);
		messageArea.setBackground(Color.DARK_GRAY);
		messageArea.setForeground(new Color(102, 255, 255));
		messageArea.append("    "+System.lineSeparator());
		messageArea.append("   Please select an ICC-profile:   "+System.lineSeparator());
		messageArea.append("   "+System.lineSeparator());
		
		firstSpacerLabel = new JLabel("     ");
		firstSpacerLabel.setFont(TalbeVik.consoleFont);
		firstSpacerLabel.setForeground(new Color(102, 255, 255));
		
		// These three entries are the only values getSelectedProfile can return after Ok; index 0
		// is preselected, so pressing Ok at once yields "sRGB v2.1".
		profileCombo = new JComboBox(new String[]{"sRGB v2.1", "sRGB v4.0", "Adobe RGB 1998"});
		profileCombo.setFont(TalbeVik.consoleFont);
		profileCombo.setSelectedIndex(0);
		
		secondSpacerLabel = new JLabel("     ");
		secondSpacerLabel.setFont(TalbeVik.consoleFont);
		secondSpacerLabel.setForeground(new Color(102, 255, 255));
		
		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.consoleFont);
		
		thirdSpacerLabel = new JLabel("     ");
		thirdSpacerLabel.setFont(TalbeVik.consoleFont);
		thirdSpacerLabel.setForeground(new Color(102, 255, 255));
		
		okButton = new JButton("Ok");
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(TalbeVik.consoleFont);
		
		fourthSpacerLabel = new JLabel("     ");
		fourthSpacerLabel.setFont(TalbeVik.consoleFont);
		fourthSpacerLabel.setForeground(new Color(102, 255, 255));
		
		// A single column: gridy 0 to 8 stacks the header, message, spacer, combo box, spacer,
		// cancel button, spacer, Ok button and final spacer from top to bottom, each filling its
		// cell.
		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(headerLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(messageArea, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(firstSpacerLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(profileCombo, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(secondSpacerLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(cancelButton, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(thirdSpacerLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(okButton, gridBagConstraints);
		gridBagConstraints = null;
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		add(fourthSpacerLabel, gridBagConstraints);
		gridBagConstraints = null;
		
		// Reset before the show task is queued, so only a button press made after this point ends
		// the wait below.
		finished = false;
		
		ShowDialogTask2 showDialogTask = new ShowDialogTask2(this);
		SwingUtilities.invokeLater(showDialogTask);
		showDialogTask = null;
		
		/* block until the user has confirmed or cancelled */
		while(! finished){
			// Checks every 100 ms; an interrupt only shortens one pause and does not end the wait.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
			}
		}
		
		// Disposal goes back to the event dispatch thread, where the frame was created; the
		// constructor returns without waiting for it.
		DisposeDialogTask2 disposeDialogTask = new DisposeDialogTask2(this);
		SwingUtilities.invokeLater(disposeDialogTask);
		disposeDialogTask = null;
	}
	
	/**
	 * Meaningful only once the constructor has returned; false after cancel, with the selected
	 * profile then left null.
	 */
	protected boolean isConfirmed(){
		return confirmed;
	}
	
	protected String getSelectedProfile(){
		return selectedProfile;
	}
	
	/**
	 * Clears only the component references; the window itself is disposed and its reference
	 * cleared by DisposeDialogTask2.
	 */
	protected void releaseComponents(){
		messageArea = null;
		profileCombo = null;
		headerLabel = null;
		firstSpacerLabel = null;
		secondSpacerLabel = null;
		thirdSpacerLabel = null;
		fourthSpacerLabel = null;
		okButton = null;
		cancelButton = null;
	}
	
	/**
	 * Runs on the event dispatch thread for both buttons, which are told apart by their action
	 * commands; any other command leaves the state unchanged.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("cancel".equals(e.getActionCommand())) {
			talbeVik.ConsolePanel.writeLine("ICC PROFILE ASKER: cancelled...");
            confirmed = false;
            finished = true;
		}
		if ("Ok".equals(e.getActionCommand())){
			selectedProfile = (String) profileCombo.getItemAt(profileCombo.getSelectedIndex());
			talbeVik.ConsolePanel.writeLine("ICC PROFILE ASKER: confirmed "+selectedProfile);
			confirmed = true;
			finished = true;
		}
	}
	
	/**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event dispatch thread.
     */
    final void showFrame() {
        dialogFrame = new JFrame("provide ICC profile");
        // The window's close button is ignored, so the user has to answer with Ok or cancel;
        // closing the window would otherwise leave finished false and the constructor waiting.
        dialogFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        /* use customized application icon */
        dialogFrame.setIconImage(((javax.swing.ImageIcon) TalbeVik.appIcon).getImage());

        /* Create and set up the content pane. */
        JComponent newContentPane = this;
        newContentPane.setOpaque(true); //content panes must be opaque
        dialogFrame.setContentPane(newContentPane);

        /* Display the window. */
        dialogFrame.pack();
        dialogFrame.setLocationRelativeTo(TalbeVik.mainFrame);
        dialogFrame.setVisible(true);
        dialogFrame.toFront();
        // Kept above other windows so the prompt stays in view while the calling thread is blocked
        // on it.
        dialogFrame.setAlwaysOnTop(true);
        dialogFrame.requestFocus();
        dialogFrame.repaint();
    }
    
}
