package unnamed;

import talbeVik.TalbeVik;

/**
 * Settings of one "save calibrated lights" run (SaveCalibratedLightsTask), taken from the last
 * calibration run of the panel. The lights are calibrated with their assigned masters and saved
 * as they are: no median filter, alignment, gradient removal or channel split.
 */
public class CalibrationOptions {

	/** Frame type written into the header of a saved calibrated light. */
	static final String calibratedLight = "calibrated light";
	/** Colour space tag passed to the saver. */
	static final String defaultColorSpace = "sRGB";

	/** An inactive set cancels the task before anything is loaded. */
	boolean active = true;
	/** Progress window of the run; the task closes it when it ends. */
	ProgressDialog console;

	/**
	 * All four stay false, because the constructor sets none of them.
	 */
	boolean alignFrames, medianFilter, removeGradients, splitChannels;
	/** Black point, white point and gamma of the linear load. */
	double outputOptions = 1.0, cropRegion = 1.0, flip = 1.0;
	boolean darkMode;
	/** The demosaic method; replaced by the default pattern when no processing is requested. */
	String cfaPattern;
	/** The forced CFA pattern, used when useDetectedCfa is set. */
	String cfaOverride;
	boolean useDetectedCfa;
	Object[] scaleOption = CalibrationPanel.emptyArgs;
	String neutralize = CalibrationPanel.optionTitle;
	String darkOption = CalibrationPanel.optionMessage;
	boolean flatMode;
	String resampler;
	String projection;
	/** Passed on to the frame details updaters of the saved lights. */
	boolean detailsTarget;

	/**
	 * The demosaic method and CFA settings are read once, here. Changes made in the panel
	 * afterwards do not reach this run.
	 */
	CalibrationOptions(CalibrationPanel panel, ProgressDialog console) {
		this.console = console;
		cfaPattern = WorkerPools.currentDebayer;
		useDetectedCfa = panel.useBiasFrames;
		cfaOverride = panel.frameSelection;
	}

	/**
	 * Starts SaveCalibratedLightsTask for the lights with their assigned masters, with its own
	 * progress window; the task waits until the panel's calibration run has ended.
	 */
	public static void saveCalibratedLights(CalibrationPanel panel) {
		// The dialog is started before the task runs, so progress messages have a window to go to.
		ProgressDialog console = new ProgressDialog(TalbeVik.mainFrame, "2) CALIBRATE",
				"2) CALIBRATE: saving calibrated lights", true, true, TalbeVik.progressIcon);
		console.start();
		// execute returns at once. The saving itself runs on a SwingWorker thread.
		new SaveCalibratedLightsTask(new CalibrationOptions(panel, console)).execute();
	}
}
