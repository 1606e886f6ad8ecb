package unnamed;

import javax.swing.SwingWorker;

/**
 * The Local Normalization Correction (LNC) degrees, and the worker that fits one LNC model per
 * light and channel with the regression worker of the chosen degree, the first light being the
 * reference.
 */
public class IntegrationMethods extends SwingWorker {

	/** LNC degrees, from off to the highest; the degree workers know the names from 1st up. */
	public static final String[] lncDegreeOptions = { "no LNC", "1st degree LNC", "2nd degree LNC", "4th degree LNC",
			"6th degree LNC", "8th degree LNC" };

	/** Short labels of lncDegreeOptions, used in file names. */
	public static final String[] LABELS = { "noLNC", "LNC1", "LNC2", "LNC4", "LNC6", "LNC8" };

	private Object[][] locationMaps;
	private double[][] centres;
	private int channels;
	private int width;
	private int height;
	private String model;

	/**
	 * locationMaps[light] is a LocationScaleEstimateWorker result: slot 0 the int[tile][2] tile
	 * centres, slot 1 the double[channel][tile] locations. centres[light] holds the light's centre
	 * x and y. The NUOS choice does not change the fit.
	 */
	public IntegrationMethods(Object[][] locationMaps, boolean nuos, double[][] centres, int channels, int width,
			int height, String model) {
		this.locationMaps = locationMaps;
		this.centres = centres;
		this.channels = channels;
		this.width = width;
		this.height = height;
		this.model = model;
	}

	/** Degree of an LNC name: the number it starts with, 0 for "no LNC". */
	public static int degreeOf(String model) {
		// Reads only leading digits, so "4th degree LNC" gives 4 and "no LNC", which starts with a
		// letter, gives 0.
		int n = 0;
		for (int i = 0; i < model.length() && Character.isDigit(model.charAt(i)); i++)
			n = n * 10 + (model.charAt(i) - '0');
		return n;
	}

	/** Number of polynomial terms x^i * y^j with i + j <= degree. */
	public static int termCount(int degree) {
		// Example: degree 2 gives 3·4/2 = 6 terms (1, x, y, x², xy, y²), and degree 8 gives 45.
		return (degree + 1) * (degree + 2) / 2;
	}

	/**
	 * Value at pixel (x, y) of an LNC surface {x centre, y centre, scale, terms...} as the
	 * regression workers give it: terms by total degree, the x power falling within each.
	 */
	public static double evaluate(double[] coefficients, int degree, double x, double y) {
		// Coordinates are shifted to the centre and multiplied by the scale before the powers are
		// taken.
		double u = coefficients[2] * (x - coefficients[0]);
		double v = coefficients[2] * (y - coefficients[1]);
		double sum = 0.0;
		// Terms start after the three header values. For degree 1 the order is constant, u, v, and
		// degree 2 adds u², uv, v².
		int k = 3;
		for (int d = 0; d <= degree; d++)
			for (int j = 0; j <= d; j++)
				sum += coefficients[k++] * Math.pow(u, d - j) * Math.pow(v, j);
		return sum;
	}

	/**
	 * Returns the regression worker's {double[light][channel][] coefficients, double[channel] RMS,
	 * model}, or {null, RMS, model} for "no LNC".
	 */
	protected Object[] fit() {
		// The reference light is always index 0. A name whose degree has no case, including "no
		// LNC", gets no coefficients and a zero RMS per channel.
		switch (degreeOf(model)) {
		case 1:
			return new FirstDegreeRegressionWorker(locationMaps, 0, centres, channels, width, height).solveRegression();
		case 2:
			return new SecondDegreeRegressionWorker(locationMaps, 0, centres, channels, width, height).fitSecondDegree();
		case 4:
			return new FourthDegreeRegressionWorker(locationMaps, 0, centres, channels, width, height).computeFourthDegreeFit();
		case 6:
			return new SixthDegreeRegressionWorker(locationMaps, 0, centres, channels, width, height).computeRegression();
		case 8:
			return new EightDegreeRegressionWorker(locationMaps, 0, centres, channels, width, height).computeFit();
		default:
			return new Object[] { null, new double[channels], model };
		}
	}

	@Override
	protected Object doInBackground() {
		return fit();
	}
}
