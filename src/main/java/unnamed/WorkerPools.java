/*
 * Holds program-wide state as public statics that jobs, panels and workers read and write by name.
 * These include executors sized by the processor count, frame lists with per-type file arrays and
 * counts, crop, selection and session values, shared Swing components and flags. clearFrames
 * rebuilds the per-type arrays from frameRows through framesOfType and frameTypeOf. checkSettings,
 * reached under several wrapper names, disables the workflow buttons while a job runs and
 * re-enables those it disabled, touching buttons only on the event thread. Most other methods set
 * a flag, forward to another method or write a line to standard output through log. Apart from the
 * atomic counters, the semaphore and STATE_LOCK, the fields carry no synchronization.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import javax.swing.*;
import javax.swing.event.ListSelectionListener;
import org.jfree.chart.ChartPanel;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

/**
 * The main class's program-wide state under the name WorkerPools: the root of the main class's
 * hierarchy, holding the members used under this name and those used under several of its names.
 */
public class WorkerPools {

	/** Threads each fixed pool runs. */
	public static final int THREADS = Runtime.getRuntime().availableProcessors();

	/** Guards the settings check between lock() and unlock(). */
	private static final ReentrantLock STATE_LOCK = new ReentrantLock();

	/** The step the log lines currently belong to. */
	private static String currentStep = "";

	/** Whether a running job has disabled the buttons of the workflow tabs, and which it disabled. */
	private static boolean controlsLocked;
	/**
	 * Records the buttons lockButtons disabled, so re-enabling restores only those and leaves
	 * buttons that were disabled beforehand alone. It is changed only inside checkSettings'
	 * Runnable, which runs on the event thread.
	 */
	private static final List<AbstractButton> lockedButtons = new ArrayList<>();

	/** The image viewer's stretch, which the jobs read under each of these names. */
	public static StretchSliderPanel stretchPanel = new StretchSliderPanel();
	/**
	 * All nine names point to one StretchSliderPanel, so a slider moved through any name is the
	 * slider every job reads. Assigning a new panel to one name would leave the others on the old
	 * one.
	 */
	public static StretchSliderPanel kappaControls = stretchPanel, levelControls = stretchPanel,
			levelSliders = stretchPanel, offsetPanel = stretchPanel, scaleControls = stretchPanel,
			scalePanel = stretchPanel, settingsPanel = stretchPanel, stretchControls = stretchPanel;

	/** The Open* command FrameOpenListener is handling. */
	public String currentAction;

