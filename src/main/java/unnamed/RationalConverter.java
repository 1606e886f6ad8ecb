package unnamed;

import org.apache.commons.imaging.common.RationalNumber;

/**
 * Turns a decimal value, such as an exposure time in seconds, into the rational form that EXIF
 * stores: 0.008 becomes 1/125, 300 becomes 300/1.
 */
public class RationalConverter {

	public static RationalNumber toRationalNumber(double value) {
		// A value with no exact small fraction comes back as the library's nearest rational.
		return RationalNumber.valueOf(value);
	}

	/** @return numerator and denominator, as a TIFF RATIONAL field takes them */
	public static long[] toRationalArray(double value) {
		final RationalNumber rational = RationalNumber.valueOf(value);
		// Numerator first, then divisor, as the RATIONAL field stores them.
		return new long[] { rational.numerator, rational.divisor };
	}
}
