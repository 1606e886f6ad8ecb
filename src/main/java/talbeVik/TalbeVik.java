/*
 * Holds the program-wide state as static fields (option tables, shared Swing controls, number
 * formats, fonts, thread pools and memory figures), then starts and builds the main window from
 * it. main checks the licence and queues AppStarter on the event thread; the constructor assembles
 * the workflow tabs, the image viewer over the frame list and the status bar, wiring listeners
 * that receive this instance. Many fields are further names for an object declared earlier, so a
 * selection or tick made through one name is seen through all of them. Static fields initialize
 * top to bottom, so every control exists before main's body or the constructor runs.
 */
package talbeVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIDefaults;
import javax.swing.table.DefaultTableModel;

import unnamed.DeselectedFlatsRemover;
import unnamed.DeselectedLightsRemover;
import unnamed.DeselectedMasterBiasRemover;
import unnamed.DeselectedMasterDarkFlatRemover;
import unnamed.DeselectedMasterDarkRemover;
import unnamed.FrameListPopupListener;
import unnamed.LicenseManager;
import unnamed.MainWindow;
import unnamed.RemoveDeselectedBiasAction;
import unnamed.RemoveDeselectedBpmAction;
import unnamed.RemoveDeselectedDarkFlatsAction;
import unnamed.RemoveDeselectedDarksAction;
import unnamed.RemoveDeselectedMasterFlatListener;
import unnamed.RemoveDeselectedOtherProcessedListener;
import unnamed.SortFramesActionListener;
import unnamed.ToggleGroup0Listener;
import unnamed.ToggleGroup11Listener;
import unnamed.ToggleGroup12Listener;
import unnamed.ToggleGroup1Listener;
import unnamed.ToggleGroup2Listener;
import unnamed.ToggleGroup3Listener;
import unnamed.ToggleGroup4Listener;
import unnamed.ToggleGroup6Listener;
import unnamed.ToggleGroup7Listener;
import unnamed.ToggleGroup8Listener;
import unnamed.ToggleGroup9Listener;
import unnamed.WorkerPools;

/**
 * The program's main class: {@link #main} runs the licence check and starts {@link AppStarter} on the
 * event thread; the constructor builds the main window (workflow tabs, image viewer over the frame list,
 * status bar). It holds the program-wide state; its other names (WorkerPools, AppState, MainWindow and
 * the subclasses in package unnamed) share these static members.
 */
public class TalbeVik extends MainWindow {

	// frame types, one table: 0 light, 1 flat, 2 dark, 3 bias, 4 other processed, 5 correction model,
	// 6 bad pixel map, 7 master flat, 8 master dark, 9 master bias, 10 integration, 11 dark flat,
	// 12 master dark flat, 13 rejection map, 14 normalization map, 15 weight map
	public static String[] frameTypeNames = { "light", "flat", "dark", "bias", "other processed", "correction model",
			"bad pixel map", "master flat", "master dark", "master bias", "integration", "dark flat", "master dark flat",
			"rejection map", "normalization map", "weight map" };
	/**
	 * These names and the other frameTypeNames names below hold the one array object, not copies;
	 * writing an element through any of them changes what every other name reads.
	 */
	public static String[] frameTypes = frameTypeNames;
	public static String[] FRAME_TYPES = frameTypeNames;
	public static String[] FRAME_TAGS = frameTypeNames;
	public static String[] frameTypeLabels = frameTypeNames;
	public static String[] frameTypePrefixes = frameTypeNames;
	public static String[] frameKinds = frameTypeNames;
	public static String[] groupLabels = frameTypeNames;
	public static String[] labels = frameTypeNames;
	public static String[] keywords = frameTypeNames;
	public static String[] appSettings = frameTypeNames;
	public static String[] defaults = frameTypeNames;
	public static String[] filterTokens = frameTypeNames;
	public static String[] lightsTypeNames = frameTypeNames;
	public static String[] lightTypes = frameTypeNames;
	public static String[] lightsTag = frameTypeNames;
	public static String[] lightFolderNames = frameTypeNames;
	public static String[] lightFilters = frameTypeNames;
	public static String[] frameTypeIdentifiers = frameTypeNames;
	/**
	 * One display key per frame type, in frameTypeNames' order, so an index means the same type in
	 * both: index 7 is "master flat" there and "Master Flat" here.
	 */
	public static String[] frameTypeKeys = { "Light Frame", "Flat Field", "Dark Frame", "Bias Frame", "Other Processed",
			"Correction Model", "Bad Pixel Map", "Master Flat", "Master Dark", "Master Bias", "Integration", "Dark Flat",
			"Master Dark Flat", "Rejection Map", "Normalization Map", "Weight Map" };
	/**
	 * Same array object as frameTypeNames.
	 */
	public static String[] knownNames = frameTypeNames;

	// frame list columns
	public static String[] frameTableColumns = { "", "type", "file", "ISO/gain", "exposure", "date", "stars",
			"normalization", "background", "FWHM", "quality", "registration", "camera", "bit depth", "dimensions",
			"CFA", "format", "file size" };
	/**
	 * The three column-name fields share frameTableColumns, whose 18 headers buildViewerArea turns
	 * into the frame table's model with no rows; the first header is the empty string.
	 */
	public static String[] COLUMN_NAMES = frameTableColumns;
	public static String[] columnNames = frameTableColumns;
	public static String[] columns = frameTableColumns;

	// loader modes and labels
	public static String[] calibrationLabels = { "calibration" };
	/**
	 * Single-entry tables: index 0 is the only valid index into each of these.
	 */
	public static String[] loaderLabels = { "calibration" };
	public static String[] loaderModes = { "default" };
	public static String[] loadModes = { "default" };
	public static String[] defaultOptions = { "full" }; // RotatedImageLoader composes the whole turned frame
	public static String[] frameSettings = { "default" };
	public static String[] frameLabels = { "default", "combined" };
	public static String[] estimatorOptions = { "background" };
	public static String[] functionNames = { "Lanczos-3" };

	// demosaic algorithms: 0 Bayer Drizzle, 4 Super Pixel, 5/7/9 full scale, 6, 8, 11..13 narrowband extractions
	public static String[] demosaicAlgorithms = { "Bayer Drizzle", "Adaptive Airy Disc", "Adaptive Edge", "Bilinear",
			"Super Pixel", "Ha-OIII color", "Ha", "OIII", "H-beta", "Ha-SII-NII", "Mono", "Ha-OIII dual band",
			"SII", "NII" };
	/**
	 * Every name down to DEMOSAIC_KEYS is the same 14-entry array that debayerComboBox and
	 * demosaicComboBox list.
	 */
	public static String[] demosaicMethods = demosaicAlgorithms;
	public static String[] demosaicModes = demosaicAlgorithms;
	public static String[] demosaicTypes = demosaicAlgorithms;
	public static String[] debayerAlgorithms = demosaicAlgorithms;
	public static String[] imageTypes = demosaicAlgorithms;
	public static String[] DEMOSAIC_KEYS = demosaicAlgorithms;
	/**
	 * Short labels in demosaicAlgorithms' order, one per algorithm: index 4 "Super Pixel" pairs
	 * with "SP", index 11 "Ha-OIII dual band" with "HaOIIId".
	 */
	public static String[] DEMOSAIC_LABELS = { "BD", "AAD", "AE", "BL", "SP", "HaOIIIc", "Ha", "OIII", "Hb", "HaSIINII",
			"mono", "HaOIIId", "SII", "NII" };
	/**
	 * A separate list in its own order, not parallel to demosaicAlgorithms: index 1 is "Bilinear"
	 * here but "Adaptive Airy Disc" there, so an index from one must not be read in the other.
	 */
	public static String[] demosaicPatterns = { "none", "Bilinear", "Adaptive Edge", "Adaptive Airy Disc",
			"Super Pixel", "Ha", "OIII", "H-beta", "Ha-SII-NII", "Ha-OIII", "Ha extract", "OIII extract",
			"H-beta extract", "SII extract" };
	/**
	 * Four margins, all 2; defaultMargins is a separate array with equal values, so changing an
	 * element of one leaves the other as it was.
	 */
	public static int[] demosaicMargins = { 2, 2, 2, 2 };
	public static int[] defaultMargins = { 2, 2, 2, 2 };

	// CFA and Bayer patterns: the CFA pattern combo's items, first the frames' own ("supported"; RGGB when CFA is forced)
	public static String[] bayerPatterns = { "supported", "RGGB", "BGGR", "GRBG", "GBRG" };
	/**
	 * Same array as bayerPatterns, and patternNames below names it too, so patternComboBox lists
	 * "supported" at index 0 and RGGB at index 1.
	 */
	public static String[] bayerPatternNames = bayerPatterns;
	/**
	 * Patterns first and "none" last, unlike bayerPatterns: RGGB is index 0 here and index 1
	 * there.
	 */
	public static String[] cfaModes = { "RGGB", "BGGR", "GRBG", "GBRG", "none" };
	/** The demosaic method of saved calibrated lights: the first (Bayer Drizzle) keeps them CFA frames. */
	public static String[] defaultCfaPattern = demosaicAlgorithms;

	// option tables
	public static String[] algorithmKeys = { "average", "median", "sigma clipping", "winsorized sigma clipping",
			"linear fit clipping" };
	/**
	 * Short labels in algorithmKeys' order: "sigma clipping" at index 2 pairs with "sc", "linear
	 * fit clipping" at index 4 with "lfc".
	 */
	public static String[] algorithmLabels = { "avg", "med", "sc", "wsc", "lfc" };
	/**
	 * The combine-method names share algorithmKeys and algorithmLabels, so they keep the same five
	 * entries and pairing.
	 */
	public static String[] combineMethodCodes = algorithmKeys;
	public static String[] combineMethodLabels = algorithmLabels;
	public static String[] combineMethods = algorithmKeys;
	/**
	 * Three registration modes; registrationModes shares this array, and alignmentModeCombo lists
	 * it in the register tab.
	 */
	public static String[] alignmentModes = { "normal", "mosaic", "no registration" };
	/** The integration's resampling filters (ResamplingWorker's resamplerNames), and with "-NUOS" below. */
	public static String[] ALT_WEIGHTING_KEYS = { "nearest neighbour", "bilinear", "B-spline", "Mitchell", "Catmull-Rom",
			"Lanczos-3", "Lanczos-4", "Lanczos-5" };
	/**
	 * Short labels in ALT_WEIGHTING_KEYS' order, "Mitchell" at index 3 pairing with "mi";
	 * WEIGHTING_KEYS and WEIGHTING_LABELS hold the NUOS forms at the same indices.
	 */
	public static String[] ALT_WEIGHTING_LABELS = { "nn", "bl", "bs", "mi", "cr", "l3", "l4", "l5" };
	/**
	 * Three output bit depths; bitDepthOptions shares the array.
	 */
	public static String[] bitDepthModes = { "16 bits integers", "32 bits integers", "32 bits floats" };
	public static String[] bitDepthOptions = bitDepthModes;
	public static String[] CHANNEL_OPTIONS = { "all channels", "per channel", "RGB" };
	/**
	 * Nine clipping methods; INTEGRATION_KEYS, rejectionMethods, executors, x and
	 * lightRejectionFilters all name this array, and INTEGRATION_LABELS pairs with it by index.
	 */
	public static String[] clipMethodNames = { "none", "sigma", "median sigma", "winsorized", "linear fit", "percentile",
			"min-max", "ESD", "adaptive" };
	/**
	 * A String array like the others here, the same object as clipMethodNames; it holds no thread
	 * pool.
	 */
	public static String[] executors = clipMethodNames;
	public static String[] colorModes = { "RGB", "sRGB", "Adobe RGB", "mono", "linear" };
	public static String[] colorSpaces = { "linear", "sRGB", "Adobe RGB" };
	/**
	 * Composition modes with short labels at matching indices ("reference" pairs with "ref");
	 * compositionComboBox lists them.
	 */
	public static String[] COMPOSITION_KEYS = { "full", "reference", "crop" };
	public static String[] COMPOSITION_LABELS = { "full", "ref", "crop" };
	public static String[] compositionModes = COMPOSITION_KEYS;
	public static String[] compositionModeNames = COMPOSITION_KEYS;
	public static String[] compositionNames = COMPOSITION_KEYS;
	public static String[] curveNames = { "linear", "logarithmic", "power" };
	/**
	 * Three drizzle choices; binModes and integrationTypes share this array, and
	 * drizzleModeComboBox lists it.
	 */
	public static String[] drizzleModes = { "no drizzle", "drizzle", "bayer drizzle" };
	/** The view modes' loaders take the integrate tab's drizzle choice (binComboBox) by these names. */
	public static String[] binModes = drizzleModes;
	/**
	 * filterNames and filterTags both have eight entries and pair by index; they differ only at
	 * index 0, "all" against "light".
	 */
	public static String[] filterNames = { "all", "L", "R", "G", "B", "Ha", "OIII", "SII" };
	public static String[] filterTags = { "light", "L", "R", "G", "B", "Ha", "OIII", "SII" };
	/**
	 * Seven blur methods, listed by flatBlurMethodComboBox in the calibrate tab.
	 */
	public static String[] flatBlurMethods = { "none", "box 3", "box 5", "gaussian 3", "gaussian 5", "median 3", "model" };
	/**
	 * Tags for the blur methods by index: "none" takes the empty tag, "box 3" at index 1 takes
	 * "b3", "median 3" at index 5 takes "m3".
	 */
	public static String[] flatBlurTags = { "", "b3", "b5", "g3", "g5", "m3" };
	/** The light rejection filters (integrate tab), the names SigmaClipper takes as x. */
	public static String[] INTEGRATION_KEYS = clipMethodNames;
	/**
	 * Labels in clipMethodNames' order: "percentile" at index 5 pairs with "pc", "adaptive" at
	 * index 8 with "ar".
	 */
	public static String[] INTEGRATION_LABELS = { "noRej", "sc", "msc", "wsc", "lfc", "pc", "mm", "esd", "ar" };
	public static String[] integrationModes = INTEGRATION_KEYS;
	/**
	 * Two combos are built from these five names; buildNormalizeTab later gives
	 * interpolationNameCombo a different model, so only interpolationCombo keeps this list.
	 */
	public static String[] interpolationNames = { "bilinear", "bicubic", "Lanczos-3", "Lanczos-4", "nearest neighbour" };
	/**
	 * Boxed Integers because lncIterationsComboBox is a JComboBox<Integer> built straight from
	 * this array.
	 */
	public static Integer[] lncIterationOptions = { 1, 2, 3, 5, 10 };
	public static String[] locationMethodNames = { "mean", "median" };
	public static String[] locationSettings = { "mean", "median" };