	public static Object[][] activatedMachines;
	/** The running frame list updates (FrameDetailsUpdater): the stages that read the frame list wait for none. */
	public static AtomicInteger activeTasks = new AtomicInteger();
	/**
	 * resetWorkers sets this to 0 in place.
	 */
	public static AtomicInteger activeWorkers = new AtomicInteger();
	public static boolean adjusting;
	/**
	 * Each fixed pool here is created when the class initializes and starts threads only as tasks
	 * arrive, up to THREADS each. Once all its threads are busy, further tasks wait in an
	 * unbounded queue.
	 */
	public static ExecutorService alignPool = Executors.newFixedThreadPool(THREADS);
	public static BusyIndicator alternateIndicator = new BusyIndicator();
	public static Object[] analysisArrays;
	public static Object[][][] analysisData;
	public static ExecutorService analysisExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService analysisPool = Executors.newFixedThreadPool(THREADS);
	public static Object[][] analysisRows;
	public static boolean animating;
	public static List<Object> areaBoxes;
	public static ExecutorService backgroundCalibrationExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService backgroundExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService backgroundPool = Executors.newFixedThreadPool(THREADS);
	public static int badPixelCount;
	public static ExecutorService badPixelExecutor = Executors.newFixedThreadPool(THREADS);
	public static File[] badPixelFiles;
	public static ExecutorService bandPool = Executors.newFixedThreadPool(THREADS);
	public static boolean batchActive;
	public static int biasCount;
	public static File[] biasFiles;
	public static int biasNormCount;
	public static ExecutorService blackPointExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService blockingPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService bpmPool = Executors.newFixedThreadPool(THREADS);
	/**
	 * Starts true; prepare sets it to false and finishRun sets it to true again.
	 */
	public static boolean busy = true;
	public static BusyIndicator busyIndicator = new BusyIndicator();
	public static Object[] cachedData;
	public static String calibrateFlag;
	public static ExecutorService calibrationExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService calibrationPool = Executors.newFixedThreadPool(THREADS);
	public static Object[][] calibrationSelections;
	public static Object calibrationSettings;
	public static boolean calibrationsReady = true;
	public static ImageCanvas canvas;
	public static ExecutorService cfaCreatorPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService cfaExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService cfaHoleFixerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService cfaHoleFixPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService cfaImagePool = Executors.newFixedThreadPool(THREADS);
	public static List<Object> channelKeys = new ArrayList<>();
	public static List<Object> channelList;
	public static List<String> channelNames = new ArrayList<>();
	public static ExecutorService channelPool = Executors.newFixedThreadPool(THREADS);
	public static Object[][] channelSessions;
	public static boolean chartHidden;
	public static JPanel chartsPanel = new JPanel();
	public static JCheckBox colorCheckBox = new JCheckBox("RGB histogram");
	public static Object columnRows;
	public static int completedJobs;
	public static Object composition;
	public static String compositionPolicy;
	public static boolean compositionReady;
	public static JPanel controlsPanel = new JPanel();
	/**
	 * SelectiveColorLoadWorker runs its float conversion on this pool.
	 */
	public static ExecutorService conversionExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService converterExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService converterPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService convolutionPool = Executors.newFixedThreadPool(THREADS);
	public static boolean countsReady;
	public static Object countTasks;
	public static int cropBottom;
	public static int cropLeft;
	public static int cropMaxX;
	public static int cropMaxY;
	public static int cropMinX;
	public static int cropMinY;
	public static MouseAdapter cropMouseListener;
	public static boolean cropping;
	public static boolean cropReady;
	public static int cropRight;
	public static File cropSourceFile;
	public static int cropTop;
	public static int cropX1;
	public static int cropX2;
	public static int cropY1;
	public static int cropY2;
	public static Object cubeData;
	public static String currentDebayer;
	public static Object curveCache;
	public static int darkCount;
	public static File[] darkFiles;
	public static int darkFlatCount;
	public static File[] darkFlatFiles;
	public static int darkNormCount;
	public static ExecutorService dataExecutor = Executors.newFixedThreadPool(THREADS);
	public static Object dataRows;
	public static ExecutorService ddcPool = Executors.newFixedThreadPool(THREADS);
	public static String debayerFlag;
	public static String defaultCompositionMode;
	public static JPanel defaultView = new JPanel();
	public static ExecutorService demosaicExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService demosaicPool = Executors.newFixedThreadPool(THREADS);
	public static Object[][][] detailData;
	public static ExecutorService detailsExecutor = Executors.newFixedThreadPool(THREADS);
	public static JPanel detailsPanel = new JPanel();
	public static ExecutorService detailsPool = Executors.newFixedThreadPool(THREADS);
	public static double displayScale;
	public static int doneJobs;
	public static int endX;
	public static int endY;
	public static int errorCount;
	public static ExecutorService estimateExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService estimatorPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService estimators = Executors.newFixedThreadPool(THREADS);
	/**
	 * The cached pools (executor, taskExecutor, workerExecutor, workerPool) start a new thread
	 * whenever none is idle, so they have no thread limit. Their idle threads end after 60
	 * seconds.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static int failedJobs;
	public static String fastMode;
	public static JList<Object> fileList = new JList<>();
	public static Object[][] fileTable;
	public static Object filterBuffer;
	public static ExecutorService filterExecutor = Executors.newFixedThreadPool(THREADS);
	/**
	 * The cast holds because newFixedThreadPool returns a ThreadPoolExecutor, which exposes the
	 * queue and the active count; integratorPool is cast the same way.
	 */
	public static java.util.concurrent.ThreadPoolExecutor filterPool = (java.util.concurrent.ThreadPoolExecutor) Executors.newFixedThreadPool(THREADS);
	public static ExecutorService finalPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService fitsConverterPool = Executors.newFixedThreadPool(THREADS);
	/**
	 * One saver per format, FITS here and TIFF in imageExporter, shared by every caller.
	 */
	public static GeneralImageSaver fitsExporter = new GeneralImageSaver("FITS");
	public static ExecutorService flatAnalyserExecutor = Executors.newFixedThreadPool(THREADS);
	public static int flatCount;
	public static int flatDarkNormCount;
	public static File[] flatFiles;
	public static int flatNormCount;
	public static Object flatResults;
	public static Object flatSettings;
	public static boolean forceCfa;
	public static Object[][] frameCache;
	public static int frameCount;
	public static Object[][] frameData;
	public static ExecutorService frameDetailsExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService frameDetailsPool = Executors.newFixedThreadPool(THREADS);
	public static Object[][] frameEntries;
	public static ExecutorService frameExecutor = Executors.newFixedThreadPool(THREADS);
	public static Object[][] frameList;
	public static boolean frameLoaded;
	public static Object[][] frameMetaData;
	public static Object frameNames;
	public static Object[][] frameParams;
	public static Object[][] frameRecords;
	/**
	 * Each row holds a label in column 1, such as "dark flat 003 STAR", and the frame's File in
	 * column 2. framesOfType groups the files by the label's frame type.
	 */
	public static Object[][] frameRows;
	public static ExecutorService frameSaverPool = Executors.newFixedThreadPool(THREADS);
	public static boolean frameSelected;
	/**
	 * SelectiveColorLoadWorker removes this listener from frameSelectionModel while its tool is
	 * open and adds it back in done(). Both fields stay null until assigned elsewhere.
	 */
	public static ListSelectionListener frameSelectionListener;
	public static ListSelectionModel frameSelectionModel;
	public static Object[][] frameSlots;
	public static Object[][] framesTable;
	public static Object[][] frameStatsTable;
	/**
	 * Column 0 of each row holds the frame's File. SelectiveColorLoadWorker writes crop
	 * coordinates into column 10 of the row whose path matches.
	 */
	public static Object[][] frameTable;
	public static JTable frameTableView = new JTable();
	/**
	 * createGlViewer sets this, and UiRefresher calls createGlViewer when the OpenGL viewer is
	 * active and none exists. disposeGlViewer sets it back to null.
	 */
	public static ImageCanvas glViewer;
	public static boolean hasPreviousResults;
	public static boolean hasWorkingDir;
	public static JComponent headerComponent = new JPanel();
	public static List<Object> headerKeys = new ArrayList<>();
	public static Object headerRows;
	public static Object histogramCache;
	public static boolean histogramDocked;
	public static JPanel histogramPanel = new JPanel();
	public static boolean histogramPending;
	public static JComponent histogramTitle = new JPanel();
	public static ExecutorService holeFixerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService holeFixExecutor = Executors.newFixedThreadPool(THREADS);
	public static ImageCanvas imageCanvas;
	public static ExecutorService imageConverterPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService imageCreatorExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService imageExecutor = Executors.newFixedThreadPool(THREADS);
	public static GeneralImageSaver imageExporter = new GeneralImageSaver("TIFF");
	public static int imageHeight;
	public static boolean imageLoading;
	/**
	 * UiRefresher creates this when the Swing viewer is needed and none exists.
	 */
	public static ImageViewPanel imagePanel;
	public static ExecutorService imageSaverPool = Executors.newFixedThreadPool(THREADS);
	public static int imageWidth;
	public static JPanel infoPanel = new JPanel();
	public static int integrationCount;
	public static ExecutorService integrationExecutor = Executors.newFixedThreadPool(THREADS);
	public static File[] integrationFiles;
	public static ExecutorService integrationPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService integratorExecutor = Executors.newFixedThreadPool(THREADS);
	public static java.util.concurrent.ThreadPoolExecutor integratorPool = (java.util.concurrent.ThreadPoolExecutor) Executors.newFixedThreadPool(THREADS);
	public static ExecutorService invertExecutor = Executors.newFixedThreadPool(THREADS);
	public static AtomicInteger jobCounter = new AtomicInteger();
	public static Object kernelCache;
	public static File lastDirectory;
	public static File lastFile;
	public static int lastFileIndex;
	public static Object[][] lastResults;
	public static File lastSelectedFile;
	public static int lastSelectedIndex;
	public static String[] licenseInfo;
	public static String lightCorrection;
	public static int lightCount;
	public static File[] lightFiles;
	public static int lightNormCount;
	public static Object[][] lightsTable;
	public static Object[][] lightTable;
	public static boolean listReady;
	public static String loaderSetting;
	public static String loaderSettings;
	public static boolean loadingComplete = true;
	public static boolean loadInProgress;
	public static ExecutorService locationExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService locationPool = Executors.newFixedThreadPool(THREADS);
	public static JCheckBox logCheckBox = new JCheckBox("log histogram");
	public static int masterBiasCount;
	public static Object masterBiases;
	public static File[] masterBiasFiles;
	public static int masterDarkCount;
	public static File[] masterDarkFiles;
	public static int masterDarkFlatCount;
	public static File[] masterDarkFlatFiles;
	public static Object masterDarks;
	public static Object[][][] masterData;
	public static int masterFlatCount;
	public static File[] masterFlatFiles;
	public static Object masterFlatScale;
	public static boolean masterFound;
	public static Object[][] masterTable;
	public static Object matrixCube;
	public static Object matrixTable;
	public static Object[][] measureData;
	public static ExecutorService medianPool = Executors.newFixedThreadPool(THREADS);
	public static Object[] metadata;
	public static ExecutorService metadataPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService modelCalibrationExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService neutralizerExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService neutralizerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService noiseExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService noisePool = Executors.newFixedThreadPool(THREADS);
	public static int normalizationCount;
	public static File[] normalizationFiles;
	public static ExecutorService normalizationPool = Executors.newFixedThreadPool(THREADS);
	public static Object[] normalizationRows;
	public static Object normalizedFrames;
	public static ExecutorService normalizeExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService normalizerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService notifyExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService outlierExecutor = Executors.newFixedThreadPool(THREADS);
	public static JLabel outputLabel = new JLabel();
	public static Object[][] overrides;
	public static boolean panelsHidden;
	public static Object pathList;
	public static int peakCount;
	public static AtomicInteger pendingCount = new AtomicInteger();
	public static File pendingFile;
	public static int pendingIndex;
	public static AtomicInteger pendingJobs = new AtomicInteger();
	public static boolean pendingRefresh;
	public static AtomicInteger pendingTasks = new AtomicInteger();
	public static boolean pendingUpdate;
	public static ExecutorService pool = Executors.newFixedThreadPool(THREADS);
	/** Released by each answered channel removal dialog; the ratio panel waits on it to refresh. */
	public static java.util.concurrent.Semaphore removalPool = new java.util.concurrent.Semaphore(0);
	/**
	 * initPools and resetPools both only set this to true.
	 */
	public static boolean poolsReady = true;
	/**
	 * The seven built-in channel names; predefinedSessions starts empty.
	 */
	public static String[] predefinedChannels = { "L", "R", "G", "B", "Ha", "OIII", "SII" };
	public static String[] predefinedSessions = {};
	public static Object previewCache;
	public static JPanel previewContainer = new JPanel();
	public static ExecutorService previewExecutor = Executors.newFixedThreadPool(THREADS);
	public static Object previewRows;
	public static PreviewStretchWorker previewWorker;
	public static BusyIndicator primaryIndicator = new BusyIndicator();
	public static int processedCount;
	public static File[] processedFiles;
	public static Object processedRows;
	public static Object processingTask;
	public static ChartPanel profileChartPanel;
	public static JProgressBar progressBar = new JProgressBar();
	public static int queuedCount;
	public static Object rawRows;
	public static boolean ready = true;
	public static File referenceFile;
	public static int referenceRow;
	public static int refHeight;
	public static boolean refreshDone;
	public static boolean refreshFlag;
	public static SwingWorker<?, ?> refreshTask;
	public static int refWidth;
	public static Object regionCache;
	public static Object registeredFrames;
	public static Object[][][] registrationResults;
	public static Object[][][] registrationRows;
	public static int rejectionCount;
	public static File[] rejectionFiles;
	public static Object resampledData;
	public static ExecutorService resamplerPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService resamplingExecutor = Executors.newFixedThreadPool(THREADS);
	public static int resetCount;
	public static boolean resetRequested;
	public static JPanel resultPanel = new JPanel();
	public static Object[][] results;
	public static int retryCount;
	public static JPanel rotateView = new JPanel();
	public static boolean rotationBusy;
	public static boolean rotationPending;
	public static ExecutorService rotationPool = Executors.newFixedThreadPool(THREADS);
	public static boolean rotationRunning;
	public static int runningCount;
	public static AtomicInteger runningWorkers = new AtomicInteger();
	public static Object sampleCache;
	public static int sampleCount;
	public static ExecutorService saveExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService savePool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService saverExecutor = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService saverPool = Executors.newFixedThreadPool(THREADS);
	public static boolean scrollAdjusting;
	public static int scrollX;
	public static int scrollY;
	public static File selectedFile;
	public static File selectedFrame;
	public static Object selectedFrames;
	public static int selectedIndex;
	public static File selectedMasterFile;
	public static int selectedMasterIndex;
	public static File selectedOtherFile;
	public static int selectedOtherIndex;
	public static int selectedRowIndex;
	public static boolean sessionActive;
	public static Object sessionExtras;
	public static Object sessionFlags;
	public static Object sessionIds;
	public static Object sessionLinks;
	public static List<Object> sessionList;
	public static List<String> sessionNames = new ArrayList<>();
	public static Object sessionNotes;
	public static JPanel sessionPanel = new JPanel();
	public static Object sessionPaths;
	public static Object[][] sessionRows;
	public static Object sessionSizes;
	public static Object sessionStates;
	public static Object[][] sessionTable;
	public static Object sessionTags;
	public static Object sessionTimes;
	public static String sharedCache;
	public static boolean shutdown;
	public static JPanel sidePanel = new JPanel();
	public static int skippedJobs;
	public static ExecutorService snrPool = Executors.newFixedThreadPool(THREADS);
	public static int stackedCount;
	public static Object stackedImages;
	public static ExecutorService starAnalysisExecutor = Executors.newFixedThreadPool(THREADS);
	public static ChartPanel starMapChartPanel;
	public static int startX;
	public static int startY;
	public static Object statsCache;
	public static JLabel statusField = new JLabel();
	public static JLabel statusLabel = new JLabel();
	public static boolean stopRequested;
	public static boolean suppressRepaint;
	public static Object[][] tableData;
	public static Object[][] tableRows;
	public static ExecutorService taskExecutor = Executors.newCachedThreadPool();
	public static ExecutorService taskPool = Executors.newFixedThreadPool(THREADS);
	public static boolean taskRunning;
	public static int timeoutCount;
	public static JComponent titleComponent = new JPanel();
	public static Object totalFrames;
	public static int totalJobs;
	public static ExecutorService undistortionPool = Executors.newFixedThreadPool(THREADS);
	public static ExecutorService updateExecutor = Executors.newFixedThreadPool(THREADS);
	public static Object updateMarks;
	public static boolean updateRequested;
	public static String viewMode;
	public static int waitCount;
	public static int warnCount;
	public static int weightCount;
	public static File[] weightFiles;
	public static boolean workDirReset;
	public static ExecutorService workerExecutor = Executors.newCachedThreadPool();
	/**
	 * The integrator's stripe readers share one read buffer: each waits until the integrator has
	 * taken the stripe before it, so they run one at a time, in the order they are submitted.
	 */
	public static ExecutorService stripeExecutor = Executors.newSingleThreadExecutor();
	public static ExecutorService workerPool = Executors.newCachedThreadPool();
	public static ExecutorService workers = Executors.newFixedThreadPool(THREADS);
	public static File workingDirectory;
	public static boolean workingDirSet;
	public static int xxxCount;
	public static double zoomScale;

