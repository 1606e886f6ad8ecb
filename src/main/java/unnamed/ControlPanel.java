package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Preview filter (DDP) panel of the image viewer. PreviewStretchWorker builds one for each
 * reference maximum (stretchParam) and reads its values on every filter run.
 *
 * <p>Five level sliders hold values in data units: black point (B), white point (W), DDP stretch
 * (ST), base pedestal (BA) and contrast (CON). A level is the slider position times the step of
 * its slider: 1 for integer data, stretchParam / 1000000 for float data. Each level slider shows a
 * window of stretchParam / 16^(flag - 1) positions around its value, where flag is its step flag
 * in PreviewStretchWorker (B, C, D, E and F); the "+" button narrows the window, the "-" button
 * widens it. Gamma (G) is held as 10^((4000 - position) / 1000) / 100, so 2000 is 1.0.
 *
 * <p>Several controls are read under more than one name; those fields hold the same component.
 */
public class ControlPanel extends JPanel {

	/** Largest step flag; with 65535 as maximum, flag 4 leaves a window of 16 positions. */
	static final int MAX_STEP_FLAG = 4;

	private static final Color TEXT_COLOR = new Color(204, 255, 255);

	/**
	 * Upper end of every level window; for integer data it is also the highest slider position,
	 * for float data 1000000 positions cover it.
	 */
	final double stretchParam;
	final int dataType;

	// data range of the level sliders, under the names their update tasks use
	double maxValue;
	double fullRange;
	double wavelengthRange;

	// data type code that selects the label formats: 0 byte, 1 and 2 short, 4 float
	int displayMode;
	int scaleMode;
	int unitMode;

	// data units per slider position
	double brightnessStep;
	double blackStep;
	double stepDivisor;
	double whiteStep;
	double stretchScale;
	double stretchStep;
	double blackScale;
	double baseStep;
	double contrastStep;

	DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * These aliases hold the same four DecimalFormat objects, so applying a new pattern to one
	 * changes every name sharing it.
	 */
	DecimalFormat gammaFormat = decimalFormat;
	DecimalFormat shortFormat = new DecimalFormat("0");
	DecimalFormat levelFormat = new DecimalFormat("0.000000");
	DecimalFormat pixelFormat = new DecimalFormat("0.0000");
	DecimalFormat percentFormat = new DecimalFormat("0%");
	DecimalFormat formatMode0 = decimalFormat;
	DecimalFormat formatFine = decimalFormat;
	DecimalFormat formatMode12 = shortFormat;
	DecimalFormat formatMid = shortFormat;
	DecimalFormat formatMode4Label = levelFormat;
	DecimalFormat formatWide = levelFormat;
	DecimalFormat formatMode4Value = pixelFormat;
	DecimalFormat formatScaled = pixelFormat;

	// black point (B)
	JSlider brightnessSlider = new JSlider();
	Hashtable<Integer, JLabel> brightnessLabels = new Hashtable<Integer, JLabel>();
	JLabel brightLowLabel = new JLabel();
	JLabel brightCenterLabel = new JLabel();
	JLabel brightHighLabel = new JLabel();
	int brightLow;
	int brightHigh;

	// white point (W)
	JSlider wavelengthSlider = new JSlider();
	Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
	JLabel lowLabel = new JLabel();
	JLabel widthLabel = new JLabel();
	JLabel highLabel = new JLabel();
	int lowValue;
	int highValue;

	// DDP stretch (ST); lowerBound and upperBound are shared with the base slider
	public JSlider stretchSlider = new JSlider();
	Hashtable<Integer, JLabel> stretchLabels = new Hashtable<Integer, JLabel>();
	JLabel lowerLabel = new JLabel();
	JLabel stretchLabel = new JLabel();
	JLabel upperLabel = new JLabel();
	int lowerBound;
	int upperBound;

	// base pedestal (BA)
	public JSlider blackSlider = new JSlider();
	Hashtable<Integer, JLabel> blackLabels = new Hashtable<Integer, JLabel>();
	JLabel blackLowerLabel = new JLabel();
	JLabel blackLabel = new JLabel();
	JLabel blackUpperLabel = new JLabel();

	// contrast (CON)
	JSlider contrastSlider = new JSlider();
	Hashtable<Integer, JLabel> contrastLabels = new Hashtable<Integer, JLabel>();
	JLabel contrastLowLabel = new JLabel();
	JLabel contrastCenterLabel = new JLabel();
	JLabel contrastHighLabel = new JLabel();
	int contrastLow;
	int contrastHigh;

