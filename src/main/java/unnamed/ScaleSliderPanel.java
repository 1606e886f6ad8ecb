package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The three channel scale factors of the calibration.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class ScaleSliderPanel extends JPanel {

	public final JSlider firstSlider = new JSlider(0, 1000, 1000);
	public final JSlider secondSlider = new JSlider(0, 1000, 1000);
	public final JSlider thirdSlider = new JSlider(0, 1000, 1000);

	public ScaleSliderPanel() {
		super(new GridLayout(0, 2));
		add(new JLabel("firstSlider"));
		add(firstSlider);
		add(new JLabel("secondSlider"));
		add(secondSlider);
		add(new JLabel("thirdSlider"));
		add(thirdSlider);
	}
}