	/** Abandon task. */
	public static void abandonTask(String task) {
		// Writes "<task>: cancelled", the same line logCancelled writes.
		log(task + ": cancelled");
	}

	/** Apply filters. */
	public static void applyFilters() {
		updateSelection();
	}

	/** Begin step. */
	public static void beginStep(String step) {
		// The step is kept so handleCancellation can name it.
		currentStep = step;
		log(step);
	}

	/** Cancel running. */
	public static void cancelRunning() {
		// The isDone check skips a finished refresh. cancel(true) interrupts a running refresh and
		// keeps one not yet started from running.
		if (refreshTask != null && !refreshTask.isDone()) {
			refreshTask.cancel(true);
		}
	}

	/** Cancel running task. */
	public static void cancelRunningTask() {
		// The same guard and cancel for the preview worker.
		if (previewWorker != null && !previewWorker.isDone()) {
			previewWorker.cancel(true);
		}
	}

	/**
	 * Disables (enabled false) the buttons of the workflow tabs while a job runs, or enables again
	 * those it disabled. Returns whether they were enabled before: a job that started with them
	 * enabled enables them when it ends (it hands this on, e.g. to FrameDetailsUpdater). The other
	 * flags are the callers' own.
	 */
	public static boolean checkSettings(boolean enabled, boolean b, boolean c, boolean d, boolean e) {
		// Read before the flag changes. Example: job A disables the buttons and gets true; job B
		// starts inside A and gets false. A caller that got false leaves the re-enabling to the
		// one that got true, and A's final call with enabled true brings the buttons back.
		boolean wasEnabled = !controlsLocked;
		// The flag changes at once on the calling thread, while the button changes may be queued.
		// A second call therefore sees the new flag even before the buttons have changed.
		controlsLocked = !enabled;
		Runnable apply = () -> {
			if (enabled) {
				// Only the recorded buttons are re-enabled, then the list is emptied, so a second
				// enable call has nothing to do.
				for (AbstractButton button : lockedButtons) {
					button.setEnabled(true);
				}
				lockedButtons.clear();
			} else {
				// Disabling walks the whole component tree under leftPanel.
				lockButtons(talbeVik.TalbeVik.leftPanel);
			}
		};
		// Buttons are changed only on the event thread. Called there, the change applies at once;
		// called from a worker, it is queued with invokeLater and this method returns before the
		// buttons change.
		if (SwingUtilities.isEventDispatchThread()) {
			apply.run();
		} else {
			SwingUtilities.invokeLater(apply);
		}
		return wasEnabled;
	}

