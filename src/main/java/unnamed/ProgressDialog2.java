package unnamed;

/**
 * The "please wait" ProgressDialog under the name the preview filter tools use.
 */
public class ProgressDialog2 extends ProgressDialog {

	/**
	 * Shows itself after the default delay; close() takes it down.
	 */
	public ProgressDialog2(String message, Object iconOrParent) {
		super(message, iconOrParent);
	}
}
