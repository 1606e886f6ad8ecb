package unnamed;

/**
 * The bin count of a histogram, which HistogramCheckListener sets when the histogram check box
 * is pushed.
 */
public class HistogramBins {

	private int bins;

	public HistogramBins(int bins) {
		this.bins = bins;
	}

	/**
	 * No range is checked; zero or negative counts are stored as given.
	 */
	public void setBins(int bins) {
		this.bins = bins;
	}

	public int getBins() {
		return bins;
	}
}
