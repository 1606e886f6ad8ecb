package unnamed;

import talbeVik.TalbeVik;

/**
 * The main class's state under the name ProcessingFlags: the members used only under this name.
 */
public class ProcessingFlags extends TalbeVik {

	/**
	 * Static, so one value holds for the whole application, not per instance.
	 */
	public static boolean enabled;
	public static boolean cancelled;
}
