/*
 * Shows a small always-on-top window that asks for a file name, and makes the constructing thread
 * wait until the user clicks Ok or cancel. The constructor builds a single-column layout and hands
 * showFrame to the event thread through ShowFrameTask. It then polls the volatile responded flag
 * every 100 ms, and actionPerformed sets that flag from the event thread after storing the result.
 * When the wait ends, DisposeFrameTask2 closes the window asynchronously. The caller then reads
 * isConfirmed and getFileName, and must do so before clear, because clear nulls the file name.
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
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FileNameAskerPanel extends JPanel implements ActionListener {
	
	  /**
	   * Created in showFrame on the event thread and set back to null by DisposeFrameTask2, so it
	   * is null before the window is shown and after it is disposed.
	   */
	  JFrame frame;
	  private JTextArea messageArea;
	  private JTextField fileNameField;
	  private JLabel topSpacer;
	  private JLabel secondSpacer;
	  private JLabel thirdSpacer;
	  private JLabel fourthSpacer;
	  private JLabel fifthSpacer;
	 
	  private JButton okButton;
	  private JButton cancelButton;
	  /**
	   * Set on the event thread and polled by the constructing thread; volatile so the update is seen.
	   */
	  private volatile boolean responded;
	  /**
	   * Written on the event thread before responded is set, so the volatile write to responded
	   * publishes it to the waiting thread.
	   */
	  private boolean confirmed;
	  /**
	   * Holds the caller's suggested name until Ok is clicked, then the edited text; a cancel
	   * leaves the suggestion unchanged.
	   */
	  private String fileName;

	/**
	 * Blocks until a button is clicked, so it has to run on a thread other than the event thread
	 * that delivers the click; the passed name pre-fills the text field.
	 */
	protected FileNameAskerPanel(String fileName) {
		super();
		
		this.fileName = fileName;
		
		// add components to the panel
		setLayout(new GridBagLayout());
		setBackground(Color.DARK_GRAY);

		topSpacer = new JLabel("     ");
		topSpacer.setFont(TalbeVik.font);
		topSpacer.setForeground(new Color(102, 255, 255));
		

		messageArea = new JTextArea();
		messageArea.setMargin(new Insets(5, 5, 5, 5));
		messageArea.setEditable(false);
		messageArea.setFont(TalbeVik.font);
		messageArea.setBackground(Color.DARK_GRAY);
		messageArea.setForeground(new Color(102, 255, 255));
		messageArea.append("    " + System.lineSeparator());
		messageArea.append("   Please provide the file name" + System.lineSeparator());
		messageArea.append("   " + System.lineSeparator());
		
		secondSpacer = new JLabel("     ");
		secondSpacer.setFont(TalbeVik.font);
		secondSpacer.setForeground(new Color(102, 255, 255));
		
		fileNameField = new JTextField(this.fileName);
		fileNameField.setFont(TalbeVik.font);
		fileNameField.setForeground(new Color(204, 255, 255));
		fileNameField.setBackground(Color.DARK_GRAY);
		
		thirdSpacer = new JLabel("     ");
		thirdSpacer.setFont(TalbeVik.font);
		thirdSpacer.setForeground(new Color(102, 255, 255));
		

		cancelButton = new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.font);
		
		fourthSpacer = new JLabel("     ");
		fourthSpacer.setFont(TalbeVik.font);
		fourthSpacer.setForeground(new Color(102, 255, 255));
		
		okButton = new JButton("Ok");
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(TalbeVik.font);
		
		fifthSpacer = new JLabel("     ");
		fifthSpacer.setFont(TalbeVik.font);
		fifthSpacer.setForeground(new Color(102, 255, 255));
		
		// Every component goes into column 0 with its own gridy, stacking nine rows from the top
		// spacer (0) to the last spacer (8); the five-blank spacer labels pad between the message,
		// the field and the two buttons.
		GridBagConstraints textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 0;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(topSpacer, textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 1;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(messageArea, textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 2;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(secondSpacer, textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 3;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(fileNameField , textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 4;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(thirdSpacer, textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 5;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(cancelButton, textc);
		textc = null;	

		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 6;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(fourthSpacer, textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 7;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(okButton , textc);
		textc = null;
		
		textc = new GridBagConstraints();
		textc.gridx = 0;
		textc.gridy = 8;
		textc.gridwidth = 1;
		textc.anchor = GridBagConstraints.CENTER;
		textc.fill = GridBagConstraints.BOTH;
		this.add(fifthSpacer, textc);
		textc = null;
		
		responded = false;
		SwingUtilities.invokeLater(new ShowFrameTask(this));
		
		// block until the user clicked one of the buttons
		while (!responded) {
			// An interrupt is swallowed and the loop keeps polling, so only a button click ends
			// the wait; closing the window does nothing because of DO_NOTHING_ON_CLOSE.
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {}
		}
		// Disposal is queued, not awaited, so the constructor can return while the window is still
		// briefly on screen.
		SwingUtilities.invokeLater(new DisposeFrameTask2(this));
	}
	protected boolean isConfirmed() {
		return confirmed;
	}
	/**
	 * Returns the text from the field after Ok, the original suggestion after cancel, and null
	 * once clear has run.
	 */
	protected String getFileName() {
		return fileName;
	}
	  /**
	   * Drops the component and name references but leaves frame and confirmed as they are, so
	   * call getFileName before this.
	   */
	  protected void clear() {
		  messageArea = null;
		  fileNameField = null;
		  topSpacer = null;
		  secondSpacer = null;
		  thirdSpacer = null;
		  fourthSpacer = null;
		  fifthSpacer = null;
		  
		  okButton = null;
		  cancelButton = null;
		  
		  fileName = null;
	  }
	@Override
	public void actionPerformed(ActionEvent e) {
		 // Runs on the event thread; the strings match the action commands set on the buttons in
		 // the constructor, and any other command is ignored.
		 if ("cancel".equals(e.getActionCommand())) {
			 confirmed = false;
			 responded = true;
			 ConsolePanel.writeLine("FILE NAME ASKER: cancelled...");
		 }
		 if ("Ok".equals(e.getActionCommand())) {
			 // fileName and confirmed are stored before responded, because the volatile write to
			 // responded is what makes them visible to the polling constructor.
			 fileName = fileNameField.getText();
			 ConsolePanel.writeLine("FILE NAME ASKER: confirmed: " + fileName);
			 confirmed = true;
			 responded = true;
		 }
	}
	 /**
	  * Run through ShowFrameTask on the event thread; uses this panel as the content pane, sizes
	  * the frame with pack, centres it on TalbeVik.parentComponent and keeps it above other
	  * windows until it is disposed.
	  */
	 final void showFrame() {
			// create a window frame for this class
			frame = new JFrame("provide file name");
			frame.setIconImage(TalbeVik.iconImage);
			// user cannot close panel, only click a button
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			JComponent newContentPane = this;
			newContentPane.setOpaque(true);
			frame.setContentPane(newContentPane);
			frame.pack();
			// center frame on parent
			frame.setLocationRelativeTo(TalbeVik.parentComponent);
			frame.setVisible(true);
			frame.toFront();
			frame.setAlwaysOnTop(true);
			frame.requestFocus();

			frame.repaint();
		}
	
}