	// number formats
	public static DecimalFormat axisFormat = new DecimalFormat("0.00");
	public static DecimalFormat balanceFormat = new DecimalFormat("0.00");
	public static DecimalFormat columnKappaFormat = new DecimalFormat("0.00");
	public static DecimalFormat coordFormat = new DecimalFormat("0");
	public static DecimalFormat decimalFormat = new DecimalFormat("0.000");
	public static DecimalFormat factorFormat = new DecimalFormat("0.0000");
	public static DecimalFormat fractionFormat = new DecimalFormat("0.00");
	/**
	 * One decimal for disk and memory sizes: 12.345 formats as "12.3".
	 */
	public static DecimalFormat freeSpaceFormat = new DecimalFormat("0.0");
	public static DecimalFormat GB_FORMAT = new DecimalFormat("0.0");
	public static DecimalFormat gbFormat = new DecimalFormat("0.0");
	public static DecimalFormat gbFormatter = new DecimalFormat("0.0");
	public static DecimalFormat integerFormat = new DecimalFormat("0");
	public static DecimalFormat intFormat = new DecimalFormat("0");
	public static DecimalFormat kappaFormat = new DecimalFormat("0.00");
	public static DecimalFormat levelFormat = new DecimalFormat("0.000");

	// fonts and colours
	public static Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	public static Font defaultFont = font;
	public static Font dialogFont = font;
	public static Font guiFont = font;
	public static Font labelFont = font;
	public static Font h = font;
	/**
	 * A font one point smaller than the default, for axes; consoleFont and CONSOLE_FONT share a
	 * monospaced font.
	 */
	public static Font axisFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	public static Font consoleFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font CONSOLE_FONT = consoleFont;
	/**
	 * Light cyan (204, 255, 255); normalColor and statusColor are separate objects of the same
	 * colour, and the status bar's progress painters take normalColor.
	 */
	public static Color activeColor = new Color(204, 255, 255);
	public static Color inactiveColor = Color.GRAY;
	public static Color criticalColor = Color.RED;
	public static Color errorColor = Color.RED;
	public static Color highlightColor = Color.BLUE;

	// icons (blank placeholders) and charset
	public static Image iconImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
	/**
	 * The icon names after this one share this single ImageIcon.
	 */
	public static Icon icon = new ImageIcon(iconImage);
	public static Icon appIcon = icon;
	public static Icon closeIcon = icon;
	public static Icon dialogIcon = icon;
	public static Icon errorIcon = icon;
	/**
	 * UTF-8 as the program's text charset.
	 */
	public static Charset charset = StandardCharsets.UTF_8;
	/**
	 * The platform's name separator, "/" on Unix-like systems and "\" on Windows; pathSeparator
	 * below holds the same value.
	 */
	public static String fileSeparator = File.separator;
	/**
	 * The tables are filled by the static block, which runs after every field declared above it
	 * has been initialized.
	 */
	public static LookupTables lookupTables = new LookupTables();

	// dialog parents and progress dialog timeouts
	public static Component a_31 = null;
	public static Component backgroundParent = null;
	public static Component chooserParent = null;
	public static Component dialogParent = null;
	public static Component busyIcon = null;
	public static Component fileChooserParent = null;
	public static Component forceCfaParent = null;
	public static Component lightPollutionParent = null;
	/**
	 * All of these long values start at 0.
	 */
	public static long cancelButton = 0L;
	public static long cancelIcon = 0L;
	public static long cancelText = 0L;
	public static long consoleParent = 0L;
	public static long defaultTimeoutMillis = 0L;

	// console
	public static ConsolePanel console;
	public static boolean consoleEnabled = false;
	public static int consoleJobId = 1000;
	public static int consoleSettings = 1000;

	// executors and thread counts
	public static int e_10 = Runtime.getRuntime().availableProcessors();
	public static int chunkCount = e_10;
	/**
	 * Each of these fixed pools has e_10 threads created on demand; the default thread factory
	 * makes non-daemon threads, so a pool that has started threads keeps the JVM running until it
	 * is shut down or System.exit is called.
	 */
	public static ExecutorService a_34 = Executors.newFixedThreadPool(e_10);
	public static ExecutorService blockExecutor = Executors.newFixedThreadPool(e_10);
	public static ExecutorService consensusExecutor = Executors.newFixedThreadPool(e_10);
	public static ExecutorService distortionExecutor = Executors.newFixedThreadPool(e_10);
	public static ExecutorService homographyExecutor = Executors.newFixedThreadPool(e_10);
	public static ExecutorService executorService = Executors.newFixedThreadPool(e_10);
	/**
	 * The same pool object as executorService, so shutting it down through either name stops both.
	 */
	public static ExecutorService EXECUTOR_SERVICE = executorService;
	/**
	 * The cast works because newFixedThreadPool returns a ThreadPoolExecutor, whose typed methods
	 * such as getQueue and getActiveCount callers can then reach.
	 */
	public static ThreadPoolExecutor blockPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(e_10);
	public static ThreadPoolExecutor cachePool = (ThreadPoolExecutor) Executors.newFixedThreadPool(e_10);

	// state flags
	public static boolean batchSelected = false;
	public static boolean framesSelected = false;
	/**
	 * volatile makes a write from one thread visible to the others without locking; the other
	 * flags here are plain fields.
	 */
	public static volatile boolean clearingMemory = false;
	public static boolean darksReady = false;
	public static boolean flatsReady = false;
	public static boolean flatMode = false;
	public static boolean disableTooltips = false;
	public static boolean hasCalibration = false;
	public static boolean hasDarkFrames = false;
	public static boolean hasFlats = false;
	public static boolean isColorEnabled = false;
	public static boolean isFitsEnabled = false;
	public static boolean isSaveEnabled = false;
	public static boolean lowDiskWarned = false;