	// gamma (G)
	public JSlider gammaSlider = new JSlider(0, 4000, 2000);
	public JSlider ddpSlider = gammaSlider;
	public JSlider blackPoint = gammaSlider;
	public JSlider referenceSpinner = gammaSlider;
	JLabel gammaLabel = new JLabel();

	public JSlider highlightSlider = new JSlider(0, 100, 0);
	JLabel highlightLabel = new JLabel();
	JSlider sharpnessSlider = new JSlider(0, 100, 0);
	JLabel sharpnessLabel = new JLabel();
	JSlider protectSlider = new JSlider(0, 100, 0);
	JLabel protectLabel = new JLabel();
	JSlider satSlider = new JSlider(0, 200, 0);
	JLabel satLabel = new JLabel();
	JSlider thresholdSlider = new JSlider(0, 100, 0);
	JLabel satThresholdLabel = new JLabel();

	// the worker reads these sliders as spinners when it rebuilds the panel
	public JSlider endSpinner = protectSlider;
	public JSlider minSpinner = highlightSlider;
	public JSlider maxSpinner = thresholdSlider;
	public JSlider stepSpinner = sharpnessSlider;
	public JSlider radiusSpinner = satSlider;

	// DDP controls and colour enhancement controls, enabled by the DDP check boxes
	public JSlider firstDdpControl = stretchSlider;
	public JSlider secondDdpControl = blackSlider;
	public JSlider thirdDdpControl = highlightSlider;
	public JSlider fourthDdpControl = contrastSlider;
	public JSlider enableThing = contrastSlider;
	public JSlider fifthDdpControl = sharpnessSlider;
	public JSlider invert = sharpnessSlider;
	public JSlider sixthDdpControl = protectSlider;
	public JSlider useFlag = protectSlider;
	public JSlider firstSaturationControl = satSlider;
	public JSlider extraFlag = satSlider;
	public JSlider secondSaturationControl = thresholdSlider;
	public JSlider separateChannels = thresholdSlider;

	public JCheckBox stretchEnabledBox = new JCheckBox("DDP");
	public JCheckBox useDdpCheckBox = stretchEnabledBox;
	public JCheckBox autoDdpBox = stretchEnabledBox;
	public JCheckBox ddpEnabledBox = new JCheckBox("auto DDP");
	public JCheckBox autoDdpCheckBox = ddpEnabledBox;
	public JCheckBox saturationBox = ddpEnabledBox;
	public JCheckBox enhanceColorsCheckBox = new JCheckBox("enhance colours");
	public JCheckBox ddpBox = enhanceColorsCheckBox;

	/** Help window of the preview filter, opened by the help button. */
	FilterPreviewPanel helpPanel;

