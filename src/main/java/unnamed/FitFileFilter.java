package unnamed;

/** File chooser filter for FIT files (*.fit). */
public class FitFileFilter extends ExtensionFileFilter {

	/**
	 * Accepts the single extension "fit"; .fits and .fts belong to FitsFileFilter.
	 */
	public FitFileFilter() {
		super("FIT files (*.fit)", "fit");
	}
}
