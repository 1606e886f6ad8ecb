package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Fits a background model, per band, to the levels measured in the area select boxes and draws it
 * into the given image, on a worker thread. samples[band][box] holds x, y and the level of a box.
 * The vignetting model is a VignetteModelFitter fit of model type modelParam; otherwise the
 * model is a polynomial surface in x and y whose degree is the flexibility modelParam, lowered
 * until there are more boxes than coefficients. The result is an image frame: 1 the model image,
 * 5 per band the level the correction keeps (the mean of a subtracted model, the maximum of a
 * divided one), 12 per band the rms residual, 13 per band the model name, 14 [band][box] the
 * residuals and 29 per band the fitter's note; null when cancelled or when the fit failed.
 */
class BackgroundModelTask extends SwingWorker<Object[], Void> {

	private BufferedImage modelImage;
	private double[][][] samples;
	private boolean vignetteModel;
	private boolean subtractive;
	private int modelParam;

	BackgroundModelTask(BufferedImage modelImage, double[][][] samples, boolean vignetteModel, boolean subtractive, int modelParam) {
		this.modelImage = modelImage;
		this.samples = samples;
		this.vignetteModel = vignetteModel;
		this.subtractive = subtractive;
		this.modelParam = modelParam;
	}

	protected Object[] createModel() {
		int numBands = samples.length;
		int width = modelImage.getWidth();
		int height = modelImage.getHeight();
		WritableRaster raster = modelImage.getRaster();
		double[] levels = new double[numBands];
		double[] rms = new double[numBands];
		String[] names = new String[numBands];
		double[][] residuals = new double[numBands][];
		String[] notes = new String[numBands];
		for (int band = 0; band < numBands; band++) {
			if (isCancelled()) {
				return null;
			}
			double[] grid;
			double peak;
			if (vignetteModel) {
				VignetteModelFitter fitter = new VignetteModelFitter(samples[band], width, height, modelParam);
				fitter.execute();
				double[][] coefficients = null;
				try {
					coefficients = (double[][]) fitter.get();
				} catch (InterruptedException e) {
					fitter.cancel(true);
				} catch (ExecutionException | CancellationException e) {
					// the fitter reports its own failure
				}
				if (coefficients == null) {
					return null;
				}
				names[band] = fitter.getModelName();
				grid = fitter.computeModelGrid(0, width, 0, height, coefficients, names[band]);
				peak = fitter.computeModelValue(coefficients, names[band]);
				rms[band] = fitter.getRmsError();
				residuals[band] = fitter.getResiduals();
				notes[band] = fitter.getModelNote();
			} else {
				grid = fitSurface(samples[band], width, height, band, names, residuals);
				peak = Double.NEGATIVE_INFINITY;
				for (int i = 0; i < grid.length; i++) {
					peak = Math.max(peak, grid[i]);
				}
				double squares = 0;
				for (double r : residuals[band]) {
					squares += r * r;
				}
				rms[band] = Math.sqrt(squares / residuals[band].length);
			}
			if (subtractive) {
				double sum = 0;
				for (int i = 0; i < grid.length; i++) {
					sum += grid[i];
				}
				levels[band] = sum / grid.length;
			} else {
				levels[band] = peak;
			}
			// integer rasters would wrap values outside their range
			double ceiling = Double.MAX_VALUE;
			int type = raster.getDataBuffer().getDataType();
			if ((type == DataBuffer.TYPE_BYTE) | (type == DataBuffer.TYPE_USHORT)) {
				ceiling = (1 << raster.getSampleModel().getSampleSize(band)) - 1;
			}
			for (int i = 0; i < grid.length; i++) {
				grid[i] = Math.min(Math.max(grid[i], 0.0), ceiling);
			}
			raster.setSamples(0, 0, width, height, band, grid);
			setProgress(Math.min((int) (100.0 * (band + 1) / numBands), 100));
		}
		Object[] model = new Object[47];
		model[1] = modelImage;
		model[2] = 0;
		model[5] = levels;
		model[12] = rms;
		model[13] = names;
		model[14] = residuals;
		model[29] = notes;
		return model;
	}

	/**
	 * Least squares fit of sum c[i][j] u^i t^j (i + j up to the degree) on coordinates scaled to
	 * -1..1 over the image; returns the surface row by row and stores the name and the residuals
	 * (level minus surface) of the band.
	 */
	private double[] fitSurface(double[][] points, int width, int height, int band, String[] names, double[][] residuals) {
		int degree = Math.max(modelParam, 0);
		while (degree > 0 && (degree + 1) * (degree + 2) / 2 >= points.length) {
			degree--;
		}
		int terms = (degree + 1) * (degree + 2) / 2;
		double halfWidth = width / 2.0;
		double halfHeight = height / 2.0;
		DMatrixRMaj a = new DMatrixRMaj(points.length, terms);
		DMatrixRMaj b = new DMatrixRMaj(points.length, 1);
		for (int k = 0; k < points.length; k++) {
			double[] row = powers((points[k][0] - halfWidth) / halfWidth, (points[k][1] - halfHeight) / halfHeight, degree);
			for (int c = 0; c < terms; c++) {
				a.set(k, c, row[c]);
			}
			b.set(k, 0, points[k][2]);
		}
		DMatrixRMaj x = new DMatrixRMaj(terms, 1);
		CommonOps_DDRM.solve(a, b, x);
		double[] coefficients = x.getData();
		residuals[band] = new double[points.length];
		for (int k = 0; k < points.length; k++) {
			double[] row = powers((points[k][0] - halfWidth) / halfWidth, (points[k][1] - halfHeight) / halfHeight, degree);
			double value = 0;
			for (int c = 0; c < terms; c++) {
				value += coefficients[c] * row[c];
			}
			residuals[band][k] = points[k][2] - value;
		}
		names[band] = "polynomial surface of degree " + degree;
		double[] grid = new double[width * height];
		double[] rowPolynomial = new double[degree + 1];
		for (int y = 0; y < height; y++) {
			double t = (y - halfHeight) / halfHeight;
			// coefficient of u^i on this row: sum over j of c[i][j] t^j
			java.util.Arrays.fill(rowPolynomial, 0.0);
			int c = 0;
			for (int n = 0; n <= degree; n++) {
				for (int j = 0; j <= n; j++) {
					rowPolynomial[n - j] += coefficients[c++] * Math.pow(t, j);
				}
			}
			for (int px = 0; px < width; px++) {
				double u = (px - halfWidth) / halfWidth;
				double value = 0;
				for (int i = degree; i >= 0; i--) {
					value = value * u + rowPolynomial[i];
				}
				grid[px + y * width] = value;
			}
		}
		return grid;
	}

	/** The terms u^(n-j) t^j for n = 0 .. degree and j = 0 .. n, in that order. */
	private static double[] powers(double u, double t, int degree) {
		double[] row = new double[(degree + 1) * (degree + 2) / 2];
		int c = 0;
		for (int n = 0; n <= degree; n++) {
			for (int j = 0; j <= n; j++) {
				row[c++] = Math.pow(u, n - j) * Math.pow(t, j);
			}
		}
		return row;
	}

	@Override
	protected Object[] doInBackground() {
		return createModel();
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException | CancellationException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "CreateBackgroundModelObject");
		}
		samples = null;
		modelImage = null;
	}
}
