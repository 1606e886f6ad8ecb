package unnamed;

/**
 * FirstDegreeWorker with the second degree Local Normalization Correction surface.
 */
class SecondDegreeWorker extends FirstDegreeWorker {

	SecondDegreeWorker(LocalNormalizationWorker2 owner, int start, int end) {
		// 2 selects the second degree surface; start and end pass through unchanged.
		super(owner, start, end, 2);
	}
}
