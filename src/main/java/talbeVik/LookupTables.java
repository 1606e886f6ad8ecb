/*
 * Builds two 65536-entry 16-bit lookup tables and keeps them in static fields shared by every
 * instance. One table is an sRGB-style encoding: linear below 0.00304, otherwise 1.055·x^(1/2.4) −
 * 0.055. The other is a power curve with exponent 0.454706. buildTables must run before the
 * getters, which return null until then.
 */
package talbeVik;

import java.awt.image.ShortLookupTable;

public final class LookupTables {


	private static ShortLookupTable srgbTable;
	private static ShortLookupTable gammaTable;
	

	public void buildTables() {
		srgbTable = this.createSrgbTable();
		gammaTable = this.createGammaTable();
	}
	
	
	public ShortLookupTable getSrgbTable() {
		return srgbTable;
	}
	
	
	public ShortLookupTable getGammaTable() {
		return gammaTable;
	}
	

	private ShortLookupTable createSrgbTable() { 
		final short[] srgb = new short[65536];
		for (int counter = 0; counter < 65536; counter++) {
			double result = (double) counter / 65535;
			if (result <= 0.00304) {
				result = result * 12.92;
			} else if (result > 0.00304)  {
				result = 1.055 * power(result, (1 / 2.4)) - 0.055;
			}
			result = result * 65535;
			// The cast stores values above 32767 as negative shorts, but ShortLookupTable output
			// counts as unsigned, so 65535 stored as -1 still means 65535.
			srgb[counter] = (short) result;
		}
		return new ShortLookupTable(0, srgb);
	}

	
	private ShortLookupTable createGammaTable() {
		final short[] gamma = new short[65536];
		for (int counter = 0; counter < 65536; counter++) {
			double result = (double) counter / 65535;
			double power = 0.454706;
			result = 65535 * power(result, power);
			gamma[counter] = (short) result;
		}
		return new ShortLookupTable(0, gamma);
	}
	
	
	private static double power(final double number, final double exponent) {
		// Computes x^y as exp(y·ln x). For x = 0, ln gives negative infinity and exp gives 0, so
		// entry 0 of the gamma table is 0.
		final double logn = Math.log(number);
		return Math.exp(exponent * logn);
	}
	

}
