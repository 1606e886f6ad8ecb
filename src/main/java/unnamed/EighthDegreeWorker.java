package unnamed;

/**
 * FirstDegreeWorker with the eighth degree Local Normalization Correction surface.
 */
class EighthDegreeWorker extends FirstDegreeWorker {

	EighthDegreeWorker(LocalNormalizationWorker2 owner, int start, int end) {
		// Passes degree 8 to FirstDegreeWorker; start and end are forwarded unchanged.
		super(owner, start, end, 8);
	}
}
