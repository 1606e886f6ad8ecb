package unnamed;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The image viewer's stretch: black point, white point and gamma. Each slider holds its value times
 * 1000, as its readers divide by 1000. Every job that loads frames hands these three to its image
 * loader (blackPoint, whitePoint, gamma); the jobs read them under the other names below. The FITS
 * loader multiplies a colour (CFA) frame's channels by them, so each starts at 1000 (1.0), as the
 * jobs' own fields do.
 */
public class StretchSliderPanel extends JPanel {

	/**
	 * Both point sliders span 0 to 1000, that is 0.0 to 1.0, and start at 1.0.
	 */
	public final JSlider blackSlider = new JSlider(0, 1000, 1000);
	public final JSlider whiteSlider = new JSlider(0, 1000, 1000);
	/**
	 * Gamma spans 100 to 3000, that is 0.1 to 3.0, and starts at 1.0.
	 */
	public final JSlider gammaSlider = new JSlider(100, 3000, 1000);

	/**
	 * These are more names for the same three sliders, not new ones; moving one moves it under all
	 * its names.
	 */
	public final JSlider lowSlider = blackSlider, midSlider = whiteSlider, highSlider = gammaSlider;
	public final JSlider blackPointSlider = blackSlider, shadowsSlider = whiteSlider, highlightsSlider = gammaSlider;
	public final JSlider blackPointControl = blackSlider, whitePointControl = whiteSlider, gammaControl = gammaSlider;
	/**
	 * midPointSpinner is the gamma slider, not the white point one.
	 */
	public final JSlider blackPointSpinner = blackSlider, whitePointSpinner = whiteSlider, gammaSpinner = gammaSlider,
			midPointSpinner = gammaSlider;
	public final JSlider firstSlider = blackSlider, secondSlider = whiteSlider, thirdSlider = gammaSlider;
	public final JSlider scaleSliderA = blackSlider, scaleSliderB = whiteSlider, scaleSliderC = gammaSlider;
	public final JSlider kappaLowSlider = blackSlider, kappaHighSlider = whiteSlider, kappaSigmaSlider = gammaSlider;
	public final JSlider thresholdMinSpinner = blackSlider, thresholdMaxSpinner = whiteSlider,
			thresholdStepSpinner = gammaSlider;

	public StretchSliderPanel() {
		// One column with a row for each added component, so each label sits above its slider.
		super(new GridLayout(0, 1));
		setBorder(BorderFactory.createTitledBorder("stretch of loaded frames"));
		add(new JLabel("black point"));
		add(blackSlider);
		add(new JLabel("white point"));
		add(whiteSlider);
		add(new JLabel("gamma"));
		add(gammaSlider);
	}
}
