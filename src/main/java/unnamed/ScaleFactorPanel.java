package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The three channel scale factors of the normalised lights.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class ScaleFactorPanel extends JPanel {

	public final JSlider scaleSliderA = new JSlider(0, 1000, 1000);
	public final JSlider scaleSliderB = new JSlider(0, 1000, 1000);
	public final JSlider scaleSliderC = new JSlider(0, 1000, 1000);

	public ScaleFactorPanel() {
		super(new GridLayout(0, 2));
		add(new JLabel("scaleSliderA"));
		add(scaleSliderA);
		add(new JLabel("scaleSliderB"));
		add(scaleSliderB);
		add(new JLabel("scaleSliderC"));
		add(scaleSliderC);
	}
}
