package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Low and high kappa and sigma of the rejection when registered lights are saved.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class KappaControls extends JPanel {

	public final JSlider kappaLowSlider = new JSlider(0, 6000, 3000);
	public final JSlider kappaHighSlider = new JSlider(0, 6000, 3000);
	public final JSlider kappaSigmaSlider = new JSlider(0, 6000, 3000);

	public KappaControls() {
		super(new GridLayout(0, 2));
		add(new JLabel("kappaLowSlider"));
		add(kappaLowSlider);
		add(new JLabel("kappaHighSlider"));
		add(kappaHighSlider);
		add(new JLabel("kappaSigmaSlider"));
		add(kappaSigmaSlider);
	}
}