	private static void lockButtons(java.awt.Container container) {
		for (java.awt.Component child : container.getComponents()) {
			// Only enabled JButtons are disabled and recorded; other buttons, such as check boxes,
			// keep their state. A JButton that is already disabled falls to the Container branch,
			// and its children are searched instead.
			if (child instanceof JButton && child.isEnabled()) {
				child.setEnabled(false);
				lockedButtons.add((JButton) child);
			} else if (child instanceof java.awt.Container) {
				lockButtons((java.awt.Container) child);
			}
		}
	}

	/**
	 * Sets the per-type file lists and counts anew from the frame rows, after rows were removed
	 * or changed.
	 */
	public static void clearFrames() {
		// Type indices 0 to 15, skipping 5, are positions in frameTypeNames. Each array is rebuilt
		// from frameRows, so rows removed since the last call drop out of both files and counts.
		lightFiles = framesOfType(0);
		lightCount = countOf(lightFiles);
		flatFiles = framesOfType(1);
		flatCount = countOf(flatFiles);
		darkFiles = framesOfType(2);
		darkCount = countOf(darkFiles);
		biasFiles = framesOfType(3);
		biasCount = countOf(biasFiles);
		processedFiles = framesOfType(4);
		processedCount = countOf(processedFiles);
		badPixelFiles = framesOfType(6);
		badPixelCount = countOf(badPixelFiles);
		masterFlatFiles = framesOfType(7);
		masterFlatCount = countOf(masterFlatFiles);
		masterDarkFiles = framesOfType(8);
		masterDarkCount = countOf(masterDarkFiles);
		masterBiasFiles = framesOfType(9);
		masterBiasCount = countOf(masterBiasFiles);
		integrationFiles = framesOfType(10);
		integrationCount = countOf(integrationFiles);
		darkFlatFiles = framesOfType(11);
		darkFlatCount = countOf(darkFlatFiles);
		masterDarkFlatFiles = framesOfType(12);
		masterDarkFlatCount = countOf(masterDarkFlatFiles);
		rejectionFiles = framesOfType(13);
		rejectionCount = countOf(rejectionFiles);
		normalizationFiles = framesOfType(14);
		normalizationCount = countOf(normalizationFiles);
		weightFiles = framesOfType(15);
		weightCount = countOf(weightFiles);
	}

