/*
 * AppState keeps the program's shared mutable state as public static fields: image size, zoom,
 * scroll fractions, mouse selection and region bounds, histograms, frame summaries and the table
 * rows. Any code can read or write these fields with no locking. Its static methods mostly pass
 * straight through to inherited methods, so callers can reach that behaviour under the AppState
 * name. The view-mode methods build an image loader for the selected frame from the current frame
 * rows and selected row index, then start it with execute().
 */
package unnamed;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.*;

/**
 * The main class's state under the name AppState.
 */
public class AppState extends WorkerPools {

	/**
	 * A static field whose declared type is Object gives no compile-time check of its value, so
	 * each reader must cast it to the type it expects.
	 */
	public static Object analysisRunner;
	public static boolean autoFit;
	public static List<Object> biasList = new ArrayList<>();
	public static Object biasSummary;
	public static Object blockRows;
	public static boolean boxDrawingEnabled;
	public static int boxX1;
	public static int boxX2;
	public static int boxY1;
	public static int boxY2;
	public static Object cachedResults;
	public static boolean calibrating;
	/**
	 * The two histograms are created once, when the class is initialized: this one with 50 and the
	 * fine one with 10. The same objects are then reused, not replaced.
	 */
	public static HistogramBins coarseHistogram = new HistogramBins(50);
	public static int currentOrientation;
	public static List<Object> darkFlatList = new ArrayList<>();
	public static Object darkFlatSummary;
	public static List<Object> darkList = new ArrayList<>();
	public static Object darkSummary;
	public static boolean defaultZoom;
	public static double desiredHeight;
	public static double desiredWidth;
	public static Object dragAnchor;
	public static boolean dragFinished;
	public static Object[][] filteredRowsC;
	public static Object[][] filteredRowsD;
	public static HistogramBins fineHistogram = new HistogramBins(10);
	public static boolean fitPending;
	public static Object flatsSummary;
	public static Object frameSummary;
	public static boolean hasRegionOutline;
	public static boolean hasSelection;
	public static boolean hidden;
	/**
	 * This is one of three separate fixed pools, along with priorityPool and resampleExecutor, and
	 * each gets the inherited THREADS count. The pools are created eagerly at class
	 * initialization, so loading AppState starts them even if no work is ever submitted.
	 */
	public static ExecutorService histogramExecutor = Executors.newFixedThreadPool(THREADS);
	public static SwingWorker<?, ?> histogramTask;
	public static boolean imageReady;
	public static int imgHeight;
	public static int imgWidth;
	public static int lastOrientation;
	public static boolean layoutDirty;
	public static Object lightsSummary;
	public static boolean loading;
	public static Object mode;
	public static SelectionMouseHandler mouseHandler = new SelectionMouseHandler();
	public static int nextIndex;
	public static boolean paused;
	public static double pressDx;
	public static double pressDy;
	public static int pressX;
	public static int pressY;
	public static int prevBoxX1;
	public static int prevBoxX2;
	public static int prevBoxY1;
	public static int prevBoxY2;
	public static ExecutorService priorityPool = Executors.newFixedThreadPool(THREADS);
	public static float rectBottom;
	public static float rectHeight;
	public static float rectLeft;
	public static float rectRight;
	public static float rectTop;
	public static float rectWidth;
	public static boolean redrawRequested;
	public static float regionBottom;
	public static float regionHeight;
	public static float regionLeft;
	public static float regionRight;
	public static boolean regionsMode;
	public static float regionTop;
	public static float regionWidth;
	public static int releaseX;
	public static int releaseY;
	public static boolean reloadRequested;
	public static boolean renderEnabled;
	public static boolean rendering;
	public static ExecutorService resampleExecutor = Executors.newFixedThreadPool(THREADS);
	public static boolean resetZoomRequested;
	public static boolean resizeNeeded;
	public static Object[][] rows;
	public static int savedBottom;
	public static int savedLeft;
	public static int savedRight;
	public static int savedTop;
	public static boolean scaleChanged;
	public static double scrollFractionX;
	public static double scrollFractionY;
	public static File selectedFileA;
	public static int selectedFileAIndex;
	public static File selectedFileB;
	public static int selectedFileBIndex;
	public static Object selectedMode;
	public static int selectedRow;
	public static int selectionBottom;
	public static int selectionLeft;
	public static boolean selectionPending;
	public static int selectionRight;
	public static boolean selectionStarted;
	public static int selectionTop;
	public static boolean settingsChanged;
	public static boolean showAllRegions;
	public static boolean skipPaint;
	public static Object statsRows;
	public static Object suspended;
	public static boolean syncScrollbars;
	public static Object[][] table;
	/**
	 * userZoom and zoomLevel both start at 1, while every other numeric field here takes the
	 * default 0.
	 */
	public static double userZoom = 1;
	public static boolean useSecondaryBounds;
	public static boolean viewerRefreshNeeded;
	public static int viewHeight;
	public static int viewWidth;
	public static double zoomLevel = 1;
	public static boolean zoomReset;

