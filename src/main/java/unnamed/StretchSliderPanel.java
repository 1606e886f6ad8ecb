package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Black point, white point and gamma sliders of a stretch.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class StretchSliderPanel extends JPanel {

	public final JSlider blackSlider = new JSlider(0, 1000, 0);
	public final JSlider whiteSlider = new JSlider(0, 1000, 1000);
	public final JSlider gammaSlider = new JSlider(0, 1000, 1000);

	public StretchSliderPanel() {
		super(new GridLayout(0, 2));
		add(new JLabel("blackSlider"));
		add(blackSlider);
		add(new JLabel("whiteSlider"));
		add(whiteSlider);
		add(new JLabel("gammaSlider"));
		add(gammaSlider);
	}
}