	/** The files of the frame rows of one type (an index of frameTypeNames), or null for none. */
	private static File[] framesOfType(int type) {
		ArrayList<File> files = new ArrayList<File>();
		// With frameRows null, every type comes back empty.
		if (frameRows != null) {
			for (Object[] row : frameRows) {
				// A row's type is its column-1 label with the numbered tail removed, and it must
				// equal the type name exactly.
				if (frameTypeOf((String) row[1]).equals(talbeVik.TalbeVik.frameTypeNames[type])) {
					files.add((File) row[2]);
				}
			}
		}
		// An empty result becomes null rather than an empty array; countOf turns that null into 0.
		return files.isEmpty() ? null : files.toArray(new File[0]);
	}

	private static int countOf(File[] files) {
		return files == null ? 0 : files.length;
	}

	/** Configure table. */
	public static void configureTable(JTable table) {
		fitColumns(table);
	}

	/** Create gl viewer. */
	public static void createGlViewer() {
		// GLProfile.getDefault picks the platform's default OpenGL profile. The static
		// canvasHelper listener is added to both static ImageCanvas scroll bars on each call.
		glViewer = new ImageCanvas(new GLCapabilities(GLProfile.getDefault()));
		ImageCanvas.horizontalScrollBar.addAdjustmentListener(ImageCanvas.canvasHelper);
		ImageCanvas.verticalScrollBar.addAdjustmentListener(ImageCanvas.canvasHelper);
	}

