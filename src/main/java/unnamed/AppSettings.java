package unnamed;

import java.awt.Dimension;
import talbeVik.TalbeVik;

/**
 * The main class's state under the name AppSettings: the members used only under this name.
 */
public class AppSettings extends TalbeVik {

	public static boolean workingDirectoryChosen;

	/** Ensure working directory. */
	public static void ensureWorkingDirectory() {
		// False when workingDirectory is null; otherwise it takes the result of isDirectory() on
		// it.
		workingDirectoryChosen = workingDirectory != null && workingDirectory.isDirectory();
	}

	/** Get chooser size. */
	public static Dimension getChooserSize() {
		return fileChooserSize();
	}
}
