package unnamed;

/**
 * FirstDegreeWorker with the sixth degree Local Normalization Correction surface.
 */
class SixthDegreeWorker extends FirstDegreeWorker {

	SixthDegreeWorker(LocalNormalizationWorker2 owner, int start, int end) {
		// 6 is the surface degree passed to FirstDegreeWorker; start and end pass through
		// unchanged.
		super(owner, start, end, 6);
	}
}