	/**
	 * Builds the panel. Positions follow the given values: gamma from referenceValue, the five
	 * level sliders from their data values and the other sliders from their raw positions.
	 */
	public ControlPanel(final double stretchParam, final double referenceValue,
			final double blackPoint, final double whitePoint, final double basePedestal,
			final double baseFraction, final double sigmaValue, final int iterationsValue,
			final int thresholdValue, final int tolerance, final int dataType,
			final int kernelRadius, final double rangeValue) {

		super(new GridBagLayout());
		setBackground(Color.BLACK);

		this.stretchParam = stretchParam;
		this.dataType = dataType;
		maxValue = fullRange = wavelengthRange = stretchParam;
		displayMode = scaleMode = unitMode = dataType;

		// float data spans 1000000 positions, integer data one position per value
		final double step = dataType == 4 ? stretchParam / 1000000.0D : 1.0D;
		// Example: float data with stretchParam 1.0 gives 0.000001 per position; integer data with
		// 65535 gives 1, so position equals level.
		brightnessStep = blackStep = stepDivisor = whiteStep = step;
		stretchScale = stretchStep = blackScale = baseStep = contrastStep = step;

		// referenceValue is a raw gamma position, not a gamma: 2000 gives 1.0, and JSlider clamps
		// values outside 0 to 4000.
		gammaSlider.setValue((int) Math.round(referenceValue));
		protectSlider.setValue((int) Math.round(sigmaValue));
		highlightSlider.setValue(iterationsValue);
		thresholdSlider.setValue(thresholdValue);
		sharpnessSlider.setValue(tolerance);
		satSlider.setValue(kernelRadius);

		// Must follow the step assignments above, since centre divides by them; the step flags
		// come from PreviewStretchWorker as they stand.
		centreBlack(blackPoint);
		centreWhite(whitePoint);
		// centreStretch and centreBase both write lowerBound and upperBound, so after construction
		// those fields hold the base slider's window.
		centreStretch(basePedestal);
		centreBase(baseFraction);
		centreContrast(rangeValue);

		gammaLabel.setText("G:" + gammaFormat.format(getGammaValue()) + " ");
		highlightLabel.setText("HL:" + decimalFormat.format(highlightSlider.getValue()));
		sharpnessLabel.setText("SHARP:" + decimalFormat.format(sharpnessSlider.getValue() / 10.0));
		protectLabel.setText("PROTECT:" + decimalFormat.format(protectSlider.getValue() / 10.0));
		satLabel.setText("SAT:" + percentFormat.format(satSlider.getValue() / 100.0));
		satThresholdLabel.setText("SAT.TH:" + percentFormat.format(thresholdSlider.getValue() / 100.0));

		// the check boxes keep the states the preview worker holds
		stretchEnabledBox.setSelected(PreviewStretchWorker.showOnFlagN);
		ddpEnabledBox.setSelected(PreviewStretchWorker.showOnFlagP);
		enhanceColorsCheckBox.setSelected(PreviewStretchWorker.showOnFlagO);
		// The three boxes share one listener; each carries its own action command so their events
		// can be told apart.
		stretchEnabledBox.setActionCommand("useDDP");
		ddpEnabledBox.setActionCommand("autoDDP");
		enhanceColorsCheckBox.setActionCommand("enhanceColors");
		final PreviewActionListener previewListener = new PreviewActionListener();
		int row = 0;
		for (JCheckBox box : new JCheckBox[] { stretchEnabledBox, ddpEnabledBox, enhanceColorsCheckBox }) {
			box.addActionListener(previewListener);
			addRow(box, null, null, row++);
		}
		// The six DDP sliders follow the DDP box alone; the two saturation sliders below also need
		// "enhance colours".
		for (JComponent control : new JComponent[] { stretchSlider, blackSlider, highlightSlider,
				contrastSlider, sharpnessSlider, protectSlider }) {
			control.setEnabled(stretchEnabledBox.isSelected());
		}
		satSlider.setEnabled(stretchEnabledBox.isSelected() & enhanceColorsCheckBox.isSelected());
		thresholdSlider.setEnabled(stretchEnabledBox.isSelected() & enhanceColorsCheckBox.isSelected());

		// Listeners are attached only after every initial setValue and centre call, so building
		// the panel fires none of them and needs no busy flag.
		brightnessSlider.addChangeListener(new BrightnessSliderListener(this));
		wavelengthSlider.addChangeListener(new GuardedSliderListener(this));
		stretchSlider.addChangeListener(new StretchSliderChangeListener(this));
		blackSlider.addChangeListener(new BlackSliderChangeListener(this));
		contrastSlider.addChangeListener(new ContrastSliderListener2(this));
		gammaSlider.addChangeListener(new SliderChangeListener(this));
		highlightSlider.addChangeListener(new HighlightSliderChangeListener(this));
		sharpnessSlider.addChangeListener(new SharpnessSliderListener(this));
		protectSlider.addChangeListener(new ProtectSliderListener(this));
		satSlider.addChangeListener(new SaturationSliderListener(this));
		thresholdSlider.addChangeListener(new ThresholdSliderListener(this));

		addRow(brightnessSlider, button("-", new BlackPointMinusListener(this)),
				button("+", new BlackPointPlusListener(this)), row++);
		addRow(wavelengthSlider, button("-", new WhitePointMinusListener(this)),
				button("+", new WhitePointPlusListener(this)), row++);
		final JButton gammaReset = button("1.0", new GammaResetListener(this));
		gammaReset.setActionCommand("resetGammaValue");
		addRow(gammaSlider, gammaLabel, gammaReset, row++);
		addRow(stretchSlider, button("-", new StretchMinusListener(this)),
				button("+", new StretchPlusListener(this)), row++);
		addRow(blackSlider, button("-", new BaseMinusListener(this)),
				button("+", new BasePlusListener(this)), row++);
		addRow(contrastSlider, button("-", new ContrastMinusListener(this)),
				button("+", new ContrastPlusListener(this)), row++);
		addRow(highlightSlider, highlightLabel, null, row++);
		addRow(sharpnessSlider, sharpnessLabel, null, row++);
		addRow(protectSlider, protectLabel, null, row++);
		addRow(satSlider, satLabel, null, row++);
		addRow(thresholdSlider, satThresholdLabel, null, row++);
		// The preset box is one static component; adding it here takes it out of any panel it was
		// in before.
		addRow(PreviewStretchWorker.stretchPresetBox, null, null, row++);
		addRow(button("help", new ModelRunListener(this)), null, null, row);
	}

