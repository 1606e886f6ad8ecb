/*
 * Asks the user, in a separate window, to pick one of the bit depths offered for the given input
 * depth. The constructor builds the panel, posts ShowFrameTask3 to the event thread and then
 * blocks its own thread, polling every 100 ms, until an Ok or cancel click in actionPerformed sets
 * done; it then posts DisposeFrameTask4. Afterwards the caller reads isConfirmed and
 * getSelectedDepth, and may call release to drop the components.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TiffBitDepthAsker extends JPanel implements ActionListener {
	/**
	 * Created by showFrame and nulled by DisposeFrameTask4, both on the event thread.
	 */
	JFrame frame;
	private JLabel topLabel=new JLabel("     ");
	private JLabel depthLabel;
 	private JLabel infoLabel;
 	private JLabel spacerLabel;
 	private JLabel detailLabel;
 	private JLabel footerLabel;
	private JButton okButton;
	private JButton cancelButton;
	private JComboBox depthCombo;
	private String selectedDepth;
	/**
	 * Volatile because they are set on the event thread and read by the thread waiting in the
	 * constructor.
	 */
	private volatile boolean done, confirmed;

	/**
	 * Must be called off the event thread: the loop below holds its thread until a button click,
	 * and the event thread must be free to show the frame and deliver that click.
	 */
	protected TiffBitDepthAsker(int bitDepth) {
		topLabel.setFont(TalbeVik.defaultFont);
		topLabel.setForeground(new Color(102,255,255));
		this.depthLabel=new JLabel("   TIFF image bitdepth   ");
		depthLabel.setFont(TalbeVik.defaultFont);
		depthLabel.setForeground(new Color(102,255,255));
		this.infoLabel=new JLabel("     ");
		infoLabel.setFont(TalbeVik.defaultFont);
		infoLabel.setForeground(new Color(102,255,255));
		this.spacerLabel=new JLabel("     ");
		spacerLabel.setFont(TalbeVik.defaultFont);
		spacerLabel.setForeground(new Color(102,255,255));
		this.detailLabel=new JLabel("     ");
		detailLabel.setFont(TalbeVik.defaultFont);
		detailLabel.setForeground(new Color(102,255,255));
		this.footerLabel=new JLabel("     ");
		footerLabel.setFont(TalbeVik.defaultFont);
		footerLabel.setForeground(new Color(102,255,255));
		
		this.cancelButton=new JButton("cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		cancelButton.setFont(TalbeVik.defaultFont);
		this.okButton=new JButton("Ok");
		okButton.setActionCommand("Ok");
		okButton.addActionListener(this);
		okButton.setFont(TalbeVik.defaultFont);
		// Only 16 and 32 give choices; any other bit depth leaves choose with no entries and the
		// combo box empty.
		String[] choose = new String[0];
		if (bitDepth==16) {
			choose=new String[2];
			choose[0]="8 bits integers";
			choose[1]="16 bits integers";
		} else if (bitDepth==32) {
			choose=new String[3];
			choose[0]="8 bits integers";
			choose[1]="16 bits integers";
			choose[2]="32 bits floats";
		}
		this.depthCombo=new JComboBox(choose);
		// All components go in one column, rows 0 to 8 from top to bottom, each centred and
		// filling its cell.
		this.setLayout(new GridBagLayout());
		this.setBackground(Color.DARK_GRAY);

		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.gridwidth=1;
		c.anchor=GridBagConstraints.CENTER;
		c.fill=GridBagConstraints.BOTH;
		this.add(this.topLabel,c);
		c = null;
		GridBagConstraints d=new GridBagConstraints();
		d.gridx=0;
		d.gridy=1;
		d.gridwidth=1;
		d.anchor=GridBagConstraints.CENTER;
		d.fill=GridBagConstraints.BOTH;
		this.add(this.depthLabel,d);
		d = null;
		GridBagConstraints e=new GridBagConstraints();
		e.gridx=0;
		e.gridy=2;
		e.gridwidth=1;
		e.anchor=GridBagConstraints.CENTER;
		e.fill=GridBagConstraints.BOTH;
		this.add(this.infoLabel,e);
		e = null;
		GridBagConstraints f=new GridBagConstraints();
		f.gridx=0;
		f.gridy=3;
		f.gridwidth=1;
		f.anchor=GridBagConstraints.CENTER;
		f.fill=GridBagConstraints.BOTH;
		this.add(this.depthCombo,f);
		f = null;
		GridBagConstraints h=new GridBagConstraints();
		h.gridx=0;
		h.gridy=4;
		h.gridwidth=1;
		h.anchor=GridBagConstraints.CENTER;
		h.fill=GridBagConstraints.BOTH;
		this.add(this.spacerLabel,h);
		h = null;
		GridBagConstraints i=new GridBagConstraints();
		i.gridx=0;
		i.gridy=5;
		i.gridwidth=1;
		i.anchor=GridBagConstraints.CENTER;
		i.fill=GridBagConstraints.BOTH;
		this.add(this.okButton,i);
		i = null;
		GridBagConstraints j=new GridBagConstraints();
		j.gridx=0;
		j.gridy=6;
		j.gridwidth=1;
		j.anchor=GridBagConstraints.CENTER;
		j.fill=GridBagConstraints.BOTH;
		this.add(this.detailLabel,j);
		j = null;
		GridBagConstraints k=new GridBagConstraints();
		k.gridx=0;
		k.gridy=7;
		k.gridwidth=1;
		k.anchor=GridBagConstraints.CENTER;
		k.fill=GridBagConstraints.BOTH;
		this.add(this.cancelButton,k);
		k = null;
		GridBagConstraints l=new GridBagConstraints();
		l.gridx=0;
		l.gridy=8;
		l.gridwidth=1;
		l.anchor=GridBagConstraints.CENTER;
		l.fill=GridBagConstraints.BOTH;
		this.add(this.footerLabel,l);
		l = null;
		done=false;
		SwingUtilities.invokeLater(new ShowFrameTask3(this));
		// block until the user pressed Ok or cancel
		while (!done) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {}	
		}
		// Disposal is also posted, so the constructor can return before the frame is gone.
		SwingUtilities.invokeLater(new DisposeFrameTask4(this));
	}
	
	/**
	 * False until Ok is pressed; stays false after cancel.
	 */
	protected boolean isConfirmed() {
		return confirmed;
	}
	
	/**
	 * Null after cancel, and also after Ok when the combo box has no entries, since getItemAt
	 * returns null for the index -1.
	 */
	protected String getSelectedDepth() {
		return this.selectedDepth;
	}
	
	/**
	 * Clears the component and result fields, so getSelectedDepth returns null afterwards; read
	 * the result first.
	 */
	protected void release() {
		this.topLabel=null;
		this.depthLabel=null;
		this.infoLabel=null;
		this.spacerLabel=null;
		this.detailLabel=null;
		this.footerLabel=null;
		this.okButton=null;
		this.cancelButton=null;
		this.depthCombo=null;
		this.selectedDepth=null;
	}
	
    final void showFrame() {
        frame = new JFrame("TIFF Bit Depth");
        // The window's close button does nothing, so only Ok or cancel can end the constructor's
        // wait.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // TalbeVik.appIcon must be an ImageIcon, or this cast throws ClassCastException.
        frame.setIconImage(((javax.swing.ImageIcon) TalbeVik.appIcon).getImage());	
        Dimension dim=new Dimension(600, 300);
        frame.setPreferredSize(dim);
        dim=null;
        // The asker panel itself becomes the content pane, made opaque so its dark gray background
        // is painted.
        JComponent newContentPane = this;
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);
        // pack applies the 600 by 300 preferred size before the frame is centred on the main
        // frame.
        frame.pack();
    	frame.setLocationRelativeTo(TalbeVik.mainFrame);
        frame.setVisible(true);
        frame.toFront();
        // Keeps the question in front of other windows while the caller waits.
        frame.setAlwaysOnTop(true);
        frame.requestFocus();
        frame.repaint();
	    newContentPane = null;
    }
	
	@Override
	public void actionPerformed(ActionEvent ae){
		// The two checks are separate ifs on the action command; each button sets done last, after
		// the result fields.
		if ("cancel".equals(ae.getActionCommand())) {
			ConsolePanel.writeLine("TIFF BITDEPTH ASKER: cancelled...");
			this.confirmed=false;
			this.done=true;
		}
		if ( "Ok".equals(ae.getActionCommand())) {
			// getItemAt with the selected index yields the chosen label, or null if nothing is
			// selected.
			this.selectedDepth= (String) depthCombo.getItemAt(depthCombo.getSelectedIndex());
			ConsolePanel.writeLine("TIFF BITDEPTH ASKER: confirmed: "+this.selectedDepth);
			this.confirmed=true;
			this.done=true;
		}
	}

}
