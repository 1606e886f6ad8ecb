package unnamed;

import talbeVik.TalbeVik;

/**
 * The main class's state under the name SessionData: the members used only under this name.
 */
public class SessionData extends TalbeVik {

	/** Empties the frame list: its rows, their meta data and the per-type file lists. */
	public static void clearArrays(String step) {
		// Cleared first so clearFrames sets every per-type list to null and every count to 0.
		frameRows = null;
		frameMetaData = null;
		clearFrames();
		logTask(step);
	}
}
