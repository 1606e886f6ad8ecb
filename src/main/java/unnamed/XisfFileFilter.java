package unnamed;

/** File chooser filter for XISF files (*.xisf). */
public class XisfFileFilter extends ExtensionFileFilter {

	public XisfFileFilter() {
		// The extension is passed without its leading dot.
		super("XISF files (*.xisf)", "xisf");
	}
}