	// resource and viewer values
	public static double appMemoryMax = Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0);
	public static double freeDiskGb = 0.0;
	public static double freeHddGb = 0.0;
	public static double freeSpaceGb = 0.0;
	public static int horizontalScrollValue = 0;
	public static int lastClickX = 0;
	public static int lastClickY = 0;
	public static int firstSliderValue = 0;
	/**
	 * Values last read from spinners; null until first read.
	 */
	public static Object highValue;
	public static Object invertValue;
	public static Object invertBoxSize;

	// status labels
	public static JLabel biasCountLabel = new JLabel("0");
	public static JLabel biasNormLabel = new JLabel("0");
	public static JLabel darkCountLabel = new JLabel("0");
	public static JLabel darkNormLabel = new JLabel("0");
	public static JLabel flatCountLabel = new JLabel("0");
	public static JLabel flatNormLabel = new JLabel("0");
	public static JLabel flatDarkCountLabel = new JLabel("0");
	public static JLabel flatDarkNormLabel = new JLabel("0");
	public static JLabel lightCountLabel = new JLabel("0");
	public static JLabel lightNormLabel = new JLabel("0");
	public static JLabel compositionLabel = new JLabel("composition");
	public static JLabel diskSpaceLabel = new JLabel();
	public static JLabel errorLabel = new JLabel();
	/**
	 * emptyViewerLabel names the same label, so text set through either name shows in the one
	 * component.
	 */
	public static JLabel imageViewerLabel = new JLabel("no image in image viewer");
	public static JLabel emptyViewerLabel = imageViewerLabel;
	/**
	 * The starting text matches lightsSlider's starting value of 100; LightsSliderListener changes
	 * both together from then on.
	 */
	public static JLabel lightsLabel = new JLabel("lights to stack 100%");

	// check boxes
	public static JCheckBox autoCropCheckBox = new JCheckBox("auto crop");
	public static JCheckBox biasCheck = new JCheckBox("bias");
	public static JCheckBox centroidCheck = new JCheckBox("centroid");
	public static JCheckBox channelModeBox = new JCheckBox("multi-channel");
	/** The tools' loaders of chosen files hand it to the RAW decoder, which then applies the camera's white balance. */
	public static JCheckBox checkOne = new JCheckBox("camera white balance");
	public static JCheckBox coldPixelsCheckBox = new JCheckBox("cold pixels");
	public static JCheckBox cometCorrectionCheckBox = new JCheckBox("comet correction");
	public static JCheckBox compositionCheckBox = new JCheckBox("composition");
	public static JCheckBox correctionCheckBox = new JCheckBox("correction");
	public static JCheckBox cosmeticCheckBox = new JCheckBox("background neutralization");
	public static JCheckBox darkFramesCheckBox = new JCheckBox("dark frames");
	public static JCheckBox darkScalingBox = new JCheckBox("dark scaling");
	public static JCheckBox dynamicDistortionCheck = new JCheckBox("dynamic distortion");
	public static JCheckBox equalizeCheckBox = new JCheckBox("equalize");
	public static JCheckBox flatCheckBox = new JCheckBox("flat");
	public static JCheckBox flatCorrectionCheckBox = new JCheckBox("flat correction");
	public static JCheckBox flipSortCheckBox = new JCheckBox("reverse sort");
	// the frame list's sort direction, under the names its callers use
	public static JCheckBox flagCheckBox = flipSortCheckBox;
	public static JCheckBox autoStretchBox = flipSortCheckBox;
	public static JCheckBox flipXBox = checkOne;
	/**
	 * ForceCfaToggleListener is attached in the load tab; every name assigned from this box below
	 * is the same object, so a tick here is what all those readers see.
	 */
	public static JCheckBox forceCfaCheckBox = new JCheckBox("force CFA");
	/** The integration loads its lights with the force CFA choice that its summary reports. */
	public static JCheckBox calibrateLightsCheckBox = forceCfaCheckBox;
	/** The force CFA box under the names the calibration readers use. */
	public static JCheckBox biasFramesCheckBox = forceCfaCheckBox, forcePatternCheckBox = forceCfaCheckBox,
			overrideCfaBox = forceCfaCheckBox;
	/**
	 * The force CFA box under the names the image loaders' callers hand in its place: the view modes'
	 * (flipVerticalCheckBox), batch rotate's (flipYBox), the linear view's (normalizeBox), RGB
	 * combine's (optionCheckBox2) and the tasks' (stretchCheckBox) loaders; the debayer change asks to
	 * re-normalize with it ticked as with a CFA frame (reNormalizeBox).
	 */
	public static JCheckBox flipVerticalCheckBox = forceCfaCheckBox, flipYBox = forceCfaCheckBox,
			normalizeBox = forceCfaCheckBox, optionCheckBox2 = forceCfaCheckBox, stretchCheckBox = forceCfaCheckBox,
			reNormalizeBox = forceCfaCheckBox;
	/**
	 * Hot-pixel option, placed in the calibrate tab after the sigma combo.
	 */
	public static JCheckBox hotPixelsCheckBox = new JCheckBox("hot pixels");
	/**
	 * Same box as flipSortCheckBox, the frame list's reverse-sort box.
	 */
	public static JCheckBox includeCheckBox = flipSortCheckBox;
	/**
	 * Placed in the load tab; its label names integration and master types.
	 */
	public static JCheckBox integrationCheck = new JCheckBox("keep integration and master types");
	public static JCheckBox invertCheck = new JCheckBox("invert");
	public static JCheckBox keepOriginalsCheck = new JCheckBox("keep originals");
	/**
	 * Same box as checkOne, the camera white balance box.
	 */
	public static JCheckBox linearCheckBox = checkOne;
	/**
	 * Local normalization correction switch, placed in the integrate tab before the LNC strength
	 * slider.
	 */
	public static JCheckBox lncActiveCheckBox = new JCheckBox("local normalization correction");

	// combo boxes
	public static JComboBox<String> alignmentModeCombo = new JComboBox<>(alignmentModes);
	/** The most frames that one rejection iteration may reject at a pixel (ImageIntegrator's diffraction protection). */
	public static JComboBox<String> alignmentModeComboBox = new JComboBox<>(new String[] { "none", "1", "2", "3", "4", "5" });
	public static JComboBox<String> channelCombo = new JComboBox<>(CHANNEL_OPTIONS);
	/**
	 * Four choices the register tab labels "star patterns".
	 */
	public static JComboBox<String> colorOptionCombo = new JComboBox<>(new String[] { "triangles", "quadrilaterals", "pentagons", "auto" });
	/**
	 * StackCompositionListener and the "setStackComposition" command are attached to it in
	 * buildIntegrateTab; ditherComboBox and compositionModeComboBox are this same combo.
	 */
	public static JComboBox<String> compositionComboBox = new JComboBox<>(COMPOSITION_KEYS);
	/** The integration's composition: the one control that sends setStackComposition. */
	public static JComboBox<String> compositionModeComboBox = compositionComboBox;
	public static JComboBox<String> curveCombo = new JComboBox<>(curveNames);
	public static JComboBox<String> curveCombo2 = new JComboBox<>(curveNames);
	/**
	 * Two separate combos over the same names, each with its own selection: debayerComboBox sits
	 * in the calibrate tab, demosaicComboBox in the integrate tab.
	 */
	public static JComboBox<String> debayerComboBox = new JComboBox<>(demosaicAlgorithms);
	public static JComboBox<String> demosaicComboBox = new JComboBox<>(demosaicAlgorithms);
	public static JComboBox<String> ditherComboBox = compositionComboBox;
	/**
	 * Lists drizzleModes; binComboBox and integrationTypeComboBox are this same combo.
	 */
	public static JComboBox<String> drizzleModeComboBox = new JComboBox<>(drizzleModes);
	/**
	 * Scales 1.0 to 3.0; drizzleSigmaComboBox and dropletSizeComboBox are this same combo, shown
	 * as "droplet size" in the integrate tab.
	 */
	public static JComboBox<Double> drizzleScaleComboBox = new JComboBox<>(new Double[] { 1.0, 1.5, 2.0, 3.0 });
	public static JComboBox<Double> drizzleSigmaComboBox = drizzleScaleComboBox;
	/**
	 * Shown in the calibrate tab as "cold column kappa"; its values run from 0.0 to 300.0.
	 */
	public static JComboBox<Double> exposureComboBox = new JComboBox<>(new Double[] { 0.0, 1.0, 30.0, 60.0, 120.0, 300.0 });
	/** The hot pixel threshold of the bad pixel map, in noise sigmas above the dark's level. */
	public static JComboBox<Double> hotPixelSigmaComboBox = new JComboBox<>(new Double[] { 3.0, 4.0, 5.0, 6.0, 8.0, 10.0 });
	/** The same threshold for the maps of loaded master darks, and the HOTKAPPA of the saved map. */
	public static JComboBox<Double> gainComboBox = hotPixelSigmaComboBox;
	/**
	 * Lists filterNames and is placed in the normalize tab as "filter".
	 */
	public static JComboBox<String> filterCombo = new JComboBox<>(filterNames);
	public static JComboBox<String> firstCombo = debayerComboBox;
	public static JComboBox<String> integrationModeComboBox = new JComboBox<>(INTEGRATION_KEYS);
	public static JComboBox<String> interpolationCombo = new JComboBox<>(interpolationNames);
	/**
	 * Starts with interpolationNames, but buildNormalizeTab replaces its model with the resampling
	 * filters.
	 */
	public static JComboBox<String> interpolationNameCombo = new JComboBox<>(interpolationNames);
	public static JComboBox<String> lncDegreeComboBox = new JComboBox<>(new String[] { "1st degree", "2nd degree", "3rd degree" });
	/**
	 * Lists 1, 2, 3, 5 and 10 iterations; lncDegreeComboBox above gets another model in
	 * buildIntegrateTab.
	 */
	public static JComboBox<Integer> lncIterationsComboBox = new JComboBox<>(lncIterationOptions);

	// buttons
	public static JButton clearButton = new JButton("clear");
	/**
	 * One toggle per frame type shown in the frame list, each starting selected with the text
	 * "all"; types 5, 10, 13, 14 and 15 have none.
	 */
	public static JToggleButton group0Button = new JToggleButton("all", true);
	public static JToggleButton group1Button = new JToggleButton("all", true);
	public static JToggleButton group2Button = new JToggleButton("all", true);
	public static JToggleButton group3Button = new JToggleButton("all", true);
	public static JToggleButton group4Button = new JToggleButton("all", true);
	public static JToggleButton group6Button = new JToggleButton("all", true);
	public static JToggleButton group7Button = new JToggleButton("all", true);
	public static JToggleButton group8Button = new JToggleButton("all", true);
	public static JToggleButton group9Button = new JToggleButton("all", true);
	public static JToggleButton group11Button = new JToggleButton("all", true);
	public static JToggleButton group12Button = new JToggleButton("all", true);

	// sliders and spinners
	public static JSlider angleSlider = new JSlider(-180, 180, 0);
	public static JSlider firstSlider = new JSlider(0, 100, 50);
	/**
	 * Starts at 100, matching lightsLabel's "100%".
	 */
	public static JSlider lightsSlider = new JSlider(0, 100, 100);
	public static JSlider lncStrengthSlider = new JSlider(0, 100, 50);
	/**
	 * Values from 0.0 to 1.0 in steps of 0.01; highSpinner starts at 1.0 and lowSpinner at 0.0.
	 */
	public static JSpinner highSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.01));
	/**
	 * Starts at 3 with step 2 inside 1 to 99, so the arrows move through odd values: 3, 5, 7 up,
	 * or 1 down.
	 */
	public static JSpinner invertBoxSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 99, 2));
	public static JSpinner invertSpinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 1.0, 0.01));
	public static JSpinner lowSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1.0, 0.01));

	// panels, scroll bars and split pane
	public static JPanel cardPanel = new JPanel();
	public static JPanel consolePanel = new JPanel();
	public static JPanel contentPanel = new JPanel();
	public static JPanel cropHintPanel = new JPanel();
	public static JPanel defaultToolPanel = new JPanel();
	public static JPanel footerComponent = new JPanel();
	public static JPanel histogramHolder = new JPanel();
	public static JPanel imageViewerPanel = new JPanel();
	/**
	 * The only panel here created with GridBagLayout.
	 */
	public static JPanel layoutPanel = new JPanel(new java.awt.GridBagLayout());
	public static JPanel leftPanel = new JPanel();
	/**
	 * A stand-alone horizontal bar, not the one scrollPane owns; buildViewerArea listens to it
	 * together with scrollPane's own vertical bar.
	 */
	public static JScrollBar hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
	public static JScrollBar horizontalScrollBar = hScrollBar;
	/**
	 * Its left side is leftPanel with the tabs and its right side mainSplitPane.
	 */
	public static JSplitPane horizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	// main window, its parents for dialogs and its split layout
	public static JFrame mainWindow = new JFrame("TalbeVik");
	/**
	 * These names, owner and the three parent components after them all refer to mainWindow, so
	 * dialogs placed over them centre on the main frame.
	 */
	public static JFrame mainFrame = mainWindow;
	public static JFrame parentFrame = mainWindow;
	public static JFrame ownerWindow = mainWindow;
	public static JFrame workFrame = mainWindow;
	public static Component owner = mainWindow;
	public static Component parentComponent = mainWindow;
	public static Component multiChannelParent = mainWindow;
	public static Component starColorParent = mainWindow;
	public static Component vignettingParent = mainWindow;
	/** The main-window instance; the constructor sets it. */
	public static WorkerPools workerPools;
	/**
	 * rightSidePanel and splitRightComponent refer to rightPanel, which holds the frame list.
	 */
	public static JPanel mainPanel = new JPanel();
	public static JPanel rightPanel = new JPanel();
	public static JPanel rightSidePanel = rightPanel;
	public static JPanel splitRightComponent = rightPanel;
	/**
	 * splitPane names the same split pane; the constructor puts the viewer on top and the frame
	 * list below.
	 */
	public static JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	public static JSplitPane splitPane = mainSplitPane;

	// containers the task, tool and option panels are swapped into
	public static JPanel toolContainer = new JPanel();
	public static JPanel toolHolderPanel = new JPanel();
	public static JScrollPane toolScrollPane = new JScrollPane();
	/**
	 * viewerContainer is this same panel; buildViewerArea lays out the viewer, side column and
	 * controls in it.
	 */
	public static JPanel viewContainer = new JPanel();
	public static JPanel viewerContainer = viewContainer;
	/**
	 * Hidden from the start; buildViewerArea makes it invisible.
	 */
	public static JScrollPane optionsScrollPane = new JScrollPane();
	public static JScrollPane taskScrollPane = new JScrollPane();
	public static JPanel sessionContainer = new JPanel();
	public static JPanel secondaryPanel = new JPanel();

	// status, progress and viewer panels and labels
	public static JPanel progressPanel = new JPanel();
	/**
	 * statusPanel is contentPanel under a second name; buildStatusBar fills it.
	 */
	public static JPanel statusPanel = contentPanel;
	public static JPanel viewerPanel = imageViewerPanel;
	public static JLabel progressLabel = new JLabel();
	public static JLabel stackedCountLabel = new JLabel("0");
	public static JLabel viewerStatusLabel = new JLabel();

	// image viewer scrolling and zoom
	public static JScrollPane scrollPane = new JScrollPane();
	public static JScrollPane imageScrollPane = scrollPane;
	/**
	 * Holds the vertical bar scrollPane had at class load; verticalScrollBar and yScrollBar are
	 * this same bar.
	 */
	public static JScrollBar vScrollBar = scrollPane.getVerticalScrollBar();
	public static JScrollBar verticalScrollBar = vScrollBar;
	/**
	 * The scroll pane's own horizontal bar, a different object from hScrollBar.
	 */
	public static JScrollBar xScrollBar = scrollPane.getHorizontalScrollBar();
	public static JScrollBar yScrollBar = vScrollBar;
	/**
	 * Scroll, saved-scroll and mouse values, all starting at 0.
	 */
	public static int scrollXValue;
	public static int scrollYValue;
	public static int verticalScrollValue;
	public static double savedScrollX;
	public static double savedScrollY;
	public static int mouseX;
	public static int mouseY;
	/** Zoom presets, 1.5 or 4/3 apart: one click (x1.3 or /1.3) snaps to the next (ZoomWorker, ZoomClickTask). */
	public static double[] zoomLevels = {0.0625, 0.09375, 0.125, 0.1875, 0.25, 0.375, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0,
			12.0, 16.0};
	/**
	 * Same array object as zoomLevels.
	 */
	public static double[] zoomSteps = zoomLevels;

	// buttons
	public static JButton normalizeButton = new JButton("Normalize");
	public static JButton openImageButton = new JButton("Open image");
	/**
	 * runButton and startButton are two separate buttons with the same text: runButton gets the
	 * run-previous-stage lambda in the calibrate tab, startButton runs star analysis and starts
	 * disabled.
	 */
	public static JButton runButton = new JButton("Analyse stars");
	public static JButton startButton = new JButton("Analyse stars");
	/**
	 * The four names after this one refer to this button, so tooltips and listeners set through
	 * any of them apply to one button.
	 */
	public static JButton workDirButton = new JButton("Set work directory");
	public static JButton workingDirButton = workDirButton;
	public static JButton workingDirectoryButton = workDirButton;
	public static JButton chooseDirButton = workDirButton;
	public static JButton chooseFolderButton = workDirButton;
	/**
	 * Its "scaleToFit" command goes to ScaleToFitListener.
	 */
	public static JToggleButton scaleToFitToggle = new JToggleButton("Scale to fit");

	// check boxes
	public static JCheckBox medianCheck = new JCheckBox("median");
	public static JCheckBox medianCheckBox = new JCheckBox("median");
	/**
	 * Same box as channelModeBox, the multi-channel box of the load tab.
	 */
	public static JCheckBox multiChannelCheckBox = channelModeBox;
	/**
	 * sessionModeBox is this same box.
	 */
	public static JCheckBox multiSessionCheckBox = new JCheckBox("multi-session");
	public static JCheckBox neutralizeCheckBox = new JCheckBox("neutralize background");
	/**
	 * Same box as flipSortCheckBox, as are optionCheckBox and sortFramesBox below.
	 */
	public static JCheckBox normalizeCheck = flipSortCheckBox;
	public static JCheckBox normalizeCheckBox = new JCheckBox("normalize");
	public static JCheckBox nuosCheckBox = new JCheckBox("NUOS");
	public static JCheckBox optionCheckBox = flipSortCheckBox;
	public static JCheckBox optionCheckBox1 = checkOne;
	public static JCheckBox outputCheckBox = new JCheckBox("output");
	public static JCheckBox percentCheck = new JCheckBox("%");
	public static JCheckBox refreshCheck = new JCheckBox("refresh");
	public static JCheckBox registrationCheckBox = new JCheckBox("registration");
	public static JCheckBox rotateCheckBox = new JCheckBox("orientation");
	public static JCheckBox sameCameraCheck = new JCheckBox("same camera");
	/**
	 * Four separate boxes with the same label, one per master type, each placed after its master's
	 * kappa combo in the calibrate tab.
	 */
	public static JCheckBox saveMasterBiasRejectionMapCheckBox = new JCheckBox("save rejection map");
	public static JCheckBox saveMasterDarkRejectionMapCheckBox = new JCheckBox("save rejection map");
	public static JCheckBox saveMasterFlatDarkRejectionMapCheckBox = new JCheckBox("save rejection map");
	public static JCheckBox saveMasterFlatRejectionMapCheckBox = new JCheckBox("save rejection map");
	public static JCheckBox saveProfilesCheck = new JCheckBox("save profiles");
	public static JCheckBox scaledValuesCheckBox = new JCheckBox("scaled values");
	public static JCheckBox sessionModeBox = multiSessionCheckBox;
	public static JCheckBox showResultsCheck = new JCheckBox("show results");
	public static JCheckBox skipDistortionCheck = new JCheckBox("skip distortion");
	public static JCheckBox sortFramesBox = flipSortCheckBox;
	public static JCheckBox stretchBox = checkOne;
	public static JCheckBox stretchEnabledBox = new JCheckBox("stretch");
	public static JCheckBox syncCheck = new JCheckBox("sync");
	public static JCheckBox syncLockCheck = new JCheckBox("lock");
	public static JCheckBox useFlagCheckBox = new JCheckBox("flag");
	/** The masters are integrated one bit depth up: 8 bit frames to 16 bit, 16 and 32 bit to float. */
	public static JCheckBox useHotPixelsCheckBox = new JCheckBox("32-bit float masters");
	public static JCheckBox useMedianCheck = new JCheckBox("median");
	public static JCheckBox warningsCheckBox = new JCheckBox("master mismatch warnings");

	// sliders and spinners, with the values last read from them
	public static JSlider maxSlider = new JSlider(0, 100, 100);
	public static JSlider minSlider = new JSlider(0, 100, 0);
	/**
	 * A slider from 1 to 100, starting at 1, shown as "min. star area" in the stars tab.
	 */
	public static JSlider minAreaSpinner = new JSlider(1, 100, 1);
	public static JSlider neutralizeSlider = new JSlider(0, 100, 50);
	public static JSpinner neutralizeSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
	public static JSpinner neutralizeBoxSpinner = new JSpinner(new SpinnerNumberModel(50, 1, 1000, 1));
	public static JSlider percentSlider = new JSlider(0, 100, 50);
	public static JSlider primarySettingControl = new JSlider(0, 100, 50);
	public static JSlider secondarySettingControl = new JSlider(0, 100, 50);
	public static JSlider primarySlider = new JSlider(0, 100, 50);
	public static JSlider secondarySlider = new JSlider(0, 100, 50);
	public static JSlider secondSlider = new JSlider(0, 100, 50);
	/**
	 * Range 1 to 400, starting at 100.
	 */
	public static JSlider resizeSlider = new JSlider(1, 400, 100);
	public static JSlider stretchSlider = new JSlider(0, 100, 50);
	public static JSpinner stretchSpinner = new JSpinner(new SpinnerNumberModel(50, 0, 100, 1));
	public static Object lowValue;
	public static Object neutralizeBoxSize;
	public static Object stretchValue;
	public static int savedMaxValue;
	public static int savedMinValue;
	public static int savedAngle;
	public static int savedResize;
	public static int primarySettingValue;
	public static int secondarySettingValue;
	public static int primarySliderValue;
	public static int secondarySliderValue;
	public static int secondSliderValue;

	// calibration: master frame combination, rejection and options
	public static String[] rejectMethodNames = {"none", "sigma", "winsorized", "linear fit"};
	public static String[] rejectionMethodNames = rejectMethodNames;
	public static String[] rejectionMethodCodes = rejectMethodNames;
	public static String[] rejectionMethodTags = {"noRej", "SC", "WSC", "LFC"};
	public static String[] rejectionMethodLabels = rejectionMethodTags;
	/**
	 * Each master type (bias, dark, flat, dark flat) has four combos of its own: combination,
	 * rejection iterations (the "grid size" combo, values 16 to 128), kappa and rejection method.
	 */
	public static JComboBox<String> masterBiasCombinationComboBox = new JComboBox<>(new String[] {"average", "median"});
	public static JComboBox<Integer> masterBiasGridSizeComboBox = new JComboBox<>(new Integer[] {16, 32, 64, 128});
	public static JComboBox<Double> masterBiasKappaComboBox = new JComboBox<>(new Double[] {2.0, 2.5, 3.0, 3.5});
	public static JComboBox<String> masterBiasRejectComboBox = new JComboBox<>(rejectMethodNames);
	public static JComboBox<String> masterDarkCombinationComboBox = new JComboBox<>(new String[] {"average", "median"});
	public static JComboBox<Integer> masterDarkGridSizeComboBox = new JComboBox<>(new Integer[] {16, 32, 64, 128});
	public static JComboBox<Double> masterDarkKappaComboBox = new JComboBox<>(new Double[] {2.0, 2.5, 3.0, 3.5});
	public static JComboBox<String> masterDarkRejectComboBox = new JComboBox<>(rejectMethodNames);
	public static JComboBox<String> masterFlatCombinationComboBox = new JComboBox<>(new String[] {"average", "median"});
	public static JComboBox<Integer> masterFlatGridSizeComboBox = new JComboBox<>(new Integer[] {16, 32, 64, 128});
	public static JComboBox<Double> masterFlatKappaComboBox = new JComboBox<>(new Double[] {2.0, 2.5, 3.0, 3.5});
	public static JComboBox<String> masterFlatRejectComboBox = new JComboBox<>(rejectMethodNames);
	public static JComboBox<String> masterFlatDarkCombinationComboBox = new JComboBox<>(new String[] {"average", "median"});
	public static JComboBox<Integer> masterFlatDarkGridSizeComboBox = new JComboBox<>(new Integer[] {16, 32, 64, 128});
	public static JComboBox<Double> masterFlatDarkKappaComboBox = new JComboBox<>(new Double[] {2.0, 2.5, 3.0, 3.5});
	public static JComboBox<String> masterFlatDarkRejectComboBox = new JComboBox<>(rejectMethodNames);
	/**
	 * Shown in the calibrate tab as "cold pixels: % of the flat level", values 10 to 50.
	 */
	public static JComboBox<Integer> percentComboBox = new JComboBox<>(new Integer[] {10, 20, 30, 40, 50});
	/**
	 * Shown in the calibrate tab as "hot column kappa".
	 */
	public static JComboBox<Double> temperatureComboBox = new JComboBox<>(new Double[] {1.0, 2.0, 5.0, 10.0});
	public static String[] optionTitles = {"Calibration"};
	public static String[] optionMessages = {"Calibration options", "Please choose the calibration options"};
	/**
	 * Ten sensor names, index n holding "sensor n".
	 */
	public static String[] sensorTypes = {"sensor 0", "sensor 1", "sensor 2", "sensor 3", "sensor 4",
			"sensor 5", "sensor 6", "sensor 7", "sensor 8", "sensor 9"};
	/**
	 * Four crop amounts, all 0.
	 */
	public static int[] rawCropAmounts = {0, 0, 0, 0};
	/**
	 * 13 names in an order of their own: index 1 is "bias" here but "flat" in frameTypeNames.
	 */
	public static String[] NAMES = {"light", "bias", "dark", "flat", "flat-dark", "dark-flat",
			"master bias", "master dark", "master flat", "master flat-dark", "integration", "registered", "master dark-flat"};

	// CFA pattern and debayering
	public static String[] patternNames = bayerPatterns;
	/**
	 * The load tab shows this combo as "CFA pattern"; the many combo names assigned from
	 * patternComboBox below all refer to it.
	 */
	public static JComboBox<String> patternComboBox = new JComboBox<>(patternNames);
	/** The loader settings of the tools' "choose files" paths are the load tab's debayer, CFA pattern and force CFA. */
	public static JComboBox<String> comboOne = debayerComboBox;
	/**
	 * Same combo as patternComboBox.
	 */
	public static JComboBox<String> comboTwo = patternComboBox;
	/** The CFA pattern combo under the names the calibration readers use. */
	public static JComboBox<String> frameSelectionComboBox = patternComboBox, bayerCombo = patternComboBox;
	/**
	 * The CFA pattern combo under the names the image loaders' callers hand in its place: the
	 * integration and normalization (filterComboBox), the view modes' (colorSpaceComboBox), batch
	 * rotate's (methodCombo), the linear view's (secondCombo), RGB combine's (flatCombo) and the
	 * tasks' (modeComboBox) loaders.
	 */
	public static JComboBox<String> filterComboBox = patternComboBox, colorSpaceComboBox = patternComboBox,
			methodCombo = patternComboBox, secondCombo = patternComboBox, flatCombo = patternComboBox,
			modeComboBox = patternComboBox;
	/** The debayer algorithm that the calibrated view's and batch rotate's loaders take (named pattern there). */
	public static JComboBox<String> patternCombo = debayerComboBox;
	/**
	 * Same box as forceCfaCheckBox.
	 */
	public static JCheckBox checkTwo = forceCfaCheckBox;
	/**
	 * Two method names.
	 */
	public static String[] methodNames = {"none", "bilinear"};
	/** The CFA pattern of batch modify's undebayer. */
	public static String[] undebayerOptions = {"RGGB", "BGGR", "GRBG", "GBRG"};
	/**
	 * Model names with labels at matching indices: "quadratic" at index 2 pairs with "2".
	 */
	public static String[] modelNames = {"none", "linear", "quadratic"};
	public static String[] modelLabels = {"0", "1", "2"};
	/**
	 * Same combo as debayerComboBox, so a model choice through this name changes the debayer
	 * selection.
	 */
	public static JComboBox<String> modelComboBox = debayerComboBox;
	/** The view modes of the frame list, by the stage each AppState.run* shows (SelectionHandler). */
	public static String[] modeNames = {"non-linear", "raw", "linear", "calibrated", "registered", "normalized"};
	/**
	 * The normalize tab's "mode" combo; viewModeComboBox gets its own model of the same names, so
	 * the two keep separate selections.
	 */
	public static JComboBox<String> modeCombo = new JComboBox<>(modeNames);

	// registration
	public static String[] registrationModes = alignmentModes;
	/**
	 * Two view modes, unrelated to alignmentModes above.
	 */
	public static String[] REGISTRATION_MODES = {"single view", "multiple view"};
	/**
	 * Two projections; projectionModels and PIXEL_FORMAT_KEYS share this array, and
	 * projectionCombo lists it.
	 */
	public static String[] projectionModes = {"rectilinearProjection", "equirectangularProjection"};
	public static String[] projectionModels = projectionModes;
	public static JComboBox<String> projectionCombo = new JComboBox<>(projectionModes);
	/**
	 * Shown in the register tab as "pixel size".
	 */
	public static JComboBox<Float> pixelSizeCombo = new JComboBox<>(new Float[] {1.0f, 2.0f, 3.0f});
	/**
	 * Scale start offers 1 to 5 and scale stop 5 to 10, so both can be 5.
	 */
	public static JComboBox<Integer> scaleStartCombo = new JComboBox<>(new Integer[] {1, 2, 3, 4, 5});
	public static JComboBox<Integer> scaleStopCombo = new JComboBox<>(new Integer[] {5, 6, 7, 8, 9, 10});
	/**
	 * multiplierComboBox and rejectionPercentComboBox are this same combo, shown in the integrate
	 * tab as "scale".
	 */
	public static JComboBox<Float> scaleCombo = new JComboBox<>(new Float[] {1.0f, 1.5f, 2.0f});
	public static String[] stackingModes = {"average", "median"};

	// normalization and integration
	public static String[] NORMALIZATION_MODES = {"no normalization", "additive", "multiplicative",
			"additive with scaling", "multiplicative with scaling"};
	public static String[] NORMALIZATION_KEYS = NORMALIZATION_MODES;
	/**
	 * Labels in NORMALIZATION_MODES' order: "additive with scaling" at index 3 pairs with
	 * "addScale".
	 */
	public static String[] NORMALIZATION_LABELS = {"noNorm", "add", "mult", "addScale", "multScale"};
	public static String[] normalizationModes = NORMALIZATION_MODES;
	public static String[] normModeNames = NORMALIZATION_MODES;
	public static JComboBox<String> normalizationModeComboBox = new JComboBox<>(NORMALIZATION_MODES);
	/**
	 * Same combo as normalizationModeComboBox.
	 */
	public static JComboBox<String> subChannelNormalizationComboBox = normalizationModeComboBox;
	public static JComboBox<String> normalizeMethodCombo = new JComboBox<>(NORMALIZATION_MODES);
	public static String[] scaleMethodNames = {"median", "mean"};
	/**
	 * Lists "median" and "mean", shown in the normalize tab as "scale method".
	 */
	public static JComboBox<String> scaleMethodCombo = new JComboBox<>(scaleMethodNames);
	/**
	 * Shown in the normalize tab as "output scale".
	 */
	public static JComboBox<Float> outputScaleCombo = new JComboBox<>(new Float[] {1.0f, 1.5f, 2.0f});
	public static JComboBox<Float> multiplierComboBox = scaleCombo;
	public static String[] rejectionMethods = clipMethodNames;
	/**
	 * Lists clipMethodNames and is shown in the integrate tab as "rejection method";
	 * noiseNormalizationComboBox is this same combo.
	 */
	public static JComboBox<String> rejectionMethodComboBox = new JComboBox<>(rejectionMethods);
	/** The integration's scale: the loaders resample the lights by it ("x_" in the file name). */
	public static JComboBox<Float> rejectionPercentComboBox = scaleCombo;
	/**
	 * Kappa values 2.0 to 3.5, shown as "outlier rejection kappa".
	 */
	public static JComboBox<Double> sigmaComboBox = new JComboBox<>(new Double[] {2.0, 2.5, 3.0, 3.5});
	/**
	 * Values 1, 3 and 5, shown in the integrate tab as "outlier rejection iterations".
	 */
	public static JComboBox<Integer> pixelWindowComboBox = new JComboBox<>(new Integer[] {1, 3, 5});
	public static String[] STACK_MODES = {"average", "median"};
	/**
	 * Shown in the integrate tab as "stack mode".
	 */
	public static JComboBox<String> stackModeComboBox = new JComboBox<>(STACK_MODES);
	/** How the frames that pass rejection are combined (ImageIntegrator's integration mode): combineMethods[0], [1]. */
	public static String[] STACKING_KEYS = {"average", "median"};
	/**
	 * Labels in STACKING_KEYS' order: "median" pairs with "med".
	 */
	public static String[] STACKING_LABELS = {"avg", "med"};
	public static String[] stackingAlgorithms = STACKING_KEYS;
	/**
	 * Shown in the integrate tab as "integration mode"; stackingAlgorithms and statisticNames
	 * share STACKING_KEYS.
	 */
	public static JComboBox<String> stackingAlgorithmComboBox = new JComboBox<>(stackingAlgorithms);
	/**
	 * The drizzle kernels (drop shapes) that DrizzleResampler builds: the integration and the
	 * registered views hand the choice to the loaders as their drop shape; the stack's name takes
	 * its label.
	 */
	public static String[] OUTPUT_FORMAT_KEYS = {"squareKernel", "pointKernel", "gaussKernel", "topHatKernel"};
	/**
	 * Labels in OUTPUT_FORMAT_KEYS' order: "gaussKernel" pairs with "gauss".
	 */
	public static String[] OUTPUT_FORMAT_LABELS = {"square", "point", "gauss", "topHat"};
	/**
	 * nChannelComboBox and drizzleKernelComboBox are this same combo, placed in the integrate tab
	 * as "drizzle kernel".
	 */
	public static JComboBox<String> outputFormatComboBox = new JComboBox<>(OUTPUT_FORMAT_KEYS);
	/** The projection of the integrated data, which the register tab's projection control chooses. */
	public static String[] PIXEL_FORMAT_KEYS = projectionModes;
	/**
	 * Labels in PIXEL_FORMAT_KEYS' order: the rectilinear projection pairs with "pl".
	 */
	public static String[] PIXEL_FORMAT_LABELS = {"pl", "sph"};
	/**
	 * Same combo as projectionCombo, the register tab's projection choice.
	 */
	public static JComboBox<String> pixelFormatComboBox = projectionCombo;
	/**
	 * The same eight filters as ALT_WEIGHTING_KEYS at the same indices, with "-NUOS" added from
	 * index 2 on: index 3 is "Mitchell-NUOS" here and "Mitchell" there.
	 */
	public static String[] WEIGHTING_KEYS = { "nearest neighbour", "bilinear", "B-spline-NUOS", "Mitchell-NUOS",
			"Catmull-Rom-NUOS", "Lanczos-3-NUOS", "Lanczos-4-NUOS", "Lanczos-5-NUOS" };
	/**
	 * Labels in WEIGHTING_KEYS' order: index 5 "Lanczos-3-NUOS" pairs with "l3N".
	 */
	public static String[] WEIGHTING_LABELS = { "nn", "bl", "bsN", "miN", "crN", "l3N", "l4N", "l5N" };
	/**
	 * Same array as ALT_WEIGHTING_KEYS; buildNormalizeTab builds interpolationNameCombo's new
	 * model from it.
	 */
	public static String[] weightingOptions = ALT_WEIGHTING_KEYS;
	/**
	 * Shown in the integrate tab as "resampling filter" next to nuosCheckBox;
	 * resamplingFilterComboBox is this same combo.
	 */
	public static JComboBox<String> weightingComboBox = new JComboBox<>(ALT_WEIGHTING_KEYS);
	/** The frame weights IntegrationWorker gives, in its order. */
	public static String[] WEIGHT_CRITERIA_KEYS = {"equal", "exposure", "quality", "dispersion", "background", "star count", "star shape"};
	/**
	 * Labels in WEIGHT_CRITERIA_KEYS' order: "star shape" at index 6 pairs with "shape".
	 */
	public static String[] WEIGHT_CRITERIA_LABELS = {"eq", "exp", "qual", "disp", "bg", "stars", "shape"};
	/**
	 * Lists the weight criteria, not bit depths; the integrate tab labels it "integration weights"
	 * and integrationWeightsComboBox is this same combo.
	 */
	public static JComboBox<String> bitDepthComboBox = new JComboBox<>(WEIGHT_CRITERIA_KEYS);
	/**
	 * Three session choices; the combo starts enabled only when multiSessionCheckBox is ticked at
	 * build time.
	 */
	public static String[] SESSION_OPTIONS = {"integrate all sessions", "integrate per session", "integrate sessions separately"};
	public static String[] multiSessionOptions = SESSION_OPTIONS;
	public static JComboBox<String> multiSessionComboBox = new JComboBox<>(SESSION_OPTIONS);
	/** The session choice that multi-session mode enables. */
	public static JComboBox<String> multiSessionMenuItem = multiSessionComboBox;
	/**
	 * Three channel choices; the combo starts enabled only when multiChannelCheckBox is ticked at
	 * build time.
	 */
	public static String[] multiChannelOptions = {"integrate all channels", "integrate per channel", "integrate channels separately"};
	public static JComboBox<String> multiChannelComboBox = new JComboBox<>(multiChannelOptions);
	/** The channel choice that multi-channel mode enables. */
	public static JComboBox<String> multiChannelMenuItem = multiChannelComboBox;
	/** The view modes' loaders take the integrate tab's demosaic choice (viewImageComboBox) by these names. */
	public static String[] viewImageModes = demosaicAlgorithms;
	/**
	 * Same combo as demosaicComboBox, the integrate tab's demosaic choice.
	 */
	public static JComboBox<String> viewImageComboBox = demosaicComboBox;
	public static JComboBox<String> nChannelComboBox = outputFormatComboBox;
	/**
	 * Its starting items are replaced in buildViewerArea by a model of modeNames.
	 */
	public static JComboBox<String> viewModeComboBox = new JComboBox<>(new String[] {"all", "selected"});
	public static JComboBox<String> masterCombo = debayerComboBox;
	/**
	 * Two names.
	 */
	public static String[] noSuffixNames = {"none", "nearest neighbour"};

	// sorting, frame list and tags
	public static String[] sortModes = {"file name", "ISO/gain", "exposure", "time shot", "star density",
			"background luminosity", "dispersion", "SNR", "noise", "star shape", "quality", "registration RMS"};
	public static String[] SORT_OPTIONS = sortModes;
	public static JComboBox<String> sortModeComboBox = new JComboBox<>(sortModes);
	/**
	 * tags and tagNames are further names for frameTypeNames.
	 */
	public static String[] tags = frameTypeNames;
	public static String[] tagNames = tags;
	public static String[] targetNames = {"stars"};

	// tasks, tools and viewer states
	public static String[] taskNames = {"task 0", "task 1"};
	/**
	 * Placed in the tools tab under the label "task".
	 */
	public static JComboBox<String> taskComboBox = new JComboBox<>(taskNames);
	/**
	 * Six state names; buildViewerArea sets mode to index 0.
	 */
	public static String[] stateNames = {"state 0", "state 1", "state 2", "state 3", "state 4", "state 5"};
	public static String[] stretchModes = {"linear", "auto stretch"};
	/**
	 * Lists "linear" and "auto stretch", shown in the normalize tab as "stretch mode".
	 */
	public static JComboBox<String> stretchCombo = new JComboBox<>(stretchModes);

	// resampling and interpolation
	// ResamplingWorker reads 2 to 4 as the Mitchell-Netravali (B, C) pairs 1/0, 1/3 with 1/3 and
	// 0/0.5, and 5 to 7 as Lanczos of order 3, 4 and 5; RotateResizePanel offers 0 to 7.
	public static String[] resamplerNames = {"nearest neighbour", "bilinear", "B-spline", "Mitchell", "Catmull-Rom",
			"Lanczos-3", "Lanczos-4", "Lanczos-5", "r8", "r9", "r10", "r11", "r12", "none"};
	/**
	 * Eight filters; resamplingFilters names this array.
	 */
	public static String[] resamplingAlgorithms = {"nearest neighbour", "bilinear", "B-spline", "Mitchell", "Catmull-Rom",
			"Lanczos-3", "Lanczos-4", "Lanczos-5"};
	/**
	 * NUOS and plain filter names and labels under further names; each shares the array it is
	 * assigned from.
	 */
	public static String[] nuosLabels = WEIGHTING_KEYS;
	public static String[] nuosCodes = WEIGHTING_LABELS;
	public static String[] plainLabels = ALT_WEIGHTING_KEYS;
	public static String[] plainCodes = ALT_WEIGHTING_LABELS;

	// statistics, scale and sigma clipping names
	public static String[] x = clipMethodNames;
	/**
	 * The first five entries of clipMethodNames in the same order, as a separate array;
	 * sigmaClipModes and calibrationRejectionFilters share it.
	 */
	public static String[] z = {"none", "sigma", "median sigma", "winsorized", "linear fit"};
	public static String[] sigmaClipModes = z;
	public static String[] statisticNames = STACKING_KEYS;
	/**
	 * Two scale estimators; scaleEstimatorNames and scaleSettings share the array.
	 */
	public static String[] scaleNames = {"MAD", "standard deviation"};
	public static String[] scaleEstimatorNames = scaleNames;
	public static String[] scaleModes = {"none"};
	public static String[] scaleSettings = scaleNames;
	public static String[] samplingNames = {"grid"};
	public static String[] presets = {"default"};
	public static String[] processingOptions = {"default", ""};
	/**
	 * Five entries, each "none".
	 */
	public static String[] outputSettings = {"none", "none", "none", "none", "none"};
	public static String[] settings = {"default"};
	/** The memory the integration may use, in bytes: memoryTarget under another name. */
	public static double noiseScale = Runtime.getRuntime().maxMemory();

	// viewer and application state flags
	public static boolean memoryReady = true;
	public static boolean sampleBackgroundResult;
	public static boolean openGlAvailable;
	public static boolean viewerEnabled = true;
	public static boolean viewerEnabledFlag = true;
	public static boolean viewerToggleEnabled = true;
	public static boolean resetOnToggle;
	public static boolean singleImageMode;
	public static boolean sourceSelected;
	public static boolean soundEnabled;
	public static boolean toolTipsEnabled = true;
	/**
	 * Null until set.
	 */
	public static Object[] savedFrameData;
	public static File savedImageFile;
	public static long timeoutMillis = 0;
	/**
	 * Holds File.separator, the same value as fileSeparator.
	 */
	public static String pathSeparator = File.separator;

	// threads and executors
	public static int threadCount = Runtime.getRuntime().availableProcessors();
	public static int THREAD_COUNT = threadCount;
	public static int numberOfThreads = threadCount;
	public static int numThreads = threadCount;
	public static int workerCount = threadCount;
	/**
	 * Core and maximum size are both threadCount and the LinkedBlockingQueue has no bound, so the
	 * pool never grows past threadCount threads, extra tasks wait in the queue, and submission is
	 * not rejected for lack of space.
	 */
	public static ThreadPoolExecutor maskPool = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor previewPool = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	public static ThreadPoolExecutor statsPool = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Fixed pools of threadCount threads each.
	 */
	public static ExecutorService ransacExecutor = Executors.newFixedThreadPool(threadCount);
	/** Not bounded: a frame's registration task waits for the hypothesis expansion it submits here. */
	public static ExecutorService registrationPool = Executors.newCachedThreadPool();
	public static ExecutorService starMapPool = Executors.newFixedThreadPool(threadCount);
	public static ExecutorService threadPool = Executors.newFixedThreadPool(threadCount);

	// memory and system load
	public static com.sun.management.OperatingSystemMXBean osBean =
			(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	/**
	 * Total physical memory in MiB: 17179869184 bytes gives 16384.0, which systemMemoryMb rounds
	 * to 16384.
	 */
	public static double physicalMemoryTotal = osBean.getTotalPhysicalMemorySize() / (1024.0 * 1024.0);
	public static long systemMemoryMb = Math.round(physicalMemoryTotal);
	/**
	 * Integer division drops the remainder: 4294967295 bytes gives 4095, not 4096; maxHeapMb
	 * copies the figure.
	 */
	public static long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
	public static long maxHeapMb = maxMemoryMb;

	// fonts
	public static Font mainFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font menuFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font messageFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font reportFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	public static Font textFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font titleFont = new Font("Dialog", Font.BOLD, 14);
	public static Font uiFont = new Font("Dialog", Font.PLAIN, 12);
	public static Font waitMessageFont = new Font("Dialog", Font.BOLD, 12);

	// colours
	public static Color noImageColor = Color.GRAY;
	public static Color normalColor = new Color(204, 255, 255);
	public static Color statusColor = new Color(204, 255, 255);
	public static Color statusOkColor = Color.GREEN;
	public static Color warningColor = Color.ORANGE;

	// icons (blank placeholders)
	public static Icon messageIcon = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	public static Icon progressIcon = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	public static Icon progressIconLarge = new ImageIcon(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB));
	public static Icon questionIcon = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	public static Icon warningIcon = new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));

	// number formats
	public static DecimalFormat numberFormat = new DecimalFormat("0.00");
	public static DecimalFormat percentFormat = new DecimalFormat("0");
	public static DecimalFormat preciseFormat = new DecimalFormat("0.000000");
	public static DecimalFormat qualityFormat = new DecimalFormat("0.00");
	public static DecimalFormat rmsFormat = new DecimalFormat("0.0000");
	public static DecimalFormat scaleFormat = new DecimalFormat("0.000000");
	public static DecimalFormat scientificFormat = new DecimalFormat("0.000E0");
	public static DecimalFormat sciFormat = new DecimalFormat("0.000E0");
	public static DecimalFormat sizeFormat = new DecimalFormat("0.0");
	public static DecimalFormat sliderFormat = new DecimalFormat("0.000");
	public static DecimalFormat standardFormat = new DecimalFormat("0.00");
	public static DecimalFormat threadFormat = new DecimalFormat("0");
	public static DecimalFormat timeFormat = new DecimalFormat("00");
	public static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	public static DecimalFormat valueFormat = new DecimalFormat("0.000");
	public static DecimalFormat zoomFormat = new DecimalFormat("0");
	public static DecimalFormat pad1 = new DecimalFormat("0");
	public static DecimalFormat pad2 = new DecimalFormat("00");
	public static DecimalFormat pad3 = new DecimalFormat("000");
	public static DecimalFormat pad4 = new DecimalFormat("0000");
	public static DecimalFormat pad5 = new DecimalFormat("00000");

	// distortion profile selectors, created by DistortionProfiles
	public static JComboBox<String> N_2;
	public static JComboBox<String> O_2;

	// the view modes' loaders load a light as the integration does, with the integrate tab's settings
	public static JCheckBox applyCurvesCheckBox = outputCheckBox;
	public static JCheckBox flipCheckBox = outputCheckBox;
	public static JCheckBox autoFunctionCheckBox = equalizeCheckBox;
	public static JCheckBox activeNormalizationOnlyCheckBox = cosmeticCheckBox;
	/**
	 * binComboBox is the drizzle combo, cropComboBox the projection combo and
	 * noiseNormalizationComboBox the rejection method combo.
	 */
	public static JComboBox<String> binComboBox = drizzleModeComboBox;
	public static JComboBox<String> cropComboBox = projectionCombo;
	public static JComboBox<String> noiseNormalizationComboBox = rejectionMethodComboBox;

	// ---- the main window (main-core) ----

	static {
		// Runs once at class initialization, after every static field above has its value and
		// before the fields below, so the tables are ready before main or the constructor.
		lookupTables.buildTables();
	}

	/** The workflow tabs in the left panel. */
	public static JTabbedPane workflowTabs = new JTabbedPane();

	/** The status bar labels that ResourceMonitorTask refreshes. */
	public JLabel appLoadLabel = new JLabel();
	public JLabel osLoadLabel = new JLabel();
	public JLabel appMemoryLabel = new JLabel();
	public JLabel osMemoryLabel = new JLabel();
	public JLabel hddLabel = new JLabel();
	/** Shows the thread count that ThreadCountListener sets. */
	public JLabel threadLabel = new JLabel("using " + threadFormat.format(threadCount) + " threads");
	/** The sync state CheckBoxSyncListener keeps while the sync lock is off. */
	public boolean savedSyncState = true;


	/**
	 * Starts the program: the licence is verified, else activated and verified (as AboutDialogListener
	 * and LicenseActivationListener do it); an unlicensed start ends. Then AppStarter runs on the event
	 * thread.
	 */
	public static void main(String[] args) {
		// The first manager's verified flag decides; the remaining steps run only when it is
		// false.
		LicenseManager licenseManager = new LicenseManager("justy43", false, -1, -1);
		if (!licenseManager.verified) {
			// A second manager is built and only its activated flag is read; when it is false the
			// program exits with status 1 before any window exists.
			licenseManager = new LicenseManager("justy13", false, -1, -1);
			if (!licenseManager.activated) {
				System.exit(1);
			}
			// After activation, verification is repeated with a new manager; a second failure also
			// exits with status 1.
			licenseManager = new LicenseManager("justy43", false, -1, -1);
			if (!licenseManager.verified) {
				System.exit(1);
			}
		}
		// Only the licence details and activated machines are kept, in WorkerPools' static fields;
		// the manager reference is then dropped.
		WorkerPools.licenseInfo = licenseManager.licenseInfo;
		WorkerPools.activatedMachines = licenseManager.activatedMachines;
		licenseManager = null;
		// Queues AppStarter on the event dispatch thread and returns at once, so main ends before
		// the window is built or shown.
		EventQueue.invokeLater(new AppStarter());
	}


	/**
	 * Builds the main window: the workflow tabs on the left, the image viewer over the frame list on the
	 * right, the status bar at the bottom. AppStarter shows it.
	 */
	public TalbeVik() {
		// Set first so that listeners created while building, and code reaching the main window
		// through workerPools, find this instance.
		workerPools = this;
		// MainWindowListener asks before the window closes.
		mainWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The menu bar comes first; it holds the thread slider and threadLabel.
		mainWindow.setJMenuBar(buildMenuBar());

		// The first six tabs go through tabPane, which top-aligns their stacked controls; the
		// tools tab lays out with BorderLayout itself and takes a plain scroll pane.
		workflowTabs.addTab("1) LOAD", tabPane(buildLoadTab()));
		workflowTabs.addTab("2) CALIBRATE", tabPane(buildCalibrateTab()));
		workflowTabs.addTab("3) ANALYSE STARS", tabPane(buildStarsTab()));
		workflowTabs.addTab("4) REGISTER", tabPane(buildRegisterTab()));
		workflowTabs.addTab("5) NORMALIZE", tabPane(buildNormalizeTab()));
		workflowTabs.addTab("6) INTEGRATE", tabPane(buildIntegrateTab()));
		workflowTabs.addTab("7) TOOLS", new JScrollPane(buildToolsTab()));
		// leftPanel holds only the tab pane, which fills it.
		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(workflowTabs, BorderLayout.CENTER);

		// Viewer on top and frame list below; resize weight 0.8 gives the top 80% of any change in
		// height, so 100 more pixels add 80 to the viewer and 20 to the list.
		mainSplitPane.setTopComponent(buildViewerArea());
		mainSplitPane.setBottomComponent(rightPanel);
		mainSplitPane.setResizeWeight(0.8);
		// Both divider listeners get this instance, one on each split pane's divider location.
		horizontalSplitPane.setLeftComponent(leftPanel);
		horizontalSplitPane.setRightComponent(mainSplitPane);
		mainSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new WorkRefreshListener(this));
		horizontalSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new WorkRestartListener(this));

		// The split panes fill the centre and the status bar sits along the bottom edge.
		mainWindow.getContentPane().setLayout(new BorderLayout());
		mainWindow.getContentPane().add(horizontalSplitPane, BorderLayout.CENTER);
		mainWindow.getContentPane().add(buildStatusBar(), BorderLayout.SOUTH);
		// Starts at 1600 by 1000 pixels, centred on screen because setLocationRelativeTo receives
		// null.
		mainWindow.setSize(1600, 1000);
		mainWindow.setLocationRelativeTo(null);

		// The Timer thread is a daemon, so it does not keep the JVM alive; ResourceMonitorTask
		// runs on it at once and then with a 1000 ms fixed delay, not on the event thread.
		new Timer("resource monitor", true).schedule(new ResourceMonitorTask(this), 0, 1000);
	}


	/** A tab's scroll pane: its controls left-aligned from the top, each at its own height. */
	private static JScrollPane tabPane(JPanel tab) {
		// BoxLayout lines children up by their alignment, so each is set to the left edge; each
		// child must be a JComponent for the cast to succeed.
		for (Component control : tab.getComponents())
			((javax.swing.JComponent) control).setAlignmentX(Component.LEFT_ALIGNMENT);
		// In BorderLayout's NORTH the tab keeps its preferred height instead of stretching to fill
		// the viewport, so its controls stay packed at the top.
		JPanel top = new JPanel(new BorderLayout());
		top.add(tab, BorderLayout.NORTH);
		return new JScrollPane(top);
	}


	/** A tab's panel: its controls stacked from the top. */
	private static JPanel newTabPanel() {
		// Y_AXIS stacks the children top to bottom in the order added.
		JPanel tab = new JPanel();
		tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
		return tab;
	}


	/** APP menu: configuration, info and console; the thread slider beside it. */
	private JMenuBar buildMenuBar() {
		// One APP menu with two items, each with its own command and listener.
		JMenuBar menuBar = new JMenuBar();
		JMenu appMenu = new JMenu("APP");
		JMenuItem configureItem = new JMenuItem("configure");
		configureItem.setActionCommand("configureAPP");
		configureItem.addActionListener(new ConfigDialogListener());
		appMenu.add(configureItem);
		JMenuItem infoItem = new JMenuItem("about / licence");
		infoItem.setActionCommand("showAPPInfo");
		infoItem.addActionListener(new unnamed.AboutDialogListener());
		appMenu.add(infoItem);
		menuBar.add(appMenu);

		// The maximum is at least threadCount, which keeps the starting value inside the slider's
		// range as JSlider requires; with 8 processors it runs from 1 to 8.
		JSlider threadSlider = new JSlider(1, Math.max(threadCount, Runtime.getRuntime().availableProcessors()), threadCount);
		threadSlider.addChangeListener(new ThreadCountListener(this));
		// The slider and its label follow the APP menu in the menu bar.
		menuBar.add(threadSlider);
		menuBar.add(threadLabel);
		return menuBar;
	}


	/** 1) LOAD: work directory, clear, multi-channel/session and force CFA modes. */
	private JPanel buildLoadTab() {
		// The load tab's controls are added in display order, top to bottom.
		JPanel tab = newTabPanel();
		// Calls chooseWorkDirectory on each click.
		workDirButton.addActionListener(event -> chooseWorkDirectory());
		tab.add(workDirButton);
		clearButton.addActionListener(new ClearMemoryListener(this));
		tab.add(clearButton);
		multiChannelCheckBox.addActionListener(new MultiChannelToggleListener(this));
		tab.add(multiChannelCheckBox);
		multiSessionCheckBox.addActionListener(new MultiSessionToggleListener(this));
		tab.add(multiSessionCheckBox);
		forceCfaCheckBox.addActionListener(new ForceCfaToggleListener(this));
		tab.add(forceCfaCheckBox);
		// the CFA pattern the loaders and the calibration use over the one in the frames' headers
		tab.add(new JLabel("CFA pattern"));
		tab.add(patternComboBox);
		// FrameDetailsUpdater: a loaded integration or master keeps its type when this is ticked
		tab.add(integrationCheck);
		// the frames of each kind and the master frames, opened by FrameOpenListener
		unnamed.FrameOpenListener frameOpenListener = new unnamed.FrameOpenListener(this);
		// Pairs of action command and button text; one FrameOpenListener serves all eleven buttons
		// and tells them apart by the command, so "OpenBiass" comes from the "bias" button.
		String[][] openCommands = { { "OpenLights", "lights" }, { "OpenDarks", "darks" }, { "OpenFlats", "flats" },
				{ "OpenDarkFlats", "dark flats" }, { "OpenBiass", "bias" }, { "OpenMasterBiass", "master bias" },
				{ "OpenMasterDark", "master dark" }, { "OpenMasterDarkFlat", "master dark flat" },
				{ "OpenMasterFlat", "master flat" }, { "openBPM", "bad pixel map" },
				{ "OpenOtherProcessed", "other processed" } };
		// Buttons appear in the table's order.
		for (String[] openCommand : openCommands) {
			JButton openButton = new JButton(openCommand[1]);
			openButton.setActionCommand(openCommand[0]);
			openButton.addActionListener(frameOpenListener);
			tab.add(openButton);
		}
		return tab;
	}


	/**
	 * The work directory, where temporary files, master calibration frames and results are saved:
	 * chosen by the user, or when a job needs it and none is set (the jobs click this button).
	 */
	private static void chooseWorkDirectory() {
		// Starts at the work directory when one is set, otherwise at lastDirectory; JFileChooser
		// opens the user's default directory when given null.
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(workingDirectory != null ? workingDirectory : lastDirectory);
		chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select a work directory");
		// Cancelling, or a selection that is not an existing directory, leaves the directory and
		// all three flags unchanged.
		if (chooser.showOpenDialog(mainFrame) == javax.swing.JFileChooser.APPROVE_OPTION
				&& chooser.getSelectedFile().isDirectory()) {
			workingDirectory = chooser.getSelectedFile();
			// One chained assignment sets all three flags to true.
			hasWorkingDir = workingDirSet = unnamed.AppSettings.workingDirectoryChosen = true;
			// The tooltip shows the chosen path.
			workDirButton.setToolTipText("Current Work Directory: " + workingDirectory);
		}
	}


	/** 2) CALIBRATE */
	private JPanel buildCalibrateTab() {
		// The options are added in a single loop, each unnamed control after the label the
		// calibration reads it by; hot pixel sigma starts at 5.0 beforehand.
		JPanel tab = newTabPanel();
		// calibration part: the options CalibrationPanel reads, the debayer choice and the run buttons
		hotPixelSigmaComboBox.setSelectedItem(5.0);
		// each unnamed control after a label naming it as the calibration reads it
		for (java.awt.Component control : new java.awt.Component[] { new JLabel("hot pixel sigma"), hotPixelSigmaComboBox,
				hotPixelsCheckBox, darkFramesCheckBox, useHotPixelsCheckBox, coldPixelsCheckBox, flatCorrectionCheckBox,
				new JLabel("cold pixels: % of the flat level"), percentComboBox, scaledValuesCheckBox,
				new JLabel("cold column kappa"), exposureComboBox, new JLabel("hot column kappa"), temperatureComboBox,
				new JLabel("master bias combination"), masterBiasCombinationComboBox,
				new JLabel("master bias rejection"), masterBiasRejectComboBox,
				new JLabel("master bias rejection iterations"), masterBiasGridSizeComboBox,
				new JLabel("master bias kappa"), masterBiasKappaComboBox, saveMasterBiasRejectionMapCheckBox,
				new JLabel("master dark combination"), masterDarkCombinationComboBox,
				new JLabel("master dark rejection"), masterDarkRejectComboBox,
				new JLabel("master dark rejection iterations"), masterDarkGridSizeComboBox,
				new JLabel("master dark kappa"), masterDarkKappaComboBox, saveMasterDarkRejectionMapCheckBox,
				new JLabel("master dark flat combination"), masterFlatDarkCombinationComboBox,
				new JLabel("master dark flat rejection"), masterFlatDarkRejectComboBox,
				new JLabel("master dark flat rejection iterations"), masterFlatDarkGridSizeComboBox,
				new JLabel("master dark flat kappa"), masterFlatDarkKappaComboBox, saveMasterFlatDarkRejectionMapCheckBox,
				new JLabel("master flat combination"), masterFlatCombinationComboBox,
				new JLabel("master flat rejection"), masterFlatRejectComboBox,
				new JLabel("master flat rejection iterations"), masterFlatGridSizeComboBox,
				new JLabel("master flat kappa"), masterFlatKappaComboBox, saveMasterFlatRejectionMapCheckBox,
				new JLabel("flat blur method"), flatBlurMethodComboBox,
				new JLabel("flat normalization method"), flatNormalizationMethodComboBox,
				new JLabel("debayer algorithm"), debayerComboBox,
				// read by the matching of masters to lights (CalibrationMatcher, MasterCalibrationFrameMatcher)
				darkScalingBox, warningsCheckBox })
			tab.add(control);
		// DebayerSelectionListener receives this instance and reacts to each debayer choice.
		debayerComboBox.addActionListener(new unnamed.DebayerSelectionListener(this));
		// One CalibrationPanel serves both command buttons, the save action and the hidden run
		// button.
		unnamed.CalibrationPanel calibration = new unnamed.CalibrationPanel();
		// The command doubles as the button text, so each button sends its own name.
		for (String command : new String[] { "createCalibrationFrames", "reAssignCalibrationFrames" }) {
			JButton button = new JButton(command);
			button.setActionCommand(command);
			button.addActionListener(calibration);
			tab.add(button);
		}
		// The save lambda hands the same CalibrationPanel to saveCalibratedLights.
		JButton saveCalibratedButton = new JButton("save calibrated lights");
		saveCalibratedButton.addActionListener(event -> unnamed.CalibrationOptions.saveCalibratedLights(calibration));
		tab.add(saveCalibratedButton);
		// the hidden run button runs the stage before the one that clicks it: star analysis (not done yet)
		// calibrates its uncalibrated lights first, normalization (star analysis done) registers its lights
		unnamed.RegistrationPanel registration = new unnamed.RegistrationPanel();
		// The flag is read at click time, not when the tab is built; the new event keeps runButton
		// as source and the click's id but carries the chosen stage's command.
		runButton.addActionListener(event -> {
			if (unnamed.StarAnalysisPanel.stopRequested)
				registration.actionPerformed(new java.awt.event.ActionEvent(runButton, event.getID(), "startAlignment"));
			else
				calibration.actionPerformed(new java.awt.event.ActionEvent(runButton, event.getID(), "createCalibrationFrames"));
		});
		return tab;
	}


	/** 3) ANALYSE STARS */
	private JPanel buildStarsTab() {
		// The star analysis options come first, then "min. star area" with its slider.
		JPanel tab = newTabPanel();
		tab.add(useMedianCheck);
		tab.add(showResultsCheck);
		tab.add(saveProfilesCheck);
		tab.add(new JLabel("min. star area"));
		tab.add(minAreaSpinner);
		// analyseStarsButton and the hidden startButton send the same command to one
		// StarAnalysisPanel.
		JButton analyseStarsButton = new JButton("3) ANALYSE STARS");
		analyseStarsButton.setActionCommand("startStarAnalysis");
		unnamed.StarAnalysisPanel starAnalysis = new unnamed.StarAnalysisPanel();
		analyseStarsButton.addActionListener(starAnalysis);
		tab.add(analyseStarsButton);
		// registration clicks this hidden button to analyse the lights it finds unanalysed first
		startButton.setActionCommand("startStarAnalysis");
		startButton.addActionListener(starAnalysis);
		// startButton starts disabled and is not placed in any tab.
		startButton.setEnabled(false);
		return tab;
	}


	/** 4) REGISTER */
	private JPanel buildRegisterTab() {
		// The register tab adds its controls in display order.
		JPanel tab = newTabPanel();
		// Must precede tab.add(N_2), which would fail on a null component.
		unnamed.DistortionProfiles.refreshProfileChoices();
		tab.add(new JLabel("distortion model"));
		tab.add(N_2);
		tab.add(sameCameraCheck);
		tab.add(dynamicDistortionCheck);
		tab.add(skipDistortionCheck);
		tab.add(keepOriginalsCheck);
		tab.add(new JLabel("alignment mode"));
		tab.add(alignmentModeCombo);
		tab.add(new JLabel("star patterns"));
		tab.add(colorOptionCombo);
		tab.add(new JLabel("pixel size"));
		tab.add(pixelSizeCombo);
		tab.add(new JLabel("scale start"));
		tab.add(scaleStartCombo);
		tab.add(new JLabel("scale stop"));
		tab.add(scaleStopCombo);
		tab.add(new JLabel("projection"));
		tab.add(projectionCombo);
		JButton registerButton = new JButton("4) REGISTER");
		registerButton.setActionCommand("startAlignment");
		// This RegistrationPanel is a separate instance from the one behind the hidden run button.
		registerButton.addActionListener(new unnamed.RegistrationPanel());
		tab.add(registerButton);
		// RegisterSavePanel's own settings of the saved registered lights
		tab.add(medianCheckBox);
		tab.add(flatCheckBox);
		JButton saveRegisteredButton = new JButton("save registered frames");
		saveRegisteredButton.setActionCommand("saveRegisteredLights");
		// RegisterSavePanel receives the "saveRegisteredLights" command.
		saveRegisteredButton.addActionListener(new unnamed.RegisterSavePanel());
		tab.add(saveRegisteredButton);
		return tab;
	}


	/** 5) NORMALIZE */
	private JPanel buildNormalizeTab() {
		// The normalize tab's button commands are set before the controls are added.
		JPanel tab = newTabPanel();
		// normalization part: adds its controls here
		normalizeButton.setActionCommand("fixNormalization");
		// the normalized lights are resampled with the integration's resampling filters
		interpolationNameCombo.setModel(new javax.swing.DefaultComboBoxModel<>(weightingOptions));
		// NormalizationPanel receives the "fixNormalization" command.
		normalizeButton.addActionListener(new unnamed.NormalizationPanel());
		JButton saveNormalisedButton = new JButton("Save normalized lights");
		saveNormalisedButton.setActionCommand("saveNormalisedLights");
		// NormalisedLightsSaveListener receives "saveNormalisedLights".
		saveNormalisedButton.addActionListener(new unnamed.NormalisedLightsSaveListener());
		// All controls, labels included, are added in one loop in display order.
		for (Component control : new Component[] { new JLabel("mode"), modeCombo, new JLabel("method"), curveCombo,
				new JLabel("filter"), filterCombo, new JLabel("stretch mode"), stretchCombo, new JLabel("curve"), curveCombo2,
				new JLabel("channel"), channelCombo, medianCheck, invertCheck, biasCheck, centroidCheck,
				normalizeButton, new JLabel("normalization method"), normalizeMethodCombo,
				new JLabel("scale method"), scaleMethodCombo, neutralizeCheckBox, normalizeCheckBox,
				compositionCheckBox, new JLabel("interpolation"), interpolationCombo,
				new JLabel("resampling filter"), interpolationNameCombo, new JLabel("output scale"),
				outputScaleCombo, registrationCheckBox, useFlagCheckBox,
				saveNormalisedButton })
			tab.add(control);
		return tab;
	}


	/** 6) INTEGRATE: the channel and session choices follow the multi-channel/session modes. */
	private JPanel buildIntegrateTab() {
		JPanel tab = newTabPanel();
		// Both combos take their enabled state from the load tab's boxes as they stand when the
		// tab is built; later ticks reach them only through the toggle listeners.
		multiChannelComboBox.setEnabled(multiChannelCheckBox.isSelected());
		tab.add(new JLabel("channels"));
		tab.add(multiChannelComboBox);
		multiSessionComboBox.setEnabled(multiSessionCheckBox.isSelected());
		tab.add(new JLabel("sessions"));
		tab.add(multiSessionComboBox);
		// integration part: adds its controls here
		JButton integrateButton = new JButton("Integrate");
		// IntegrationPanel receives "stackLights".
		integrateButton.setActionCommand("stackLights");
		integrateButton.addActionListener(new unnamed.IntegrationPanel());
		// The combo sends "setStackComposition" with its action events.
		compositionComboBox.setActionCommand("setStackComposition");
		compositionComboBox.addActionListener(new unnamed.StackCompositionListener(this));
		// The degree combo's starting items are replaced with IntegrationMethods' options.
		lncDegreeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(unnamed.IntegrationMethods.lncDegreeOptions));
		// the lights-to-stack label follows its slider
		lightsSlider.addChangeListener(new unnamed.LightsSliderListener(this));
		// each unnamed control after a label naming it as the integration's summary does
		for (Component control : new Component[] { new JLabel("composition"), compositionComboBox,
				new JLabel("normalization mode"), normalizationModeComboBox, new JLabel("rejection method"),
				rejectionMethodComboBox, new JLabel("outlier rejection filter"), integrationModeComboBox,
				new JLabel("integration mode"), stackingAlgorithmComboBox,
				new JLabel("outlier rejection iterations"), pixelWindowComboBox, new JLabel("outlier rejection kappa"),
				sigmaComboBox, new JLabel("diffraction protection"), alignmentModeComboBox, new JLabel("stack mode"),
				stackModeComboBox, new JLabel("resampling filter"), weightingComboBox, nuosCheckBox, new JLabel("scale"),
				rejectionPercentComboBox, new JLabel("drizzle"), drizzleModeComboBox, new JLabel("droplet size"),
				drizzleScaleComboBox, new JLabel("demosaic algorithm"), demosaicComboBox,
				new JLabel("integration weights"), bitDepthComboBox,
				lncActiveCheckBox, new JLabel("LNC strength"), lncStrengthSlider,
				correctionCheckBox, cometCorrectionCheckBox, autoCropCheckBox, new JLabel("LNC degree"), lncDegreeComboBox,
				new JLabel("LNC iterations"), lncIterationsComboBox,
				cosmeticCheckBox, equalizeCheckBox, outputCheckBox,
				new JLabel("normalization method"), normalizationMethodComboBox,
				new JLabel("drizzle kernel"), drizzleKernelComboBox, lightsLabel, lightsSlider,
				integrateButton })
			tab.add(control);
		return tab;
	}


	/** 7) TOOLS: the tool panels open in toolContainer and cardPanel in place of the defaults. */
	private JPanel buildToolsTab() {
		// tab places toolContainer in the centre and cardPanel, holding consolePanel, at the
		// bottom.
		JPanel tab = new JPanel(new BorderLayout());
		toolContainer.setLayout(new BorderLayout());
		defaultToolPanel.setLayout(new BoxLayout(defaultToolPanel, BoxLayout.Y_AXIS));
		toolContainer.add(defaultToolPanel);
		cardPanel.setLayout(new BorderLayout());
		cardPanel.add(consolePanel);
		toolHolderPanel.setLayout(new BorderLayout());
		// toolScrollPane, taskScrollPane and toolHolderPanel stay hidden until a tool is opened.
		toolScrollPane.setVisible(false);
		taskScrollPane.setVisible(false);
		toolHolderPanel.setVisible(false);
		tab.add(toolContainer, BorderLayout.CENTER);
		tab.add(cardPanel, BorderLayout.SOUTH);
		// tools part: adds its buttons to defaultToolPanel here
		JButton batchCropButton = new JButton("batch crop / modify");
		batchCropButton.setActionCommand("batchCrop");
		// Each tool button sends its own command to its own listener.
		batchCropButton.addActionListener(new unnamed.BatchCropListener());
		defaultToolPanel.add(batchCropButton);
		JButton batchRotateButton = new JButton("batch rotate / resize");
		batchRotateButton.setActionCommand("batchRotateResize");
		batchRotateButton.addActionListener(new unnamed.BatchRotateAction());
		defaultToolPanel.add(batchRotateButton);
		JButton orientationButton = new JButton("adjust orientation");
		orientationButton.setActionCommand("adjustOrientation");
		orientationButton.addActionListener(new unnamed.OrientationActionListener(this));
		defaultToolPanel.add(orientationButton);
		JButton selectiveColorButton = new JButton("HSL selective color");
		selectiveColorButton.setActionCommand("selectiveColor");
		selectiveColorButton.addActionListener(new unnamed.SelectiveColorAction());
		defaultToolPanel.add(selectiveColorButton);
		JButton ratioButton = new JButton("RGB combine / channel ratios");
		// Each click constructs a new RatioPanel.
		ratioButton.addActionListener(e -> new unnamed.RatioPanel());
		defaultToolPanel.add(ratioButton);
		JButton saveImageButton = new JButton("save image");
		saveImageButton.setActionCommand("saveImage");
		saveImageButton.addActionListener(new unnamed.ProcessingActionListener());
		defaultToolPanel.add(saveImageButton);
		// TaskPanel2 starts the light pollution, background, star colour and vignetting tasks
		unnamed.TaskPanel2 taskPanel = new unnamed.TaskPanel2();
		// Pairs of command and button text; one TaskPanel2 serves all four buttons and tells them
		// apart by the command.
		String[][] taskCommands = { { "removeLP", "remove light pollution" },
				{ "backgroundCalibration", "calibrate background" }, { "starColorCalibration", "calibrate star colors" },
				{ "correctVignetting", "remove vignetting" } };
		for (String[] taskCommand : taskCommands) {
			JButton taskButton = new JButton(taskCommand[1]);
			taskButton.setActionCommand(taskCommand[0]);
			taskButton.addActionListener(taskPanel);
			defaultToolPanel.add(taskButton);
		}
		// the tasks' choice of TaskPanel2, and the white balance the tools' loaders of chosen files apply
		defaultToolPanel.add(new JLabel("task"));
		// BoxLayout stretches a child up to its maximum size, so capping it at the preferred size
		// keeps the combo from spanning the panel's width.
		taskComboBox.setMaximumSize(taskComboBox.getPreferredSize());
		taskComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		defaultToolPanel.add(taskComboBox);
		defaultToolPanel.add(checkOne);
		// the star colour calibration and the colour tools convert through these matrices
		unnamed.ColorSpaceMatrices.initMatrices();
		return tab;
	}


	/** The image viewer with its controls above the frame list (rightPanel). */
	private JPanel buildViewerArea() {
		// The viewer area is laid out before the frame list, and both are attached to the fields
		// the rest of the program reaches them by.
		viewerContainer.setLayout(new BorderLayout());
		imageViewerPanel.setLayout(new BorderLayout());
		imageViewerLabel.setHorizontalAlignment(JLabel.CENTER);
		imageViewerPanel.setBackground(Color.DARK_GRAY);
		// the Swing viewer exists from the start (UiRefresher makes it); it is placed when a frame is shown
		unnamed.UiRefresher.refresh(true);
		// ClearImageViewerTask runs directly on the calling thread, not through a timer or pool.
		new ClearImageViewerTask(this).run();
		// the options panels swap the viewer out of viewContainer under this name
		defaultView = imageViewerPanel;
		// imageViewerPanel goes in BorderLayout's centre.
		viewerContainer.add(imageViewerPanel);
		optionsScrollPane.setVisible(false);

		// Two rows with columns worked out from the count: the 19 controls added here make 10
		// columns.
		JPanel controls = new JPanel(new GridLayout(2, 0));
		stretchEnabledBox.addChangeListener(new ControlsEnableListener(this));
		controls.add(stretchEnabledBox);
		controls.add(stretchSlider);
		controls.add(stretchSpinner);
		controls.add(neutralizeSlider);
		controls.add(neutralizeSpinner);
		JLabel percentLabel = new JLabel(percentFormat.format(percentSlider.getValue() * 100));
		// The percent box and slider listeners both receive percentLabel and update it.
		percentCheck.addChangeListener(new ColorToggleListener(this, percentLabel));
		percentSlider.addChangeListener(new PercentSliderListener(this, percentLabel));
		controls.add(percentCheck);
		controls.add(percentSlider);
		controls.add(percentLabel);
		// syncLockCheck and syncCheck each get their own listener, both with this instance.
		syncLockCheck.addActionListener(new CheckBoxSyncListener(this));
		syncCheck.addActionListener(new CheckBoxDefaultListener(this));
		controls.add(syncCheck);
		controls.add(syncLockCheck);
		// FlagToggleListener follows the refresh box.
		refreshCheck.addActionListener(new FlagToggleListener(this));
		controls.add(refreshCheck);
		// viewer part: scale to fit, OpenGL viewer on/off (the Swing viewer is the default), the
		// preview filter's own controls, scrolling, and beside the image the preview filter (DDP)
		// panel over the histogram; a click in the image zooms in (left) or out (right)
		// the viewers analyse the shown image for the histogram in this mode
		mode = stateNames[0];
		// ScaleToFitListener receives the "scaleToFit" command.
		scaleToFitToggle.setActionCommand("scaleToFit");
		scaleToFitToggle.addActionListener(new unnamed.ScaleToFitListener(this));
		controls.add(scaleToFitToggle);
		// JOGL reports whether a GL2 profile exists on this machine; the answer is kept in
		// openGlAvailable.
		openGlAvailable = com.jogamp.opengl.GLProfile.isAvailable(com.jogamp.opengl.GLProfile.GL2);
		// Both viewer flags start false, so the Swing viewer is used until the OpenGL box is
		// ticked.
		viewerEnabled = viewerEnabledFlag = false;
		JCheckBox openGlBox = new JCheckBox("OpenGL viewer");
		// Without GL2 the box is disabled and cannot be ticked.
		openGlBox.setEnabled(openGlAvailable);
		openGlBox.addItemListener(new ViewerToggleListener(this));
		controls.add(openGlBox);
		// the viewers apply the image's own orientation when ticked
		controls.add(rotateCheckBox);
		// One ProcessingActionListener serves the three preview buttons below; it is a separate
		// instance from the one behind the tools tab's save button.
		unnamed.PreviewStretchWorker.previewHolder = new unnamed.ProcessingActionListener();
		unnamed.PreviewStretchWorker.neutralizeBgCheckBox.setActionCommand("applyBGNeutralization");
		unnamed.PreviewStretchWorker.neutralizeBgCheckBox.addChangeListener(new unnamed.ModeToggleListener(this));
		unnamed.PreviewStretchWorker.invertDataCheckBox.setActionCommand("invertLuminance");
		// The same "saveImage" command as the tools tab's save button.
		unnamed.PreviewStretchWorker.saveButton.setActionCommand("saveImage");
		controls.add(unnamed.PreviewStretchWorker.stretchCheckBox);
		for (javax.swing.AbstractButton button : new javax.swing.AbstractButton[] {
				unnamed.PreviewStretchWorker.neutralizeBgCheckBox, unnamed.PreviewStretchWorker.invertDataCheckBox,
				unnamed.PreviewStretchWorker.saveButton }) {
			button.addActionListener(unnamed.PreviewStretchWorker.previewHolder);
			controls.add(button);
		}
		// The stored preset is selected before the listener is added, so restoring it sends no
		// "setAutoDDPMode" event.
		unnamed.PreviewStretchWorker.stretchPresetBox.setSelectedIndex(unnamed.PreviewStretchWorker.selectedPresetIndex);
		unnamed.PreviewStretchWorker.stretchPresetBox.setActionCommand("setAutoDDPMode");
		unnamed.PreviewStretchWorker.stretchPresetBox.addActionListener(new unnamed.PreviewActionListener());
		// One listener serves the stand-alone horizontal bar and scrollPane's vertical bar.
		unnamed.ScrollBarListener scrollListener = new unnamed.ScrollBarListener(this);
		hScrollBar.addAdjustmentListener(scrollListener);
		vScrollBar.addAdjustmentListener(scrollListener);
		// sidePanel, holding the preview container, goes at the top of the side column.
		WorkerPools.sidePanel.setLayout(new java.awt.GridBagLayout());
		WorkerPools.sidePanel.add(WorkerPools.previewContainer);
		JPanel sideColumn = new JPanel(new BorderLayout());
		sideColumn.add(WorkerPools.sidePanel, BorderLayout.NORTH);
		// under the histogram HistogramWorker's choice of a series per channel and of a logarithmic scale
		JPanel histogramColumn = new JPanel(new BorderLayout());
		histogramColumn.add(histogramHolder, BorderLayout.CENTER);
		JPanel histogramChoices = new JPanel(new GridLayout(1, 0));
		histogramChoices.add(WorkerPools.colorCheckBox);
		histogramChoices.add(WorkerPools.logCheckBox);
		histogramColumn.add(histogramChoices, BorderLayout.SOUTH);
		sideColumn.add(histogramColumn, BorderLayout.CENTER);
		// the stretch that the jobs hand to the image loaders
		sideColumn.add(WorkerPools.stretchPanel, BorderLayout.SOUTH);
		// The side column gets its own scroll pane on the viewer's east edge; the control grid
		// sits above the image.
		viewerContainer.add(new JScrollPane(sideColumn), BorderLayout.EAST);
		viewerContainer.add(controls, BorderLayout.NORTH);

		rightPanel.setLayout(new BorderLayout());
		// A fresh model with the 18 headers and no rows.
		frameTableView.setModel(new DefaultTableModel(null, frameTableColumns));
		rightPanel.add(new JScrollPane(frameTableView));
		// frame list: popup menu, sort direction, and per frame type its count, all/none toggle and
		// removal of the deselected frames
		frameTableView.addMouseListener(new FrameListPopupListener());
		// a row flagged for showing (double click, next record, another view mode) is loaded into
		// the viewer by SelectionHandler in the view mode chosen here
		frameSelectionModel = frameTableView.getSelectionModel();
		// The same SelectionHandler instance is kept in frameSelectionListener and registered on
		// the table's selection model.
		frameSelectionListener = new unnamed.SelectionHandler(this);
		frameSelectionModel.addListSelectionListener(frameSelectionListener);
		viewModeComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(modeNames));
		// The view mode starts at "non-linear", index 0 of modeNames.
		viewMode = modeNames[0];
		// SelectionRestoreListener follows changes of view mode.
		viewModeComboBox.addActionListener(new unnamed.SelectionRestoreListener(this));
		controls.add(viewModeComboBox);
		// the down key steps to the next frame of the list and shows it
		frameTableView.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(javax.swing.KeyStroke.getKeyStroke("DOWN"), "nextRecord");
		// "nextRecord" links the DOWN key in the table's input map to NextRecordAction in its
		// action map; the entry in the table's own map takes the place of the table's usual
		// move-down binding.
		frameTableView.getActionMap().put("nextRecord", new unnamed.NextRecordAction(new unnamed.BlinkController(), this));
		// The reverse box and the sort combo both send "sortFrames", each to its own
		// SortFramesActionListener.
		flipSortCheckBox.setActionCommand("sortFrames");
		flipSortCheckBox.addActionListener(new SortFramesActionListener(this));
		sortModeComboBox.setActionCommand("sortFrames");
		sortModeComboBox.addActionListener(new SortFramesActionListener(this));
		// Four columns with rows as needed: the sort row and one row per frame type give 12 rows
		// for 11 types.
		JPanel frameListControls = new JPanel(new GridLayout(0, 4));
		frameListControls.add(sortModeComboBox);
		frameListControls.add(flipSortCheckBox);
		frameListControls.add(new JLabel());
		frameListControls.add(new JLabel());
		// The five arrays here are read by the same index and must keep equal length and order:
		// index 9 joins type 11 "dark flat", flatDarkCountLabel, group11Button,
		// ToggleGroup11Listener and "removeDeselectedDarkFlats".
		int[] listTypes = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12 };
		// Types 4, 6, 7, 8, 9 and 12 receive blank new labels in place of a count label.
		JLabel[] countLabels = { lightCountLabel, flatCountLabel, darkCountLabel, biasCountLabel, new JLabel(),
				new JLabel(), new JLabel(), new JLabel(), new JLabel(), flatDarkCountLabel, new JLabel() };
		JToggleButton[] groupButtons = { group0Button, group1Button, group2Button, group3Button, group4Button,
				group6Button, group7Button, group8Button, group9Button, group11Button, group12Button };
		ItemListener[] groupListeners = { new ToggleGroup0Listener(this), new ToggleGroup1Listener(this),
				new ToggleGroup2Listener(this), new ToggleGroup3Listener(this), new ToggleGroup4Listener(this),
				new ToggleGroup6Listener(this), new ToggleGroup7Listener(this), new ToggleGroup8Listener(this),
				new ToggleGroup9Listener(this), new ToggleGroup11Listener(this), new ToggleGroup12Listener(this) };
		String[] removeCommands = { "removeDeselectedLights", "removeDeselectedFlats", "removeDeselectedDarks",
				"removeDeselectedBiass", "removeDeselectedOtherProcessed", "removeDeselectedBPM",
				"removeDeselectedMasterFlat", "removeDeselectedMasterDark", "removeDeselectedMasterBias",
				"removeDeselectedDarkFlats", "removeDeselectedMasterDarkFlat" };
		ActionListener[] removers = { new DeselectedLightsRemover(this), new DeselectedFlatsRemover(this),
				new RemoveDeselectedDarksAction(this), new RemoveDeselectedBiasAction(this),
				new RemoveDeselectedOtherProcessedListener(this), new RemoveDeselectedBpmAction(this),
				new RemoveDeselectedMasterFlatListener(this), new DeselectedMasterDarkRemover(this),
				new DeselectedMasterBiasRemover(this), new RemoveDeselectedDarkFlatsAction(this),
				new DeselectedMasterDarkFlatRemover(this) };
		// Each pass adds one row: type name, count, all/none toggle and a "remove deselected"
		// button with that type's command and listener.
		for (int i = 0; i < listTypes.length; i++) {
			frameListControls.add(new JLabel(frameTypeNames[listTypes[i]]));
			frameListControls.add(countLabels[i]);
			groupButtons[i].addItemListener(groupListeners[i]);
			frameListControls.add(groupButtons[i]);
			JButton removeButton = new JButton("remove deselected");
			removeButton.setActionCommand(removeCommands[i]);
			removeButton.addActionListener(removers[i]);
			frameListControls.add(removeButton);
		}
		// The frame list controls scroll on the list's east side.
		rightPanel.add(new JScrollPane(frameListControls), BorderLayout.EAST);
		// Returns viewerContainer, which the constructor puts in the top of mainSplitPane.
		return viewerContainer;
	}


	/** Status, progress, disk and the CPU/RAM/HDD labels of ResourceMonitorTask. */
	private JPanel buildStatusBar() {
		// statusPanel is contentPanel, laid out left to right.
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// the status labels are coloured for a dark background
		statusPanel.setBackground(Color.DARK_GRAY);
		// The progress panel is transparent so the dark status background shows through.
		progressPanel.setOpaque(false);
		statusPanel.add(statusLabel);
		progressPanel.add(progressBar);
		statusPanel.add(progressPanel);
		statusPanel.add(diskSpaceLabel);
		statusPanel.add(viewerStatusLabel);
		statusPanel.add(appLoadLabel);
		statusPanel.add(osLoadLabel);
		statusPanel.add(appMemoryLabel);
		statusPanel.add(osMemoryLabel);
		statusPanel.add(hddLabel);
		// Nimbus.Overrides applies these painters to this progress bar only, and takes effect only
		// under the Nimbus look and feel: the fill in normalColor, the background dark gray.
		UIDefaults progressPainters = new UIDefaults();
		progressPainters.put("ProgressBar[Enabled].foregroundPainter", new FilledBorderPainter(this, normalColor, Color.DARK_GRAY));
		progressPainters.put("ProgressBar[Enabled].backgroundPainter", new BorderedFillPainter(this, Color.DARK_GRAY, normalColor));
		progressBar.putClientProperty("Nimbus.Overrides", progressPainters);
		return statusPanel;
	}

	// settings that ImageIntegrator reports and reads
	public static ExecutorService pixelCalculationExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	public static int workerThreads = Runtime.getRuntime().availableProcessors();
	/**
	 * Casts noiseScale back to whole bytes; with no heap limit maxMemory is Long.MAX_VALUE, and
	 * the cast back gives Long.MAX_VALUE again.
	 */
	public static long memoryTarget = (long) noiseScale;
	/**
	 * profileNames is frameTypes, so it is frameTypeNames too.
	 */
	public static String[] profileNames = frameTypes;
	public static String[] integrationTypes = drizzleModes;
	public static String[] calibrationRejectionFilters = z;
	public static String[] lightRejectionFilters = x;
	public static String[] resamplingFilters = resamplingAlgorithms;
	/**
	 * Four patterns in the same order as undebayerOptions, but a separate array.
	 */
	public static String[] cfaPatterns = { "RGGB", "BGGR", "GRBG", "GBRG" };
	/** The CFA pattern the integration summary reports: the one its loaders take (filterComboBox). */
	public static JComboBox<String> demosaicPatternComboBox = patternComboBox;
	/** The integration type is the drizzle choice of the integrate tab. */
	public static JComboBox<String> integrationTypeComboBox = drizzleModeComboBox;
	/** The resampling filter is the one that the integrate tab's weighting control names. */
	public static JComboBox<String> resamplingFilterComboBox = weightingComboBox;
	/**
	 * Declared after the methods that use it; static initialization finishes before main, so it is
	 * not null when buildIntegrateTab adds it as "normalization method".
	 */
	public static JComboBox<String> normalizationMethodComboBox = new JComboBox<>(NORMALIZATION_MODES);
	/** The integration weights are the weight criterion of the integrate tab. */
	public static JComboBox<String> integrationWeightsComboBox = bitDepthComboBox;
	/** The droplet size and kernel that the integration's summary reports are the ones its drizzle uses. */
	public static JComboBox<Double> dropletSizeComboBox = drizzleScaleComboBox;
	public static JComboBox<String> drizzleKernelComboBox = outputFormatComboBox;
	/** The loaders neutralize the background of the lights they normalize when this is ticked. */
	public static JCheckBox backgroundNeutralizationCheckBox = cosmeticCheckBox;
	/**
	 * Both combos are placed in the calibrate tab, the second as "flat normalization method".
	 */
	public static JComboBox<String> flatBlurMethodComboBox = new JComboBox<>(flatBlurMethods);
	public static JComboBox<String> flatNormalizationMethodComboBox = new JComboBox<>(NORMALIZATION_MODES);
	/** The master frames' rejection iterations: the calibration tasks run with the calibrate tab's "grid size" combos. */
	public static JComboBox<Integer> biasRejectionIterationsComboBox = masterBiasGridSizeComboBox;
	public static JComboBox<Integer> darkRejectionIterationsComboBox = masterDarkGridSizeComboBox;
	public static JComboBox<Integer> flatRejectionIterationsComboBox = masterFlatGridSizeComboBox;
	public static JComboBox<Integer> darkFlatRejectionIterationsComboBox = masterFlatDarkGridSizeComboBox;
}
