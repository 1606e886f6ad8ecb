package unnamed;

/**
 * FirstDegreeWorker with the fourth degree Local Normalization Correction surface.
 */
class FourthDegreeWorker extends FirstDegreeWorker {

	FourthDegreeWorker(LocalNormalizationWorker2 owner, int start, int end) {
		// Only the degree handed to evaluate differs; the pixel range and the skipping of zero
		// pixels are inherited.
		super(owner, start, end, 4);
	}
}
