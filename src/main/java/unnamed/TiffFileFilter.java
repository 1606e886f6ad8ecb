package unnamed;

/** File chooser filter for TIFF files (*.tif, *.tiff). */
public class TiffFileFilter extends ExtensionFileFilter {

	public TiffFileFilter() {
		// Lists both tif and tiff, so either spelling of the extension is accepted.
		super("TIFF files (*.tif, *.tiff)", "tif", "tiff");
	}
}
