/*
 * Builds a black panel laid out as a three-by-three GridBagLayout grid. Each row holds one colour:
 * its caption at gridx 0, its slider at gridx 1 and its numeric readout at gridx 2. The panel
 * registers itself as the change listener of all three sliders. Every slider change rewrites all
 * three readouts from the slider positions divided by 1000. The sliders are public, so other code
 * can read or set them; any setValue call also fires stateChanged and keeps the readouts current.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel with red, green and blue multiplier sliders, each with its current value shown next to it.
 */
public class WhiteBalanceSliderPanel extends JPanel implements ChangeListener {
	
	/**
	 * Caption labels shown in column 0 of each row.
	 */
	private JLabel  redLabel;
	private JLabel  greenLabel;
	private JLabel  blueLabel;

	/**
	 * Positions are integers from 0 to 2000. Dividing by 1000 gives a multiplier from 0.0 to 2.0,
	 * for example 1250 gives 1.25.
	 */
	public JSlider  redSlider;
	public JSlider  greenSlider;
	public JSlider  blueSlider;

	/**
	 * Readout labels in column 2, rewritten by stateChanged after every slider change.
	 */
	private JLabel  redValue;
	private JLabel  greenValue;
	private JLabel  blueValue;
	
	/**
	 * One preferred size, 170 by 24 pixels, is shared by all three sliders so their rows line up.
	 */
	private final Dimension sliderSize = new Dimension(170, 24);

	final MainWindow owner; 

	
	/**
	 * Constructor. Creates the slider rows for the RGB multipliers, each ranging from 0 to 2 with 1 as start value.
	 */
	public WhiteBalanceSliderPanel(MainWindow owner) {
		
		super();
		
		// The owning window is kept as a final reference set once here.
		this.owner = owner;

        // Every component added below gets a new GridBagConstraints with horizontal fill, so no
        // grid position carries over from the previous component.
        this.setLayout(new GridBagLayout());
        this.setBackground(Color.BLACK);
        
		// /////////////////////////////////////////////////////////////////////
		// Red
		// /////////////////////////////////////////////////////////////////////

		redLabel = new JLabel("Red   ");
		redLabel.setForeground(new Color(204,255,255));
		redLabel.setFont(TalbeVik.labelFont);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 0;
		constraints.gridy   = 0;
		this.add(redLabel, constraints);

		// Range 0 to 2000 with start 1000, which is a multiplier of 1.0 once divided by 1000.
		// Integer steps give a resolution of 0.001.
		redSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		// Attaching the listener before the readout is created is harmless, because no change
		// fires until the value changes.
		redSlider.addChangeListener(this);
		redSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		redSlider.setPaintTicks(false);
		redSlider.setPreferredSize(sliderSize);
		redSlider.setBackground(Color.BLACK);
		redSlider.setForeground(Color.WHITE);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 1;
		constraints.gridy   = 0;
		this.add(redSlider, constraints);

		redValue = new JLabel();
		// The readout starts from the slider's initial value, 1000 / 1000 = 1.0, formatted by the
		// shared valueFormat. A leading space separates it from the slider.
		redValue.setText(" " + TalbeVik.valueFormat.format(((double) redSlider.getValue()) / 1000));
		redValue.setForeground(new Color(204,255,255));
		redValue.setFont(TalbeVik.labelFont);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 2;
		constraints.gridy   = 0;
		this.add(redValue, constraints);
	
		// /////////////////////////////////////////////////////////////////////
		// Green
		// /////////////////////////////////////////////////////////////////////
	
		greenLabel = new JLabel("Green ");
		greenLabel.setForeground(new Color(204,255,255));
		greenLabel.setFont(TalbeVik.labelFont);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 0;
		constraints.gridy   = 1;
		this.add(greenLabel, constraints);

		// Same range and starting value as the red slider, so all three multipliers start equal.
		greenSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		greenSlider.addChangeListener(this);
		greenSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		greenSlider.setPaintTicks(false);
		greenSlider.setPreferredSize(sliderSize);
		greenSlider.setBackground(Color.BLACK);
		greenSlider.setForeground(Color.WHITE);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 1;
		constraints.gridy   = 1;
		this.add(greenSlider, constraints);

		greenValue = new JLabel();
		// Initial readout for green, computed the same way as the red one.
		greenValue.setText(" " + TalbeVik.valueFormat.format(((double) greenSlider.getValue()) / 1000));
		greenValue.setForeground(new Color(204,255,255));
		greenValue.setFont(TalbeVik.labelFont);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 2;
		constraints.gridy   = 1;
		this.add(greenValue, constraints);

		// /////////////////////////////////////////////////////////////////////
		// Blue
		// /////////////////////////////////////////////////////////////////////
	
		blueLabel = new JLabel("Blue  ");
		blueLabel.setForeground(new Color(204,255,255));
		blueLabel.setFont(TalbeVik.labelFont);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 0;
		constraints.gridy   = 2;
		this.add(blueLabel, constraints);

		// Same range and starting value as the other two sliders.
		blueSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		blueSlider.addChangeListener(this);
		blueSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		blueSlider.setPaintTicks(false);
		blueSlider.setPreferredSize(sliderSize);
		blueSlider.setBackground(Color.BLACK);
		blueSlider.setForeground(Color.WHITE);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 1;
		constraints.gridy   = 2;
		this.add(blueSlider, constraints);

		blueValue = new JLabel();
		// Initial readout for blue, computed the same way as red and green.
		blueValue.setText(" " + TalbeVik.valueFormat.format(((double) blueSlider.getValue()) / 1000));
		blueValue.setForeground(new Color(204,255,255));
		blueValue.setFont(TalbeVik.labelFont);
		constraints         = new GridBagConstraints();
		constraints.fill    = GridBagConstraints.HORIZONTAL;
		constraints.gridx   = 2;
		constraints.gridy   = 2;
		this.add(blueValue, constraints);
	}	

	
	/**
	 * Event handler for slider variable updates
	 * @param se ChangeEvent
	 */
	@Override
	public void stateChanged(ChangeEvent se) {

		// The cast holds because this listener is added only to the three sliders above.
		JSlider source = (JSlider) se.getSource();
				
		// Both branches rewrite all three readouts. The text follows the slider during a drag and
		// again when the drag ends or a value is set from code, where valueIsAdjusting is false.
		if (source.getValueIsAdjusting()) {
			
			// Update values next to sliders			
			redValue.setText(" " + TalbeVik.valueFormat.format(((double) redSlider.getValue()) / 1000));
			greenValue.setText(" " + TalbeVik.valueFormat.format(((double) greenSlider.getValue()) / 1000));
			blueValue.setText(" " + TalbeVik.valueFormat.format(((double) blueSlider.getValue()) / 1000));
		}
		else {
			
			// Reached on release and on programmatic changes. All three labels are rebuilt from
			// the current slider values, not only the source slider's.
			redValue.setText(" " + TalbeVik.valueFormat.format(((double) redSlider.getValue()) / 1000));
			greenValue.setText(" " + TalbeVik.valueFormat.format(((double) greenSlider.getValue()) / 1000));
			blueValue.setText(" " + TalbeVik.valueFormat.format(((double) blueSlider.getValue()) / 1000));
		}


	}
	
}
