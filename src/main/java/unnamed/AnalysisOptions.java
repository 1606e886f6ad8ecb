package unnamed;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Minimum, maximum and step of the star detection threshold.
 * Each slider holds its value times 1000, as its readers divide by 1000.
 */
public class AnalysisOptions extends JPanel {

	public final JSlider thresholdMinSpinner = new JSlider(0, 2000, 1000);
	public final JSlider thresholdMaxSpinner = new JSlider(0, 2000, 1000);
	public final JSlider thresholdStepSpinner = new JSlider(0, 2000, 1000);

	public AnalysisOptions() {
		super(new GridLayout(0, 2));
		add(new JLabel("thresholdMinSpinner"));
		add(thresholdMinSpinner);
		add(new JLabel("thresholdMaxSpinner"));
		add(thresholdMaxSpinner);
		add(new JLabel("thresholdStepSpinner"));
		add(thresholdStepSpinner);
	}
}
