package unnamed;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files with one of the given extensions (in
 * any case).
 */
public class ExtensionFileFilter extends FileFilter {

	private final String description;
	private final String[] extensions;

	protected ExtensionFileFilter(String description, String... extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	@Override
	public boolean accept(File file) {
		// Directories always pass so the user can move through folders.
		if (file.isDirectory()) {
			return true;
		}
		// Only the file name is lowercased, so extensions given in upper case never match.
		final String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			// The dot keeps a name that merely ends in an extension's letters from matching.
			if (name.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return description;
	}
}
