/*
 * Asks the user for a JPEG quality percent in a small window and blocks the constructing thread
 * until Ok or cancel is pressed. The constructor builds a one-column panel, queues
 * QualityDialogOpener on the event thread to show it in a new JFrame, polls responded every 100
 * ms, and then queues QualityDialogCloser to dispose of the frame. actionPerformed records the
 * choice in confirmed and releases the wait through responded, after which callers read
 * isConfirmed and getQuality.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import talbeVik.ConsolePanel;

public class JpegQualityAsker extends JPanel implements ActionListener{

	/**
	 * The spacer labels hold blank text only to pad rows of the grid.
	 */
	private JLabel topSpacerLabel = new JLabel("     "), titleLabel, spacerLabelTwo, spacerLabelThree, spacerLabelFour, spacerLabelFive, spacerLabelSix;
	private JButton okButton, cancelButton;
	private JSlider qualitySlider;
	/**
	 * Package-visible, like quality and dialogFrame, so classes of this package can reach them; in
	 * this file only the constructor sets quality, starting at 75.
	 */
	JLabel qualityLabel;
	int quality;
	/**
	 * Set on the event thread and polled by the constructor's thread; volatile makes the change
	 * visible to the polling thread.
	 */
	private volatile boolean responded;
	/**
	 * Not volatile, but written before responded in actionPerformed, so once the waiting thread
	 * sees responded set it also sees this value.
	 */
	private boolean confirmed;
	JFrame dialogFrame;
	
	/**
	 * Must not run on the event thread: the loop below would block it, so the opener and the
	 * button events could never run and responded would stay false.
	 */
	protected JpegQualityAsker() {
		super();
		
		this.topSpacerLabel.setFont(TalbeVik.font);
		this.topSpacerLabel.setForeground(new Color(102, 255, 255));
		this.titleLabel = new JLabel("   jpeg compression quality   ");
		this.titleLabel.setFont(TalbeVik.font);
		this.titleLabel.setForeground(new Color(102, 255, 255));
		this.spacerLabelTwo = new JLabel("     ");
		this.spacerLabelTwo.setFont(TalbeVik.font);
		this.spacerLabelTwo.setForeground(new Color(102, 255, 255));
		this.spacerLabelThree = new JLabel("     ");
		this.spacerLabelThree.setFont(TalbeVik.font);
		this.spacerLabelThree.setForeground(new Color(102, 255, 255));
		this.spacerLabelFour = new JLabel("     ");
		this.spacerLabelFour.setFont(TalbeVik.font);
		this.spacerLabelFour.setForeground(new Color(102, 255, 255));
		this.spacerLabelFive = new JLabel("     ");
		this.spacerLabelFive.setFont(TalbeVik.font);
		this.spacerLabelFive.setForeground(new Color(102, 255, 255));
		this.spacerLabelSix = new JLabel("     ");
		this.spacerLabelSix.setFont(TalbeVik.font);
		this.spacerLabelSix.setForeground(new Color(102, 255, 255));
		this.cancelButton = new JButton("cancel");
		this.cancelButton.setActionCommand("cancel");
		this.cancelButton.addActionListener(this);
		this.cancelButton.setFont(TalbeVik.font);
		this.okButton = new JButton("Ok");
		this.okButton.setActionCommand("Ok");
		this.okButton.addActionListener(this);
		this.okButton.setFont(TalbeVik.font);
		// The default of 75 fills the label and sets the slider's start value inside its 1 to 100
		// range.
		this.quality = 75;
		this.qualityLabel = new JLabel("   quality: "+quality+"   ");
		this.qualityLabel.setFont(TalbeVik.font);
		this.qualityLabel.setForeground(new Color(102, 255, 255));
		this.qualitySlider = new JSlider(1, 100, quality);
		this.qualitySlider.setFont(TalbeVik.font);
		// QualitySliderListener receives this panel for handling slider changes.
		this.qualitySlider.addChangeListener(new QualitySliderListener(this));
		
		// Every component sits in column 0, one per row from gridy 0 to 10, so the panel reads top
		// to bottom; the slider and buttons fill only vertically while labels fill both ways.
		this.setLayout(new GridBagLayout());
		this.setBackground(Color.DARK_GRAY);
		
		//add top spacer label
		GridBagConstraints spacerLabelLayout = new GridBagConstraints();
		spacerLabelLayout.gridx = 0;
		spacerLabelLayout.gridy = 0;
		spacerLabelLayout.gridwidth = 1;
		spacerLabelLayout.anchor = GridBagConstraints.CENTER;
		spacerLabelLayout.fill = GridBagConstraints.BOTH;
		this.add(this.topSpacerLabel, spacerLabelLayout);
		spacerLabelLayout = null;
		
		//add title label
		GridBagConstraints titleLayout = new GridBagConstraints();
		titleLayout.gridx = 0;
		titleLayout.gridy = 1;
		titleLayout.gridwidth = 1;
		titleLayout.anchor = GridBagConstraints.CENTER;
		titleLayout.fill = GridBagConstraints.BOTH;
		this.add(this.titleLabel, titleLayout);
		titleLayout = null;
		
		//add second spacer label
		GridBagConstraints sl2Layout = new GridBagConstraints();
		sl2Layout.gridx = 0;
		sl2Layout.gridy = 2;
		sl2Layout.gridwidth = 1;
		sl2Layout.anchor = GridBagConstraints.CENTER;
		sl2Layout.fill = GridBagConstraints.BOTH;
		this.add(this.spacerLabelTwo, sl2Layout);
		sl2Layout = null;
		
		//add quality label
		GridBagConstraints qLabelLayout = new GridBagConstraints();
		qLabelLayout.gridx = 0;
		qLabelLayout.gridy = 3;
		qLabelLayout.gridwidth = 1;
		qLabelLayout.anchor = GridBagConstraints.CENTER;
		qLabelLayout.fill = GridBagConstraints.BOTH;
		this.add(this.qualityLabel, qLabelLayout);
		qLabelLayout = null;
		
		//add third spacer label
		GridBagConstraints sl3Layout = new GridBagConstraints();
		sl3Layout.gridx = 0;
		sl3Layout.gridy = 4;
		sl3Layout.gridwidth = 1;
		sl3Layout.anchor = GridBagConstraints.CENTER;
		sl3Layout.fill = GridBagConstraints.BOTH;
		this.add(this.spacerLabelThree, sl3Layout);
		sl3Layout = null;
		
		//add quality slider
		GridBagConstraints qSliderLayout = new GridBagConstraints();
		qSliderLayout.gridx = 0;
		qSliderLayout.gridy = 5;
		qSliderLayout.gridwidth = 1;
		qSliderLayout.anchor = GridBagConstraints.CENTER;
		qSliderLayout.fill = GridBagConstraints.VERTICAL;
		this.add(this.qualitySlider, qSliderLayout);
		qSliderLayout = null;
		
		//add fourth spacer label
		GridBagConstraints sl4Layout = new GridBagConstraints();
		sl4Layout.gridx = 0;
		sl4Layout.gridy = 6;
		sl4Layout.gridwidth = 1;
		sl4Layout.anchor = GridBagConstraints.CENTER;
		sl4Layout.fill = GridBagConstraints.BOTH;
		this.add(this.spacerLabelFour, sl4Layout);
		sl4Layout = null;
		
		//add ok button
		GridBagConstraints okButtonLayout = new GridBagConstraints();
		okButtonLayout.gridx = 0;
		okButtonLayout.gridy = 7;
		okButtonLayout.gridwidth = 1;
		okButtonLayout.anchor = GridBagConstraints.CENTER;
		okButtonLayout.fill = GridBagConstraints.VERTICAL;
		this.add(this.okButton, okButtonLayout);
		okButtonLayout = null;
		
		//add fifth spacer label
		GridBagConstraints sl5Layout = new GridBagConstraints();
		sl5Layout.gridx = 0;
		sl5Layout.gridy = 8;
		sl5Layout.gridwidth = 1;
		sl5Layout.anchor = GridBagConstraints.CENTER;
		sl5Layout.fill = GridBagConstraints.BOTH;
		this.add(this.spacerLabelFive, sl5Layout);
		sl5Layout = null;
		
		//add cancel button
		GridBagConstraints cancelButtonLayout = new GridBagConstraints();
		cancelButtonLayout.gridx = 0;
		cancelButtonLayout.gridy = 9;
		cancelButtonLayout.gridwidth = 1;
		cancelButtonLayout.anchor = GridBagConstraints.CENTER;
		cancelButtonLayout.fill = GridBagConstraints.VERTICAL;
		this.add(this.cancelButton, cancelButtonLayout);
		cancelButtonLayout = null;
		
		//add sixth spacer label
		GridBagConstraints sl6Layout = new GridBagConstraints();
		sl6Layout.gridx = 0;
		sl6Layout.gridy = 10;
		sl6Layout.gridwidth = 1;
		sl6Layout.anchor = GridBagConstraints.CENTER;
		sl6Layout.fill = GridBagConstraints.BOTH;
		this.add(this.spacerLabelSix, sl6Layout);
		sl6Layout = null;
		
		//show dialog frame
		this.responded = false;
		// invokeLater runs tasks in the order queued, so this opener runs before the closer queued
		// after the wait ends.
		SwingUtilities.invokeLater(new QualityDialogOpener(this));
		
		// Waits by polling every 100 ms. responded is volatile, so the event thread's write
		// is seen here.
		while(this.responded == false) {
			try {
				Thread.sleep(100l);
			} catch (InterruptedException e) {
				//
			}
		}
		
		//close dialog frame
		SwingUtilities.invokeLater(new QualityDialogCloser(this));
		
	}
	
	/**
	 * Meaningful only after the constructor returns; true means Ok was pressed.
	 */
	protected boolean isConfirmed() {
		return this.confirmed;
	}
	
	/**
	 * Returns the slider value even after cancel, so callers check isConfirmed first.
	 */
	protected int getQuality() {
		return this.quality;
	}
	
	/**
	 * Only clears this panel's references to its child components; it does not remove them from
	 * the panel.
	 */
	protected void releaseComponents() {
		this.topSpacerLabel = null;
		this.titleLabel = null;
		this.spacerLabelTwo = null;
		this.spacerLabelThree = null;
		this.spacerLabelFour = null;
		this.spacerLabelFive = null;
		this.spacerLabelSix = null;
		this.okButton = null;
		this.cancelButton = null;
		this.qualitySlider = null;
		this.qualityLabel = null;
	}
	
	/**
	 * Runs on the event thread through QualityDialogOpener and makes this panel the frame's
	 * content pane.
	 */
	final void showDialogFrame() {
		this.dialogFrame = new JFrame("provide jpeg compression quality");
		// The window's close button is ignored, so only Ok or cancel can set responded and end the
		// constructor's wait.
		this.dialogFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.dialogFrame.setIconImage(TalbeVik.iconImage);
		JComponent newContentPane = this;
        newContentPane.setOpaque(true);
        this.dialogFrame.setContentPane(newContentPane);
        this.dialogFrame.pack();
        this.dialogFrame.setLocationRelativeTo(TalbeVik.ownerWindow);
        this.dialogFrame.setVisible(true);
        this.dialogFrame.toFront();
        // Keeps the dialog in front of other windows while the constructor waits.
        this.dialogFrame.setAlwaysOnTop(true);
        this.dialogFrame.requestFocus();
        this.dialogFrame.repaint();
	}

	/**
	 * Both buttons share this listener and are told apart by action command; each branch sets
	 * confirmed first, then responded.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("cancel".equals(e.getActionCommand())) {
			ConsolePanel.writeLine("JPEG QUALITY ASKER: cancelled...");
			this.confirmed = false;
			this.responded = true;
		}
		
		if ("Ok".equals(e.getActionCommand())) {
			ConsolePanel.writeLine("JPEG QUALITY ASKER: confirmed "+this.quality+"%");
			this.confirmed= true;
			this.responded = true;
		}
	}
	
}
