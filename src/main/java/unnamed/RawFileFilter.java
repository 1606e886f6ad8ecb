package unnamed;

/** File chooser filter for camera files (*.nef, *.cr2, *.jpg, *.jpeg). */
public class RawFileFilter extends ExtensionFileFilter {

	public RawFileFilter() {
		// Extensions are given without the dot; the first argument is the description the chooser
		// shows.
		super("camera files (*.nef, *.cr2, *.jpg, *.jpeg)", "nef", "cr2", "jpg", "jpeg");
	}
}
