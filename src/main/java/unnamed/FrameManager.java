package unnamed;

import javax.swing.*;
import talbeVik.TalbeVik;

/**
 * The main class's state under the name FrameManager: the members used only under this name.
 */
public class FrameManager extends TalbeVik {

	/**
	 * Read once when the class loads; a stretchPanel assigned later is not seen here.
	 */
	public static StretchSliderPanel analysisOptions = stretchPanel;
	public static Object darkData;
	public static Object[][] fileRows;
	public static Object frameMaps;
	public static Object[] frames;
	public static Object lightData;
	public static Object[][] resultTable;
	public static Object selectedPath;

	/** Clear results. */
	public static void clearResults() {
		// Only frameMaps is cleared; the other result fields keep their values.
		frameMaps = null;
	}

	/** Count frames. */
	public static void countFrames() {
		// The labels are updated on the event thread, so this may be called from any thread.
		SwingUtilities.invokeLater(new UpdateCountLabelsRunnable());
	}

	/** Initialize frames. */
	public static boolean initializeFrames(boolean a, boolean b, boolean c, boolean d, boolean e) {
		return checkSettings(a, b, c, d, e);
	}

	/** Show tab. */
	public static void showTab(String step) {
		setCurrentStep(step);
	}
}
