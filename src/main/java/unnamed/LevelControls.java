package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Black point, white point and gamma controls of the linear image loaders.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class LevelControls extends JPanel {

	public final JSlider blackPointControl = new JSlider(0, 1000, 0);
	public final JSlider whitePointControl = new JSlider(0, 1000, 1000);
	public final JSlider gammaControl = new JSlider(0, 1000, 1000);
	public final JSlider blackPointSpinner = new JSlider(0, 1000, 0);
	public final JSlider whitePointSpinner = new JSlider(0, 1000, 1000);
	public final JSlider gammaSpinner = new JSlider(0, 1000, 1000);

	public LevelControls() {
		super(new GridLayout(0, 2));
		add(new JLabel("blackPointControl"));
		add(blackPointControl);
		add(new JLabel("whitePointControl"));
		add(whitePointControl);
		add(new JLabel("gammaControl"));
		add(gammaControl);
		add(new JLabel("blackPointSpinner"));
		add(blackPointSpinner);
		add(new JLabel("whitePointSpinner"));
		add(whitePointSpinner);
		add(new JLabel("gammaSpinner"));
		add(gammaSpinner);
	}
}