	private static JButton button(final String text, final java.awt.event.ActionListener listener) {

		final JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	/** Adds a control in column 1, with optional components in columns 0 and 2. */
	private void addRow(final JComponent control, final JComponent left, final JComponent right,
			final int row) {

		// A null left or right fails every instanceof test, so absent cells get no colour.
		for (JComponent component : new JComponent[] { left, control, right }) {
			if (component instanceof JLabel | component instanceof JCheckBox) {
				component.setForeground(TEXT_COLOR);
			}
			if (component instanceof JSlider | component instanceof JCheckBox) {
				component.setBackground(Color.BLACK);
			}
		}
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridy = row;
		if (left != null) {
			constraints.gridx = 0;
			add(left, constraints);
		}
		// Only the control column takes extra width; weightx goes back to 0 for the right cell.
		constraints.gridx = 1;
		constraints.weightx = 1.0D;
		add(control, constraints);
		if (right != null) {
			constraints.gridx = 2;
			constraints.weightx = 0.0D;
			add(right, constraints);
		}
	}

	/**
	 * Puts a level slider on level with a window of positions that narrows by 16 per step flag,
	 * centred on the level and kept within 0 to stretchParam, and labels both ends and the value.
	 * Returns the window bounds.
	 */
	private int[] centre(final JSlider slider, final Hashtable<Integer, JLabel> labels,
			final JLabel low, final JLabel middle, final JLabel high, final String tag,
			final double level, final double step, final int flag) {

		// Example: float data with stretchParam 1.0 turns level 0.25 into position 250000; integer
		// data keeps the level as the position.
		final int position = (int) Math.round(level / step);
		// Window size in positions: 65535 gives 65535, 4096, 256 and 16 for flags 1 to 4; float
		// data gives 1000000, 62500, 3906 and 244.
		final int width = (int) Math.round((dataType == 4 ? 1000000.0D : stretchParam)
				/ Math.pow(16, flag - 1));
		final int top = (int) Math.round(stretchParam / step);
		int lower = (int) Math.round(position - 0.5D * width);
		int upper = (int) Math.round(position + 0.5D * width);
		// Clamping shifts the window rather than shrinking it: position 100 with width 4096
		// becomes 0 to 4096 instead of -1948 to 2148.
		if (lower < 0) {
			lower = 0;
			upper = width;
		}
		// At the top, position 65500 with width 4096 gives the window 61439 to 65535.
		if (upper > top) {
			upper = top;
			lower = upper - width;
		}
		// Each of these calls can fire the slider's change listeners; after construction, callers
		// raise the busy flag around centre to keep them out.
		slider.setMaximum(upper);
		slider.setMinimum(lower);
		// A level outside 0 to stretchParam lands outside the window, and JSlider clamps the
		// position to the nearest end.
		slider.setValue(position);

		// Value labels: six decimals for float, two for byte, none for short data; float end
		// labels use four decimals.
		final DecimalFormat valueFormat = dataType == 4 ? levelFormat
				: dataType == 0 ? decimalFormat : shortFormat;
		final DecimalFormat endFormat = dataType == 4 ? pixelFormat : valueFormat;
		// Ends are positions, so float data scales them back to data units; for integer data the
		// step is 1 anyway.
		final double endScale = dataType == 4 ? step : 1.0D;
		middle.setText(tag + valueFormat.format(level));
		low.setText(endFormat.format(lower * endScale));
		high.setText(endFormat.format(upper * endScale));
		// The same three JLabel objects are reused; clearing first drops the old window's keys,
		// which would otherwise leave stale ticks.
		labels.clear();
		labels.put(Integer.valueOf(lower), low);
		// The value label sits at the window's midpoint, not at the slider position: a window of 0
		// to 4095 puts it at 2047.
		labels.put(Integer.valueOf((int) (lower + (upper - lower) / 2.0D)), middle);
		labels.put(Integer.valueOf(upper), high);
		slider.setLabelTable(labels);
		slider.setPaintLabels(true);
		slider.repaint();
		return new int[] { lower, upper };
	}

	private void centreBlack(final double level) {

		final int[] bounds = centre(brightnessSlider, brightnessLabels, brightLowLabel,
				brightCenterLabel, brightHighLabel, "B:", level, brightnessStep,
				PreviewStretchWorker.stepFlagB);
		brightLow = bounds[0];
		brightHigh = bounds[1];
	}

	private void centreWhite(final double level) {

		final int[] bounds = centre(wavelengthSlider, labelTable, lowLabel, widthLabel, highLabel,
				"W:", level, stepDivisor, PreviewStretchWorker.stepFlagC);
		lowValue = bounds[0];
		highValue = bounds[1];
	}

	private void centreStretch(final double level) {

		final int[] bounds = centre(stretchSlider, stretchLabels, lowerLabel, stretchLabel,
				upperLabel, "ST:", level, stretchScale, PreviewStretchWorker.stepFlagD);
		lowerBound = bounds[0];
		upperBound = bounds[1];
	}

	private void centreBase(final double level) {

		final int[] bounds = centre(blackSlider, blackLabels, blackLowerLabel, blackLabel,
				blackUpperLabel, "BA:", level, blackScale, PreviewStretchWorker.stepFlagE);
		lowerBound = bounds[0];
		upperBound = bounds[1];
	}

	private void centreContrast(final double level) {

		final int[] bounds = centre(contrastSlider, contrastLabels, contrastLowLabel,
				contrastCenterLabel, contrastHighLabel, "CON:", level, contrastStep,
				PreviewStretchWorker.stepFlagF);
		contrastLow = bounds[0];
		contrastHigh = bounds[1];
	}

	/** Next finer step flag, from the largest back to 1. */
	private static int finer(final int flag) {

		// Wraps rather than stopping: 1, 2, 3, 4 then back to 1, so "+" at the narrowest window
		// jumps to the full range.
		return flag % MAX_STEP_FLAG + 1;
	}

	/** Next coarser step flag, at least 1. */
	private static int coarser(final int flag) {

		// Unlike finer, repeated "-" stops at flag 1, the full-range window, and never wraps.
		return Math.max(1, flag - 1);
	}

	/**
	 * Narrows the black point window by one step flag; with rescale set, the slider shows the new
	 * window at once. The busy flag keeps the slider's own listener out of the change.
	 */
	public void refineBlackPointStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagB = finer(PreviewStretchWorker.stepFlagB);
		if (rescale) {
			// The level is read before the window moves, so the slider is re-centred on the same
			// data value.
			setBlackPoint(getBlackPoint());
		}
	}

