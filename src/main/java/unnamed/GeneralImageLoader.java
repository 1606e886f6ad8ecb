/*
 * Runs one image-frame load as a SwingWorker. loadImage is called from doInBackground and picks an
 * ImageLoaderTask subclass by the exact pair of loadMode and imageType strings. It submits that
 * task to one of two shared single-thread executors, then polls it every 100 ms and rescales its
 * progress into this loader's own 5 to 99 range. Cancelling this loader cancels the task, and any
 * failure or cancellation makes loadImage return null instead of the task's Object[] result. For
 * linear and raw modes a failed task also opens an error dialog named after the mode and type.
 * done then logs the outcome to ConsolePanel and drops most references.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import talbeVik.ConsolePanel;

/*
 * Loads an image frame by handing it to the loader task that matches its image type and load mode...
 */

@SuppressWarnings("ALL")
public class GeneralImageLoader extends SwingWorker {

	/*
	 * Two single-thread executors that run the loader tasks, one for normal and one for priority loads...
	 */
    public static final ExecutorService normalExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both executors are static, so every GeneralImageLoader shares the same two queues. Within
     * each queue, tasks run one at a time in submission order, and a priority submission never
     * waits behind the normal queue.
     */
    public static final ExecutorService priorityExecutor = Executors.newSingleThreadExecutor();

	/*
	 * These first variables are used by both Linear & Non-Linear Loaders...
	 */
	protected String imageType;
	/**
	 * Must be non-null, since loadImage calls equals on it. Only "nonLinearImage", "linearImage"
	 * and "rawLinearImage" select a task; any other value leaves no task chosen.
	 */
	private String loadMode;
	/**
	 * Chooses the queue in loadImage: false submits to normalExecutor, true to priorityExecutor.
	 */
	private boolean priority;

	/*
	* This section contains variables used to load the image-frame
	*/
	protected File frameFile;  // the image-frame file to load
	/**
	 * Apart from frameFile and showProgress, loadImage does not read these fields itself. All of
	 * them are passed positionally to the selected task's constructor, so changing that parameter
	 * list means editing each of the fifteen construction calls.
	 */
	protected double blackPoint;
	protected double whitePoint;
	protected double gamma;
	protected boolean autoStretch;
	protected boolean forceCfa;
	protected boolean showProgress; // a boolean used to determine if the image viewer is updated while loading
	protected boolean useDark;
	protected boolean useBadPixelMap;
	protected boolean useBias;
	protected boolean useFlat;
	protected boolean applyRegistration;
	protected boolean normalize;
	protected boolean drizzle;

	/*
	* String variables passed on to the loader task...
	*/
	protected String demosaicAlgorithm;
	/**
	 * Forwarded unchanged; this class never interprets either string.
	 */
	protected String cfaPatternName;

	/*
	* Specific variables associated with each image frame...
	*/
	protected Object registrationTable[][][];
	/**
	 * Passed to the task together with registrationTable; this class never indexes into the table
	 * itself.
	 */
	protected int frameIndex;

	/*
	* This next section contains various File variables passed on to the loader task...
	*/
	protected File darkFile;
	protected File badPixelMapFile;
	protected File biasFile;
	protected File flatFile;

	/*
	* This section contains String keywords passed on to the loader task
	*/
	protected String darkImageType;
	protected String badPixelMapImageType;
	protected String biasImageType;
	protected String flatImageType;

	/*
	* misc variables
	*/
	protected Object normalizationData[];
	protected String normalizationMethod;
	protected String keywordF;
	/**
	 * Both scales are forwarded exactly as given, with no range check in this class.
	 */
	protected double pixelScale;
	protected double drizzleScale;
	protected String keywordH;
	protected boolean multiBandBlend;
	protected boolean bayerDrizzle;
	protected String blendMode;
	protected String resamplerName;

	/*
	* indexed keywords
	*/
	protected String compositionType;
	/**
	 * Forwarded as given; none of these values affects which task is chosen.
	 */
	protected String compositionOperation;
	protected boolean blendEnabled;
	protected double blendWeight;
	protected String frameType;

	/*
	* last few variables
	*/
	protected String dropShape;
	protected boolean scaleDark;
	/**
	 * Not nulled in done, so a finished loader still refers to this array.
	 */
	protected double[] darkScaleFactors;
	protected boolean flagO;

	/*
	* getter for the frameFile variable...
	*/
	public File getFrameFile() {
		return frameFile;
	}

