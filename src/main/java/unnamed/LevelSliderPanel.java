package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Low, middle and high level sliders (background levels, black offsets).
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class LevelSliderPanel extends JPanel {

	public final JSlider lowSlider = new JSlider(0, 1000, 0);
	public final JSlider midSlider = new JSlider(0, 1000, 0);
	public final JSlider highSlider = new JSlider(0, 1000, 0);

	public LevelSliderPanel() {
		super(new GridLayout(0, 2));
		add(new JLabel("lowSlider"));
		add(lowSlider);
		add(new JLabel("midSlider"));
		add(midSlider);
		add(new JLabel("highSlider"));
		add(highSlider);
	}
}