	/** Create image viewer. */
	public static void createImageViewer() {
		createGlViewer();
	}

	/** Default dialog size. */
	public static Dimension defaultDialogSize() {
		// A new Dimension on each call, so a caller may change it without affecting others.
		return new Dimension(800, 600);
	}

	/** Destroy image viewer. */
	public static void destroyImageViewer() {
		disposeGlViewer();
	}

	/** Dispose gl viewer. */
	public static void disposeGlViewer() {
		// Only the reference is dropped; the canvas is not removed from any panel here.
		glViewer = null;
	}

	/** Fail step. */
	public static void failStep(String step) {
		log(step + ": failed");
	}

	/** File chooser size. */
	public static Dimension fileChooserSize() {
		return defaultDialogSize();
	}

	/** Finish run. */
	public static void finishRun() {
		// finishRun sets busy to true and prepare sets it to false.
		busy = true;
	}

	/** Finish stage. */
	public static void finishStage(String step) {
		log(step + ": finished");
	}

	/** Finish task. */
	public static void finishTask(String task) {
		log(task + ": finished");
	}

	/** Fit columns. */
	public static void fitColumns(JComponent table) {
		table.revalidate();
		table.repaint();
	}

	/** The frame type of a frame list label such as "dark flat 003 STAR" or "master flat  MF-0". */
	public static String frameTypeOf(String label) {
		// The regex removes the first run of whitespace that is followed by a word containing a
		// digit, together with everything after it. "dark flat 003 STAR" loses " 003 STAR" and
		// "master flat  MF-0" loses "  MF-0", each leaving the type. A label with no such word is
		// only trimmed.
		return label.replaceAll("\\s+\\S*\\d.*$", "").trim();
	}

