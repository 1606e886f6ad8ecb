package unnamed;

import javax.swing.SwingWorker;

/**
 * Adds the 1st degree Local Normalization Correction surface of light owner.rowCount, channel
 * owner.colCount to the pixels start to end of owner.data. Pixels that are 0 carry no data and
 * stay 0. The higher degree workers differ only in the degree.
 */
class FirstDegreeWorker extends SwingWorker {

	/**
	 * The owner supplies the correction table, the pixel data and the width; this worker writes
	 * only pixels start to end - 1.
	 */
	final LocalNormalizationWorker2 owner;
	private int start;
	private int end;
	private int degree;

	FirstDegreeWorker(LocalNormalizationWorker2 owner, int start, int end) {
		this(owner, start, end, 1);
	}

	FirstDegreeWorker(LocalNormalizationWorker2 owner, int start, int end, int degree) {
		this.owner = owner;
		this.start = start;
		this.end = end;
		this.degree = degree;
	}

	protected Void correct() {
		double[] coefficients = owner.correction[owner.rowCount][owner.colCount];
		for (int i = start; i < end; i++) {
			if (isCancelled())
				return null;
			if (owner.data[i] != 0.0f) {
				// The surface is evaluated at x = i % width, y = i / width, so pixel 1030 of a
				// 1024-wide image uses (6, 1).
				owner.data[i] += (float) IntegrationMethods.evaluate(coefficients, degree, i % owner.width, i / owner.width);
			}
			// Progress is set on the first pixel and every 65536th pixel after it, counted from
			// start.
			if ((i - start) % 65536 == 0)
				setProgress((int) (100.0 * (i - start) / (end - start)));
		}
		setProgress(100);
		return null;
	}

	@Override
	protected Object doInBackground() {
		return correct();
	}
}
