package unnamed;

/** File chooser filter for FITS files (*.fits, *.fts). */
public class FitsFileFilter extends ExtensionFileFilter {

	public FitsFileFilter() {
		// Accepts both .fits and .fts; .fit files belong to FitFileFilter.
		super("FITS files (*.fits, *.fts)", "fits", "fts");
	}
}
