package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Black, middle and white point of the normalization scale.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class ScaleControls extends JPanel {

	public final JSlider blackPointSpinner = new JSlider(0, 1000, 0);
	public final JSlider midPointSpinner = new JSlider(0, 1000, 500);
	public final JSlider whitePointSpinner = new JSlider(0, 1000, 1000);

	public ScaleControls() {
		super(new GridLayout(0, 2));
		add(new JLabel("blackPointSpinner"));
		add(blackPointSpinner);
		add(new JLabel("midPointSpinner"));
		add(midPointSpinner);
		add(new JLabel("whitePointSpinner"));
		add(whitePointSpinner);
	}
}
