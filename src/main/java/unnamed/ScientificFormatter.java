package unnamed;

import java.util.Locale;

/**
 * Formats numbers in scientific notation for the console, the reports and the FITS header.
 */
public class ScientificFormatter {

	/**
	 * Writes value as mantissa and exponent, e.g. 1234.5 with width 10 gives "1.2345E+03", keeping
	 * as many mantissa digits as fit in width characters (at least none after the point).
	 */
	public static String formatScientific(double value, int width) {
		// Fallback with no digits after the point, used when width is 6 or less. It may be longer
		// than width.
		String text = String.format(Locale.US, "%.0E", value);
		// width - 6 leaves room for the leading digit, the point and an exponent such as E+03.
		// Fewer digits are tried until the text fits.
		for (int digits = Math.max(width - 6, 0); digits > 0; digits--) {
			String candidate = String.format(Locale.US, "%." + digits + "E", value);
			if (candidate.length() <= width) {
				text = candidate;
				break;
			}
		}
		return text;
	}
}