	/*
	* getter for the scaleDark variable...
	*/
	public boolean isDarkScaled() {
		// scaleDark is a primitive and is not reset in done, so this returns the constructor value
		// even after the load has finished.
		return scaleDark;
	}

    // a constructor method for this class...
    public GeneralImageLoader(String imageType, String loadMode, boolean priority, File frameFile, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm,
		String cfaPatternName, boolean forceCfa, boolean showProgress, boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile,
		String biasImageType, boolean useFlat, File flatFile, String flatImageType, boolean applyRegistration, Object registrationTable[][][], int frameIndex, Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize,
		boolean drizzle, boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled,
		double blendWeight, String frameType, boolean scaleDark, double[] darkScaleFactors, boolean flagO) {

	    // Only stores the arguments, and no work starts until the worker is executed, which runs
	    // doInBackground and so loadImage. frameFile, loadMode and imageType must be non-null by
	    // then, because loadImage dereferences them before any check.
	    this.imageType = imageType;     // assign specific image type
	    this.loadMode = loadMode;  // assign specific load mode
		this.priority = priority;  // assign priority status
	    this.frameFile = frameFile;	    // assign the File object
		this.blackPoint = blackPoint;
		this.whitePoint = whitePoint;
		this.gamma = gamma;
		this.autoStretch = autoStretch;
		this.demosaicAlgorithm = demosaicAlgorithm;
		this.cfaPatternName = cfaPatternName;
		this.forceCfa = forceCfa;
		this.showProgress = showProgress;	    // assign boolean variable for showing progress
		this.useDark = useDark;
		this.useBias = useBias;
		this.useFlat = useFlat;
		this.darkFile = darkFile;  // assign the File object
	    this.badPixelMapFile = badPixelMapFile;  // assign the File object
		this.biasFile = biasFile;
		this.flatFile = flatFile;
	    this.darkImageType = darkImageType;  // assign the keyword string
		this.badPixelMapImageType = badPixelMapImageType;
		this.biasImageType = biasImageType;
		this.flatImageType = flatImageType;
		this.applyRegistration = applyRegistration;
	    // The array reference is stored, not copied, so changes the caller makes to the table
	    // later are seen by the task that receives it.
	    this.registrationTable = registrationTable;
	    this.frameIndex = frameIndex;
	    this.normalizationData = normalizationData;
		this.normalizationMethod = normalizationMethod;
		this.keywordF = keywordF;
		this.normalize = normalize;
		this.drizzle = drizzle;
		this.drizzleScale = drizzleScale;
		this.dropShape = dropShape;
		this.pixelScale = pixelScale;
		this.useBadPixelMap = useBadPixelMap;
		this.keywordH = keywordH;
		this.multiBandBlend = multiBandBlend;
		this.bayerDrizzle = bayerDrizzle;
		this.blendMode = blendMode;
		this.resamplerName = resamplerName;
	    this.compositionType = compositionType;
	    this.compositionOperation = compositionOperation;
		this.blendEnabled = blendEnabled;
		this.blendWeight = blendWeight;
	    this.frameType = frameType;
		this.scaleDark = scaleDark;
		this.darkScaleFactors = darkScaleFactors;
		this.flagO = flagO;

    }

	/*
	* This is the specific load operation that will actually be executed...
	*/
	public Object[] loadImage() {

		// initialize object that will hold data for load-process
		Object data[] = null;
		// Progress is set to 1 just below to show the load has begun. worker holds the one task
		// this call creates, and it stays null if no mode and type pair matches.
		ImageLoaderTask worker = null;

		// invoke setProgress() for the current GeneralImageLoader instance
		setProgress(Math.min(1, 100));

		// give an init-message...
		ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath());

		// show-progress...
		if (this.showProgress) {
			// Both calls happen only when showProgress is set. LoaderViewUpdater touches Swing
			// components, so it is queued on the event thread with invokeLater instead of running
			// here on the background thread.
			PreviewStretchWorker.scheduleUpdate(false);
			SwingUtilities.invokeLater(new LoaderViewUpdater(this));
		}