	/** Get low clip method. */
	public static String getLowClipMethod(String method) {
		// A null method stays null; any other value loses only its surrounding whitespace.
		return method == null ? null : method.trim();
	}

	/** Handle cancellation. */
	public static void handleCancellation() {
		// Uses the step last set through beginStep, setCurrentStep or writeStep. Before any step
		// begins it is empty, and the line reads ": cancelled".
		log(currentStep + ": cancelled");
	}

	/** Init pools. */
	public static void initPools() {
		poolsReady = true;
	}

	/** Lock. */
	public static void lock() {
		// ReentrantLock lets the holding thread lock again, and each lock needs its own unlock. An
		// unlock from a thread that does not hold the lock throws IllegalMonitorStateException.
		STATE_LOCK.lock();
	}

	/** Log cancelled. */
	public static void logCancelled(String task) {
		log(task + ": cancelled");
	}

	/** Log error. */
	public static void logError(String task) {
		log(task + " failed");
	}

	/** Log line. */
	public static void logLine(String line) {
		log(line);
	}

	/** Log message. */
	public static void logMessage(String line) {
		log(line);
	}

	/** Log status. */
	public static void logStatus(String line) {
		log(line);
	}

	/** Log task. */
	public static void logTask(String task) {
		log(task);
	}

	/** Persist work directory. */
	public static void persistWorkDirectory() {
		// Without a working directory, lastDirectory keeps its earlier value.
		if (workingDirectory != null) {
			lastDirectory = workingDirectory;
		}
	}

	/** Prepare. */
	public static void prepare() {
		// SelectiveColorLoadWorker's constructor calls this; finishRun sets busy back to true.
		busy = false;
	}

	/** Prepare frames. */
	public static boolean prepareFrames(boolean a, boolean b, boolean c, boolean d, boolean e) {
		// prepareFrames, prepareRun, resetState, setUiState and startSaveRun return checkSettings'
		// result unchanged; refreshViews discards it.
		return checkSettings(a, b, c, d, e);
	}

	/** Prepare run. */
	public static boolean prepareRun(boolean a, boolean b, boolean c, boolean d, boolean e) {
		return checkSettings(a, b, c, d, e);
	}

	/** Marks the pools busy before a run. */
	public static void prepareRun() {
		// Clears busy through prepare.
		prepare();
	}