	/** Append log. */
	public static void appendLog(String step) {
		beginStep(step);
	}

	/** Cancel work. */
	public static void cancelWork() {
		cancelRunning();
	}

	/** Chooser size. */
	public static Dimension chooserSize() {
		return fileChooserSize();
	}

	/** Clean name. */
	public static String cleanName(String label) {
		// cleanName, formatName and normalizeName all return frameTypeOf(label), so they give the
		// same result for the same label.
		return frameTypeOf(label);
	}

	/** Clear pending state. */
	public static void clearPendingState() {
		// Both inherited pending flags are reset together, and neither is read in between.
		pendingUpdate = false;
		pendingRefresh = false;
	}

	/** Commit edits. */
	public static void commitEdits() {
		syncFrameState();
	}

	/** Ends a calibration run: the workflow buttons that CalibrationPanel disabled are enabled again. */
	public static void finish(String step) {
		// The boolean that checkSettings returns is dropped here, whereas setFlags passes the same
		// call's result back to its caller.
		checkSettings(true, false, false, true, true);
		finishStage(step);
	}

	/** Format name. */
	public static String formatName(String label) {
		return frameTypeOf(label);
	}

	/** Normalize name. */
	public static String normalizeName(String label) {
		return frameTypeOf(label);
	}

	/** Prepare workspace. */
	public static void prepareWorkspace() {
		prepare();
	}

	/** Refresh table. */
	public static void refreshTable(JComponent table) {
		// revalidate() is called before repaint() so the layout is worked out again before the
		// component is redrawn. Otherwise the new contents could be painted at their old size.
		table.revalidate();
		table.repaint();
	}

	/** Release frames. */
	public static void releaseFrames() {
		finishRun();
	}

	/** Set flags. */
	public static boolean setFlags(boolean a, boolean b, boolean c, boolean d, boolean e) {
		// The five flags are passed through in order, and checkSettings' result is returned
		// unchanged.
		return checkSettings(a, b, c, d, e);
	}

	/*
	 * The view modes of the frame list (TalbeVik.modeNames, chosen in the view mode box): the
	 * selected frame is loaded from its file and shown in the image viewer. Format is the file's
	 * image format (frame list column 16); the row is frameRows[selectedRowIndex].
	 */

	/** View mode 0: the frame as a non-linear image. */
	public static void runRaw(File file, String format) {
		// Modes 0 and 1 share showFrameFile and differ only in the load-mode string passed to it.
		showFrameFile(file, format, "nonLinearImage");
	}

	/** View mode 1: the frame's raw linear data. */
	public static void runFlat(File file, String format) {
		showFrameFile(file, format, "rawLinearImage");
	}

	/** View mode 2: the frame linear. */
	public static void runBayer(File file, String format, String frameType) {
		// The loader receives frameRows and selectedRowIndex as they stand at the time of the
		// call. It does not receive the frameType argument.
		new LinearImageLoader(format, file, frameRows, selectedRowIndex).execute();
	}

	/** View mode 3: linear and calibrated. */
	public static void runSigma(File file, String format, String frameType) {
		new LinearCalibratedImageLoader(format, file, frameRows, selectedRowIndex).execute();
	}

	/** View mode 4: linear, calibrated and registered (star analysis and registration results). */
	public static void runMedian(File file, String format, String frameType) {
		// Compared with mode 3, this loader also gets the star analysis results and
		// registrationResults.
		new LinearCalibratedRegisteredImageLoader(format, file, frameRows, results, registrationResults,
				selectedRowIndex).execute();
	}

	/** View mode 5: linear, calibrated, registered and normalized. */
	public static void runScale(File file, String format, String frameType) {
		// Compared with mode 4, this loader also gets normalizationRows, so each higher mode
		// passes one more input.
		new LinearCalibratedRegisteredNormalizedImageLoader(format, file, frameRows, results, registrationResults,
				normalizationRows, selectedRowIndex).execute();
	}

	private static void showFrameFile(File file, String format, String loadMode) {
		// The debayer method, the CFA pattern and the force-CFA choice are read from the UI at
		// call time, and the selected items are cast to String. frameSettings[0] supplies the
		// first settings entry. Every other positional argument is a fixed literal or null, so
		// only the file, format and load mode change between calls.
		new GeneralImageLoader(format, loadMode, false, file, 1.0, 1.0, 1.0, false,
				(String) talbeVik.TalbeVik.debayerComboBox.getSelectedItem(), (String) talbeVik.TalbeVik.patternComboBox.getSelectedItem(), talbeVik.TalbeVik.forceCfaCheckBox.isSelected(), true, false,
				null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0,
				null, talbeVik.TalbeVik.frameSettings[0], null, false, false, false, 1.0, 1.0, null, false,
				loaderSettings, null, null, null, "getComposition", false, 0.0, null, false, null, false).execute();
	}
}
