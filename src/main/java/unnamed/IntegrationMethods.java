package unnamed;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * The Local Normalization Correction (LNC) degrees, and the worker that fits one LNC model per
 * light and channel. The location maps of all lights are compared with their common,
 * area-weighted mean map, and a polynomial surface of the chosen degree is fitted to the
 * difference of every light, so that adding it makes the light match the others locally.
 */
public class IntegrationMethods extends SwingWorker {

	/** LNC degrees, from off to the highest; the degree workers know the names from 1st up. */
	public static final String[] lncDegreeOptions = { "no LNC", "1st degree LNC", "2nd degree LNC", "4th degree LNC",
			"6th degree LNC", "8th degree LNC" };

	/** Short labels of lncDegreeOptions, used in file names. */
	public static final String[] LABELS = { "noLNC", "LNC1", "LNC2", "LNC4", "LNC6", "LNC8" };

	private Object[][] locationMaps;
	private double[][] frameAreas;
	private int channels;
	private int width;
	private int height;
	private String model;

	/**
	 * locationMaps[light] is a LocationScaleEstimateWorker result: slot 0 the int[tile][2] tile
	 * centres, slot 1 the double[channel][tile] locations. frameAreas[light][2] is the light's
	 * covered area, its weight in the mean map. The NUOS choice does not change the fit.
	 */
	public IntegrationMethods(Object[][] locationMaps, boolean nuos, double[][] frameAreas, int channels, int width,
			int height, String model) {
		this.locationMaps = locationMaps;
		this.frameAreas = frameAreas;
		this.channels = channels;
		this.width = width;
		this.height = height;
		this.model = model;
	}

	/** Degree of an LNC name: the number it starts with, 0 for "no LNC". */
	public static int degreeOf(String model) {
		int n = 0;
		for (int i = 0; i < model.length() && Character.isDigit(model.charAt(i)); i++)
			n = n * 10 + (model.charAt(i) - '0');
		return n;
	}

	/** Number of polynomial terms x^i * y^j with i + j <= degree. */
	public static int termCount(int degree) {
		return (degree + 1) * (degree + 2) / 2;
	}

	/**
	 * Value of the LNC surface at pixel (x, y) of a width x height image. Coordinates are scaled
	 * to -1..1 so that high degrees stay well conditioned.
	 */
	public static double evaluate(double[] coefficients, int degree, double x, double y, int width, int height) {
		double u = (2.0 * x - width) / width;
		double v = (2.0 * y - height) / height;
		double sum = 0.0;
		int k = 0;
		for (int d = 0; d <= degree; d++)
			for (int j = 0; j <= d; j++)
				sum += coefficients[k++] * Math.pow(u, d - j) * Math.pow(v, j);
		return sum;
	}

	/**
	 * Returns {double[light][channel][] coefficients or null when a light has too few valid
	 * tiles for the degree, double[channel] RMS of the corrected lights against the mean map,
	 * model}.
	 */
	protected Object[] fit() {
		int degree = degreeOf(model);
		int terms = termCount(degree);
		int lights = locationMaps.length;
		int[][] centres = (int[][]) locationMaps[0][0];
		int tiles = centres.length;
		double[][][] coefficients = new double[lights][channels][];
		double[] rms = new double[channels];
		if (degree == 0)
			return new Object[] { null, rms, model };

		for (int c = 0; c < channels; c++) {
			// area-weighted mean location of every tile over the lights that cover it
			double[] mean = new double[tiles];
			for (int t = 0; t < tiles; t++) {
				double sum = 0.0, weightSum = 0.0;
				for (int f = 0; f < lights; f++) {
					double value = ((double[][]) locationMaps[f][1])[c][t];
					if (value > 0.0) {
						double weight = frameAreas == null ? 1.0 : frameAreas[f][2];
						sum += weight * value;
						weightSum += weight;
					}
				}
				mean[t] = weightSum > 0.0 ? sum / weightSum : 0.0;
			}
			double squares = 0.0;
			int count = 0;
			for (int f = 0; f < lights; f++) {
				if (isCancelled())
					return null;
				double[] values = ((double[][]) locationMaps[f][1])[c];
				int valid = 0;
				for (int t = 0; t < tiles; t++)
					if (values[t] > 0.0 && mean[t] > 0.0)
						valid++;
				if (valid < terms)
					return new Object[] { null, rms, model };
				SimpleMatrix a = new SimpleMatrix(valid, terms);
				SimpleMatrix b = new SimpleMatrix(valid, 1);
				int row = 0;
				for (int t = 0; t < tiles; t++) {
					if (values[t] > 0.0 && mean[t] > 0.0) {
						double[] unit = new double[terms];
						for (int k = 0; k < terms; k++) {
							unit[k] = 1.0;
							a.set(row, k, evaluate(unit, degree, centres[t][0], centres[t][1], width, height));
							unit[k] = 0.0;
						}
						b.set(row, 0, mean[t] - values[t]);
						row++;
					}
				}
				SimpleMatrix solution = a.solve(b);
				coefficients[f][c] = new double[terms];
				for (int k = 0; k < terms; k++)
					coefficients[f][c][k] = solution.get(k, 0);
				for (int t = 0; t < tiles; t++) {
					if (values[t] > 0.0 && mean[t] > 0.0) {
						double residual = values[t]
								+ evaluate(coefficients[f][c], degree, centres[t][0], centres[t][1], width, height) - mean[t];
						squares += residual * residual;
						count++;
					}
				}
			}
			rms[c] = Math.sqrt(squares / count);
		}
		return new Object[] { coefficients, rms, model };
	}

	@Override
	protected Object doInBackground() {
		return fit();
	}
}
