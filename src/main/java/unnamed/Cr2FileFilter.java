package unnamed;

/** File chooser filter for Canon CR2 files (*.cr2). */
public class Cr2FileFilter extends ExtensionFileFilter {

	/**
	 * Description shown in the chooser, then the extension without its dot.
	 */
	public Cr2FileFilter() {
		super("Canon CR2 files (*.cr2)", "cr2");
	}
}