		// Dispatch is by exact, case-sensitive match on loadMode, then imageType. TIFF always gets
		// CalibrationPipelineWorker. FITS, CR2 and JPEG use one class for both nonLinearImage and
		// linearImage and another for rawLinearImage, while NEF gets a different class in each of
		// the three modes.
		if (this.loadMode.equals("nonLinearImage")) {

			// Each branch passes the same forty-five arguments in the same order; only the
			// constructed class differs.
			if (this.imageType.equals("FITS image")) {
				worker = new FitsImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				worker = new FullStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
		 	} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new ImagePipelineLoader(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new JpegCalibrationWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
		 	}

			// The task listens to its own events, and ImageLoaderTask.propertyChange copies each
			// "progress" value to TalbeVik.progressBar. Submitting to an executor instead of
			// calling execute keeps the task off SwingWorker's default pool and on the chosen
			// single-thread queue.
			if (worker != null) {
				worker.addPropertyChangeListener(worker);
				if (!this.priority){
					normalExecutor.submit(worker);
				} else {
					priorityExecutor.submit(worker);
				}
			}

		} else if (this.loadMode.equals("linearImage")) {

			// This mode differs from nonLinearImage only for NEF, where DetailedImageWorker takes
			// the place of ImagePipelineLoader.
			if (this.imageType.equals("FITS image")) {
				worker = new FitsImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				worker = new FullStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new DetailedImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new JpegCalibrationWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			}

			// Same registration and submission as in the other two mode branches; a change to one
			// of the three blocks has to be repeated in the others.
			if (worker != null) {
				worker.addPropertyChangeListener(worker);
				if (!this.priority){
					normalExecutor.submit(worker);
				} else {
					priorityExecutor.submit(worker);
				}
			}

		} else if (this.loadMode.equals("rawLinearImage")) {

			// Raw mode swaps in a different class for every type except TIFF, which keeps
			// CalibrationPipelineWorker.
			if (this.imageType.equals("FITS image")) {
				worker = new FitsLoader(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
		 	} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				worker = new QuickStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new BasicImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new ImageCalibrationWorker2(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.demosaicAlgorithm, this.cfaPatternName, this.forceCfa, this.showProgress, this.useDark, this.darkFile, this.darkImageType, this.useBadPixelMap, this.badPixelMapFile, this.badPixelMapImageType, this.useBias, this.biasFile, this.biasImageType, this.useFlat, this.flatFile, this.flatImageType, this.applyRegistration, this.registrationTable, this.frameIndex, this.normalizationData, this.normalizationMethod, this.keywordF, this.normalize, this.drizzle, this.bayerDrizzle, this.pixelScale, this.drizzleScale, this.dropShape, this.multiBandBlend, this.keywordH, this.blendMode, this.resamplerName, this.compositionType, this.compositionOperation, this.blendEnabled, this.blendWeight, this.frameType, this.scaleDark, this.darkScaleFactors, this.flagO);
			}

			if (worker != null) {
				worker.addPropertyChangeListener(worker);
				if (!this.priority){
					normalExecutor.submit(worker);
				} else {
					priorityExecutor.submit(worker);
				}
			}

		}

		// Progress 5 marks the task as queued; the remaining 94 points follow the task's own
		// progress in the loop below.
		setProgress(Math.min(5, 100));

		// Polls instead of blocking on get, so this loader keeps reporting progress and notices
		// its own cancellation while the task runs. The loop ends only once the task is done, and
		// a cancelled task also counts as done.
		while (!worker.isDone()) {
			try {
				// An interrupt during the sleep is swallowed and polling continues; the exit
				// depends only on the task's state.
				Thread.sleep(100L);
			} catch (InterruptedException ignore) {}
			// Maps task progress 0–100 onto 5–99. For 50 this gives 5 + 50 × 0.94 = 52, for 100 it
			// gives 5 + 94 = 99, and the cast truncates, so 33 gives 36.02 → 36.
			setProgress(Math.min((int) ((5 + (worker.getProgress() * 0.94))), 100));
			// When this loader has been cancelled, the cancel is passed on to the task, which also
			// interrupts it if it is running. Detaching the listener stops it writing to the
			// progress bar, and since the task is now done the loop exits on its next check.
			if (isCancelled() == true){
				worker.cancel(true);
				worker.removePropertyChangeListener(worker);
			}
		}