	/**
	 * As refineBlackPointStep, for the white point and flag C.
	 */
	public void refineWhitePointStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagC = finer(PreviewStretchWorker.stepFlagC);
		if (rescale) {
			setWhitePoint(getWhitePoint());
		}
	}

	public void refineStretchStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagD = finer(PreviewStretchWorker.stepFlagD);
		if (rescale) {
			// getBasePedestal reads the stretch slider (ST), so the stretch window is re-centred
			// on its own value.
			setStretchParam(getBasePedestal());
		}
	}

	public void refineBaseStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagE = finer(PreviewStretchWorker.stepFlagE);
		if (rescale) {
			// getBaseFraction reads the base slider (BA), which setBasePedestal re-centres.
			setBasePedestal(getBaseFraction());
		}
	}

	public void refineContrastStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagF = finer(PreviewStretchWorker.stepFlagF);
		if (rescale) {
			// Contrast has no setter, so the busy flag is raised here around the re-centre.
			PreviewStretchWorker.busyFlagF = true;
			centreContrast(getRangeValue());
			PreviewStretchWorker.busyFlagF = false;
		}
	}

	// "+" buttons of the black point, white point, stretch, base and contrast sliders

	public void blackPointPlus(final boolean rescale) {

		refineBlackPointStep(rescale);
	}

	public void whitePointPlus(final boolean rescale) {

		refineWhitePointStep(rescale);
	}

	public void stretchPlus(final boolean rescale) {

		refineStretchStep(rescale);
	}

	public void basePlus(final boolean rescale) {

		refineBaseStep(rescale);
	}

	public void contrastPlus(final boolean rescale) {

		refineContrastStep(rescale);
	}

	// "-" buttons of the black point, white point, stretch, base and contrast sliders

	public void coarsenBlackPointStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagB = coarser(PreviewStretchWorker.stepFlagB);
		if (rescale) {
			setBlackPoint(getBlackPoint());
		}
	}

	public void coarsenWhitePointStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagC = coarser(PreviewStretchWorker.stepFlagC);
		if (rescale) {
			setWhitePoint(getWhitePoint());
		}
	}

	public void coarsenStretchStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagD = coarser(PreviewStretchWorker.stepFlagD);
		if (rescale) {
			setStretchParam(getBasePedestal());
		}
	}

	public void coarsenBaseStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagE = coarser(PreviewStretchWorker.stepFlagE);
		if (rescale) {
			setBasePedestal(getBaseFraction());
		}
	}

	public void coarsenContrastStep(final boolean rescale) {

		PreviewStretchWorker.stepFlagF = coarser(PreviewStretchWorker.stepFlagF);
		if (rescale) {
			PreviewStretchWorker.busyFlagF = true;
			centreContrast(getRangeValue());
			PreviewStretchWorker.busyFlagF = false;
		}
	}

	// values set by the preview worker; the busy flags keep the sliders' listeners out

	public void setBlackPoint(final double level) {

		// Also called from the step buttons with the slider's own level, which keeps the value and
		// moves only the window.
		PreviewStretchWorker.busyFlagB = true;
		centreBlack(level);
		PreviewStretchWorker.busyFlagB = false;
	}

	public void setWhitePoint(final double level) {

		PreviewStretchWorker.busyFlagC = true;
		centreWhite(level);
		PreviewStretchWorker.busyFlagC = false;
	}

	public void setStretchParam(final double level) {

		PreviewStretchWorker.busyFlagD = true;
		centreStretch(level);
		PreviewStretchWorker.busyFlagD = false;
	}

	public void setBasePedestal(final double level) {

		PreviewStretchWorker.busyFlagE = true;
		centreBase(level);
		PreviewStretchWorker.busyFlagE = false;
	}

	// values read by the preview worker and the slider update tasks

	public double getStretchParam() {

		return stretchParam;
	}

	public double getBlackPoint() {

		// Read from the slider, so the value is already snapped to the step and clamped to the
		// window.
		return brightnessSlider.getValue() * brightnessStep;
	}

	public double getBrightness() {

		return getBlackPoint();
	}

	public double getWhitePoint() {

		return wavelengthSlider.getValue() * stepDivisor;
	}

	public double getBandwidth() {

		return getWhitePoint();
	}

	public double getGammaValue() {

		// Position 0 gives 100, 3000 gives 0.1 and 4000 gives 0.01; moving the slider right lowers
		// gamma.
		return Math.pow(10.0D, (4000.0D - gammaSlider.getValue()) / 1000.0D) / 100.0D;
	}

	/** DDP stretch (ST). */
	public double getBasePedestal() {

		return stretchSlider.getValue() * stretchScale;
	}

	public double stretchLevel() {

		return getBasePedestal();
	}

	/** Base pedestal (BA). */
	public double getBaseFraction() {

		return blackSlider.getValue() * blackScale;
	}

	public double blackLevel() {

		return getBaseFraction();
	}

	/** Contrast (CON), the filter's tint curve. */
	public double getRangeValue() {

		return contrastSlider.getValue() * contrastStep;
	}

	public double getContrast() {

		return getRangeValue();
	}

	/** Highlight protection, the filter's sharpening slope. */
	public double getBgFraction() {

		// Tenths, so position 25 reads as 2.5, matching the PROTECT label.
		return protectSlider.getValue() / 10.0D;
	}

	/** Highlight (HL), the filter's exposure. */
	public double getSigmaValue() {

		return highlightSlider.getValue();
	}

	/** Saturation threshold (SAT.TH), a fraction of full level. */
	public double getToleranceValue() {

		// Position 40 reads as 0.40, shown by the SAT.TH label as 40%.
		return thresholdSlider.getValue() / 100.0D;
	}

	/** Sharpness (SHARP), the filter's blur radius. */
	public double getKernelValue() {

		return sharpnessSlider.getValue() / 10.0D;
	}

	/** Saturation (SAT), the filter's colour balance. */
	public double getContrastValue() {

		return satSlider.getValue() / 100.0D;
	}

	/** Takes the panel out of the viewer before the worker replaces it. */
	public void dispose() {

		// A panel never added to a container has no parent and only loses its children.
		final Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
		}
		// Detaches the children too, including the static preset box, so this panel no longer
		// holds them.
		removeAll();
	}
}