	/** Refresh lights. */
	public static void refreshLights() {
		refreshFlag = true;
	}

	/** Refresh stack. */
	public static void refreshStack() {
		pendingRefresh = true;
	}

	/** Refresh state. */
	public static void refreshState() {
		pendingUpdate = true;
	}

	/** Refresh views. */
	public static void refreshViews(boolean a, boolean b, boolean c, boolean d, boolean e) {
		checkSettings(a, b, c, d, e);
	}

	/** Release stage. */
	public static void releaseStage(String step) {
		finishStage(step);
	}

	/** Report failure. */
	public static void reportFailure(String step) {
		failStep(step);
	}

	/** Reset. */
	public static void reset() {
		// A new counter replaces the old one instead of being set to 0, so code still holding the
		// old object keeps counting on that one.
		jobCounter = new AtomicInteger();
	}

	/** Reset model. */
	public static void resetModel() {
		matrixCube = null;
	}

	/** Reset pools. */
	public static void resetPools() {
		poolsReady = true;
	}

	/** Reset stage. */
	public static void resetStage(String step) {
		failStep(step);
	}

	/** Reset state. */
	public static boolean resetState(boolean a, boolean b, boolean c, boolean d, boolean e) {
		return checkSettings(a, b, c, d, e);
	}

	/** Marks the pools busy before a run. */
	public static void resetState() {
		// Clears busy through prepare, as the no-argument prepareRun does.
		prepare();
	}

	/** Reset workers. */
	public static void resetWorkers() {
		// Zeroed in place, so every holder of this counter sees 0.
		activeWorkers.set(0);
	}

	/** Resolve path. */
	public static String resolvePath(String path) {
		// Keeps only the last path element: "data/lights/frame1.fit" gives "frame1.fit". No file
		// is accessed.
		return new File(path).getName();
	}

	/** Set current step. */
	public static void setCurrentStep(String step) {
		beginStep(step);
	}

	/** Set status. */
	public static void setStatus(String text) {
		// setText runs on whatever thread calls this method.
		statusLabel.setText(text);
	}

	/** Set ui state. */
	public static boolean setUiState(boolean a, boolean b, boolean c, boolean d, boolean e) {
		return checkSettings(a, b, c, d, e);
	}

	/** Shutdown. */
	public static void shutdown() {
		shutdown = true;
		// Only workerExecutor is stopped. shutdownNow interrupts its running tasks, drops its
		// queued ones and refuses new submissions; the other pools go on running.
		workerExecutor.shutdownNow();
	}

	/** Start list build. */
	public static void startListBuild() {
		listReady = true;
	}

	/** Start log. */
	public static void startLog(String task) {
		log(task);
	}

	/** Start refresh. */
	public static void startRefresh() {
		// The label update runs later on the event thread, while refreshDone is set at once,
		// before that update has run.
		SwingUtilities.invokeLater(new UpdateCountLabelsRunnable());
		refreshDone = true;
	}

	/** Start save run. */
	public static boolean startSaveRun(boolean a, boolean b, boolean c, boolean d, boolean e) {
		return checkSettings(a, b, c, d, e);
	}

	/** Stop workers. */
	public static void stopWorkers() {
		cancelRunning();
	}

	/** Sync frame state. */
	public static void syncFrameState() {
		// getSelectedRow returns -1 when nothing is selected, which makes frameSelected false.
		frameSelected = frameTableView.getSelectedRow() >= 0;
	}

	/** To frame type. */
	public static String toFrameType(String label) {
		return frameTypeOf(label);
	}

	/** Unlock. */
	public static void unlock() {
		STATE_LOCK.unlock();
	}

	/** Update composition. */
	public static void updateComposition() {
		compositionReady = true;
	}

	/** Update selection. */
	public static void updateSelection() {
		// The bounds check keeps setRowSelectionInterval from getting a row outside the table,
		// which it would reject with IllegalArgumentException. A negative or stale
		// selectedRowIndex therefore does nothing.
		if (frameTableView != null && selectedRowIndex >= 0 && selectedRowIndex < frameTableView.getRowCount()) {
			frameTableView.setRowSelectionInterval(selectedRowIndex, selectedRowIndex);
		}
	}

	/** Write step. */
	public static void writeStep(String step) {
		beginStep(step);
	}

	/** Writes one line to the console. */
	private static void log(String line) {
		// Every log variant ends here, writing one line per call to standard output.
		System.out.println(line);
	}
}
