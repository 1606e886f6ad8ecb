package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Black point, shadows and highlights sliders of a midtones transfer stretch.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class StretchControls extends JPanel {

	public final JSlider blackPointSlider = new JSlider(0, 1000, 0);
	public final JSlider shadowsSlider = new JSlider(0, 1000, 500);
	public final JSlider highlightsSlider = new JSlider(0, 1000, 1000);

	public StretchControls() {
		super(new GridLayout(0, 2));
		add(new JLabel("blackPointSlider"));
		add(blackPointSlider);
		add(new JLabel("shadowsSlider"));
		add(shadowsSlider);
		add(new JLabel("highlightsSlider"));
		add(highlightsSlider);
	}
}