		try {
			// Reached only after isDone is true, so get returns at once with the task's Object[]
			// result or throws.
			data = (Object[]) worker.get();
		} catch (InterruptedException ignore) {
			// Every catch here cancels this loader, so the isCancelled check below turns any
			// failure into a null return.
			cancel(true);
		} catch (ExecutionException e) {
			// The task name shown in the error dialog is chosen from mode and type. In
			// nonLinearImage mode no dialog is shown here, only the cancel below.
			if (this.loadMode.equals("linearImage")) {
				if (this.imageType.equals("FITS image")) {
					WorkerErrorDialog.showWorkerError(e, new String("FitsLinearImageLoaderTask"));
				} else if (this.imageType.equals("TIFF image")) {
					WorkerErrorDialog.showWorkerError(e, new String("TiffImageLoaderTask"));
				} else if (this.imageType.equals("Canon CR2 image")) {
					WorkerErrorDialog.showWorkerError(e, new String("CR2LinearImageLoaderTask"));
				} else if (this.imageType.equals("Nikon NEF image")) {
					WorkerErrorDialog.showWorkerError(e, new String("NEFLinearImageLoaderTask"));
				} else if (this.imageType.equals("JPEG image")) {
					WorkerErrorDialog.showWorkerError(e, new String("JPEGImageLoaderTask"));
				}
			} else if (this.loadMode.equals("rawLinearImage")) {
				if (this.imageType.equals("FITS image")) {
					WorkerErrorDialog.showWorkerError(e, new String("FitsRawImageLoaderTask"));
				} else if (this.imageType.equals("TIFF image")) {
					WorkerErrorDialog.showWorkerError(e, new String("TiffRawImageLoaderTask"));
				} else if (this.imageType.equals("Canon CR2 image")) {
					WorkerErrorDialog.showWorkerError(e, new String("CR2RawImageLoaderTask"));
				} else if (this.imageType.equals("Nikon NEF image")) {
					WorkerErrorDialog.showWorkerError(e, new String("NEFRawImageLoaderTask"));
				} else if (this.imageType.equals("JPEG image")) {
					WorkerErrorDialog.showWorkerError(e, new String("JPEGRawImageLoader"));
				}
			}
			// data is still null at this point, and cancelling makes loadImage return null and
			// makes done log a cancellation instead of a success.
			cancel(true);
		} catch (CancellationException e) {
			// Reached when the task was cancelled, either by the loop above or by
			// ImageLoaderTask's constructor when frameFile does not exist. A task cancelled before
			// it runs still reports done, so the loop exits and get throws here.
			cancel(true);
		}

		// Removing the listener again is a no-op when the loop already did so. Dropping the
		// reference lets the finished task and its data be collected.
		worker.removePropertyChangeListener(worker);
		worker = null;

		// True after any cancel call above or an outside cancel, so callers get null whenever the
		// load did not complete.
		if (isCancelled()) {
			return null;
		}

		// Progress reaches 100 only on this success path.
		setProgress(Math.min(100, 100));

        // Returned as the task produced it; this loader neither copies nor inspects the array.
        return data;
	}

	/**
	 * Runs on the Swing event thread after doInBackground ends, and get here only reports how this
	 * loader finished.
	 */
	@Override
	public void done() {
		try {
			get();
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: frame " + this.frameFile.getAbsolutePath() + " was loaded successfully");
		} catch (InterruptedException ignore) {
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath() + " was interrupted");
		} catch (ExecutionException e) {
			// An ExecutionException here comes from loadImage itself, since the task's own
			// failures were already turned into cancellation inside loadImage.
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath() + " encountered an execution exception");
			WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
		} catch (CancellationException ignore) {
			// Each failure caught in loadImage ends up here, because each of those catches cancels
			// this loader.
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: cancelled loading frame " + this.frameFile.getAbsolutePath());
		}

		// clear as many variable objects as possible
		this.imageType = null;
		// References are dropped after completion so large arrays such as registrationTable and normalizationData
		// are not kept alive by a finished worker; frameFile is kept, so getFrameFile still works
		// afterwards.
		this.loadMode = null;
		this.demosaicAlgorithm = null;
		this.cfaPatternName = null;
		this.darkFile = null;
		this.badPixelMapFile = null;
		this.biasFile = null;
		this.flatFile = null;
		this.darkImageType = null;
		this.badPixelMapImageType = null;
		this.biasImageType = null;
		this.flatImageType = null;
		// This only drops the loader's reference. The task got the same array and keeps it until
		// its own done clears it.
		this.registrationTable = null;
		this.normalizationData = null;
		this.normalizationMethod = null;
		this.keywordF = null;
		this.keywordH = null;
		this.blendMode = null;
		this.resamplerName = null;
		this.compositionType = null;
		this.compositionOperation = null;
		this.frameType = null;
		this.dropShape = null;
	}


	/**
	 * Called by SwingWorker on a background thread, and the returned array, or null, is what get
	 * yields in done and to any caller.
	 */
	@Override
	public Object doInBackground() {
		return loadImage();
	}

}
