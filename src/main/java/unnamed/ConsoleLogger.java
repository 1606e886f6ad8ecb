package unnamed;

/**
 * Holds the progress window of the calibration run, which CalibrationPanel opens and the
 * calibration and integration workers write their progress and log lines to.
 */
public class ConsoleLogger {

	/**
	 * Static and shared by every writer; it holds null until something assigns it.
	 */
	public static ProgressDialog progressDialog;
}
