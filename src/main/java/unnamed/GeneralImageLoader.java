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
     * Both executors are single-threaded, so loads submitted to the same one run strictly one
     * after another in submit order, and a priority load never waits behind queued normal loads.
     */
    public static final ExecutorService priorityExecutor = Executors.newSingleThreadExecutor();

	/*
	 * These first variables are used by both Linear & Non-Linear Loaders...
	 */
	protected String imageType;
	/**
	 * Must be "nonLinearImage", "linearImage" or "rawLinearImage"; any other value leaves no
	 * worker created and loadImage fails at the wait loop.
	 */
	private String loadMode;
	private boolean priority;

	/*
	* This section contains variables used to load the image-frame
	*/
	protected File frameFile;  // the image-frame file to load
	protected double blackPoint;
	protected double whitePoint;
	protected double gamma;
	protected boolean autoStretch;
	protected boolean verbose;
	protected boolean showProgress; // a boolean used to determine if the image viewer is updated while loading
	protected boolean flipVertical;
	protected boolean calibrate;
	protected boolean subtractDark;
	protected boolean subtractFlat;
	protected boolean debayer;
	protected boolean normalize;
	protected boolean cropToRegion;

	/*
	* String variables passed on to the loader task...
	*/
	protected String instrumentName;
	protected String cameraModel;

	/*
	* Specific variables associated with each image frame...
	*/
	protected Object dataCube[][][];
	protected int frameIndex;

	/*
	* This next section contains various File variables passed on to the loader task...
	*/
	protected File extraData;
	protected File darkFile;
	protected File biasFile;
	protected File maskFile;

	/*
	* This section contains String keywords passed on to the loader task
	*/
	protected String keywordB;
	protected String keywordC;
	protected String keywordD;
	protected String keywordE;

	/*
	* misc variables
	*/
	protected Object headerData[];
	protected String keywordF;
	protected String keywordG;
	protected double scaleX;
	protected double scaleY;
	protected String keywordH;
	protected boolean flagK;
	protected boolean flagL;
	protected String keywordI;
	protected String keywordJ;

	/*
	* indexed keywords
	*/
	protected String keywordK;
	protected String keywordL;
	protected boolean flagM;
	protected double offsetValue;
	protected String keywordM;

	/*
	* last few variables
	*/
	protected String keywordP;
	protected boolean flagN;
	protected double[] sampleValues;
	protected boolean flagO;

	/*
	* getter for the frameFile variable...
	*/
	public File getFrameFile() {
		return frameFile;
	}

	/*
	* getter for the flagN variable...
	*/
	public boolean isCropped() {
		return flagN;
	}

    // a constructor method for this class...
    public GeneralImageLoader(String imageType, String loadMode, boolean priority, File frameFile, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String instrumentName,
		String cameraModel, boolean verbose, boolean showProgress, boolean flipVertical, File extraData, String keywordB, boolean calibrate, File darkFile, String keywordC, boolean subtractDark, File biasFile,
		String keywordD, boolean subtractFlat, File maskFile, String keywordE, boolean debayer, Object dataCube[][][], int frameIndex, Object[] headerData, String keywordF, String keywordG, boolean normalize,
		boolean cropToRegion, boolean flagL, double scaleX, double scaleY, String keywordP, boolean flagK, String keywordH, String keywordI, String keywordJ, String keywordK, String keywordL, boolean flagM,
		double offsetValue, String keywordM, boolean flagN, double[] sampleValues, boolean flagO) {

	    this.imageType = imageType;     // assign specific image type
	    this.loadMode = loadMode;  // assign specific load mode
		this.priority = priority;  // assign priority status
	    this.frameFile = frameFile;	    // assign the File object
		this.blackPoint = blackPoint;
		this.whitePoint = whitePoint;
		this.gamma = gamma;
		this.autoStretch = autoStretch;
		this.instrumentName = instrumentName;
		this.cameraModel = cameraModel;
		this.verbose = verbose;
		this.showProgress = showProgress;	    // assign boolean variable for showing progress
		this.flipVertical = flipVertical;
		this.subtractDark = subtractDark;
		this.subtractFlat = subtractFlat;
		this.extraData = extraData;  // assign the File object
	    this.darkFile = darkFile;  // assign the File object
		this.biasFile = biasFile;
		this.maskFile = maskFile;
	    this.keywordB = keywordB;  // assign the keyword string
		this.keywordC = keywordC;
		this.keywordD = keywordD;
		this.keywordE = keywordE;
		this.debayer = debayer;
	    this.dataCube = dataCube;
	    this.frameIndex = frameIndex;
	    this.headerData = headerData;
		this.keywordF = keywordF;
		this.keywordG = keywordG;
		this.normalize = normalize;
		this.cropToRegion = cropToRegion;
		this.scaleY = scaleY;
		this.keywordP = keywordP;
		this.scaleX = scaleX;
		this.calibrate = calibrate;
		this.keywordH = keywordH;
		this.flagK = flagK;
		this.flagL = flagL;
		this.keywordI = keywordI;
		this.keywordJ = keywordJ;
	    this.keywordK = keywordK;
	    this.keywordL = keywordL;
		this.flagM = flagM;
		this.offsetValue = offsetValue;
	    this.keywordM = keywordM;
		this.flagN = flagN;
		this.sampleValues = sampleValues;
		this.flagO = flagO;

    }

	/*
	* This is the specific load operation that will actually be executed...
	*/
	public Object[] loadImage() {

		// initialize object that will hold data for load-process
		Object data[] = null;
		ImageLoaderTask worker = null;

		// invoke setProgress() for the current GeneralImageLoader instance
		setProgress(Math.min(1, 100));

		// give an init-message...
		ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath());

		// show-progress...
		if (this.showProgress) {
			PreviewStretchWorker.scheduleUpdate(false);
			SwingUtilities.invokeLater(new LoaderViewUpdater(this));
		}

		if (this.loadMode.equals("nonLinearImage")) {

			// The image type must match one of these exact strings; an unmatched type leaves
			// worker null, so the submit is skipped and the wait loop below throws a
			// NullPointerException.
			if (this.imageType.equals("FITS image")) {
				worker = new FitsImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				worker = new FullStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
		 	} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new ImagePipelineLoader(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new JpegCalibrationWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
		 	}

			if (worker != null) {
				// The worker listens to its own property changes, so its progress events reach the
				// shared progress bar; the listener is removed again once the load ends.
				worker.addPropertyChangeListener(worker);
				// The priority flag only chooses which single-thread queue runs the load; the
				// worker is never run on this thread.
				if (!this.priority){
					normalExecutor.submit(worker);
				} else {
					priorityExecutor.submit(worker);
				}
			}

		} else if (this.loadMode.equals("linearImage")) {

			if (this.imageType.equals("FITS image")) {
				worker = new FitsImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				// For CR2 and NEF the linear mode uses different worker classes than the
				// non-linear mode, while FITS, TIFF and JPEG share the same worker across both
				// modes.
				worker = new FullStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new DetailedImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new JpegCalibrationWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			}

			if (worker != null) {
				worker.addPropertyChangeListener(worker);
				if (!this.priority){
					normalExecutor.submit(worker);
				} else {
					priorityExecutor.submit(worker);
				}
			}

		} else if (this.loadMode.equals("rawLinearImage")) {

			if (this.imageType.equals("FITS image")) {
				worker = new FitsLoader(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
		 	} else if (this.imageType.equals("TIFF image")) {
				worker = new CalibrationPipelineWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("Canon CR2 image")) {
				worker = new QuickStackProcessor(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("Nikon NEF image")) {
				worker = new BasicImageWorker(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
			} else if (this.imageType.equals("JPEG image")) {
				worker = new ImageCalibrationWorker2(this.frameFile, this.blackPoint, this.whitePoint, this.gamma, this.autoStretch, this.instrumentName, this.cameraModel, this.verbose, this.showProgress, this.flipVertical, this.extraData, this.keywordB, this.calibrate, this.darkFile, this.keywordC, this.subtractDark, this.biasFile, this.keywordD, this.subtractFlat, this.maskFile, this.keywordE, this.debayer, this.dataCube, this.frameIndex, this.headerData, this.keywordF, this.keywordG, this.normalize, this.cropToRegion, this.flagL, this.scaleX, this.scaleY, this.keywordP, this.flagK, this.keywordH, this.keywordI, this.keywordJ, this.keywordK, this.keywordL, this.flagM, this.offsetValue, this.keywordM, this.flagN, this.sampleValues, this.flagO);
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

		// Progress 0 to 5 covers setup on this thread, and the remaining range is filled from the
		// inner worker's progress below.
		setProgress(Math.min(5, 100));

		// worker is assumed non-null here; every mode and type combination that reaches this loop
		// must have created a worker.
		while (!worker.isDone()) {
			try {
				// Polls every 100 ms instead of blocking on get(), so cancellation of this loader
				// is noticed and passed on to the inner worker while it runs.
				Thread.sleep(100L);
			} catch (InterruptedException ignore) {}
			// Maps the worker's 0 to 100 progress onto 5 to 99, for example 50 becomes 5 + 47 =
			// 52, leaving 100 for the end of this method.
			setProgress(Math.min((int) ((5 + (worker.getProgress() * 0.94))), 100));
			// Cancelling the inner worker with interruption is repeated on every pass while it is
			// still running, since the loop only ends once it reports done.
			if (isCancelled() == true){
				worker.cancel(true);
				worker.removePropertyChangeListener(worker);
			}
		}

		try {
			// After a cancel this get() throws CancellationException, which is caught below and
			// marks this loader cancelled as well.
			data = (Object[]) worker.get();
		} catch (InterruptedException ignore) {
			cancel(true);
		} catch (ExecutionException e) {
			// The dialog names the failing task by mode and type; non-linear loads match no branch
			// here, so they show no dialog but are still cancelled.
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
			// Any failure of the inner worker cancels this loader, so loadImage returns null
			// instead of partial data.
			cancel(true);
		} catch (CancellationException e) {
			cancel(true);
		}

		// Removing the self-listener after the load keeps a finished worker from firing more
		// progress updates into the shared progress bar.
		worker.removePropertyChangeListener(worker);
		worker = null;

		// A cancelled loader returns null, so callers must treat null as "not loaded".
		if (isCancelled()) {
			return null;
		}

		setProgress(Math.min(100, 100));

        return data;
	}

	@Override
	public void done() {
		try {
			get();
			// get() rethrows the outcome of doInBackground, so exactly one of these messages is
			// logged for the frame; the frameFile null checks guard the log lines only.
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: frame " + this.frameFile.getAbsolutePath() + " was loaded successfully");
		} catch (InterruptedException ignore) {
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath() + " was interrupted");
		} catch (ExecutionException e) {
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: loading frame " + this.frameFile.getAbsolutePath() + " encountered an execution exception");
			// Only an execution failure is shown to the user; interruption and cancellation are
			// just logged.
			WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
		} catch (CancellationException ignore) {
			if (this.frameFile != null) ConsolePanel.writeLine("GENERAL IMAGE LOADER: cancelled loading frame " + this.frameFile.getAbsolutePath());
		}

		// clear as many variable objects as possible
		this.imageType = null;
		// References are dropped after completion so large arrays such as dataCube and headerData
		// are not kept alive by a finished worker; frameFile is kept, so getFrameFile still works
		// afterwards.
		this.loadMode = null;
		this.instrumentName = null;
		this.cameraModel = null;
		this.extraData = null;
		this.darkFile = null;
		this.biasFile = null;
		this.maskFile = null;
		this.keywordB = null;
		this.keywordC = null;
		this.keywordD = null;
		this.keywordE = null;
		this.dataCube = null;
		this.headerData = null;
		this.keywordF = null;
		this.keywordG = null;
		this.keywordH = null;
		this.keywordI = null;
		this.keywordJ = null;
		this.keywordK = null;
		this.keywordL = null;
		this.keywordM = null;
		this.keywordP = null;
	}


	@Override
	public Object doInBackground() {
		// Runs the whole dispatch and wait on the SwingWorker background thread, so the polling
		// loop never blocks the event thread.
		return loadImage();
	}

}
