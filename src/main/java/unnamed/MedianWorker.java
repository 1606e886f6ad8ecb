/*
 * Median-filters one band of rows of a one-sample-per-pixel Bayer mosaic owned by an ImageBlurer,
 * reading its samples array and writing blurredSamples. Several instances can run on different row
 * ranges. Each walks 2x2 cells and sets every one of a cell's four sites to the median of nine
 * same-colour neighbours.
 */
package unnamed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.SwingWorker;

class MedianWorker extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Row range [startRow, endRow), walked two rows at a time, so the parity of startRow decides
	 * which cell rows are filtered.
	 */
	int startRow;
	int endRow;
	
	final ImageBlurer filter;
	
	MedianWorker(ImageBlurer mosaicFilter, int startRow, int endRow) {
		this.filter = mosaicFilter;
		this.startRow = startRow;
		this.endRow = endRow;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent arg0) {
	}

	/**
	 * The four arrays are reused for every cell and sorted in place; after sorting nine values,
	 * element 4 is the median.
	 */
	protected Void medianFilter() {
		double[] coeffG, coeffA, coeffB, coeffD;			
		int indexG, indexA, indexB, indexD, index;
		coeffG = new double[9];
		coeffA = new double[9];
		coeffB = new double[9];
		coeffD = new double[9];

		// Reads reach two rows above and below each site, so the caller must keep y-2 and y+2,
		// plus the site offsets, inside samples.
		for (int y = startRow; y < endRow; y+=2) {		


			// Columns start at 2 and stop before width-2 so the ±2 column neighbours stay in the
			// same row.
			for (int x = 2; x < (filter.width - 2); x+=2) {				
				
				index = (filter.width * y) + x;

				// Sites at offsetGreenA and offsetDown use a 3x3 grid of neighbours two apart.
				// Sites at offsetGreenB and offsetRight use the four diagonal neighbours one apart
				// plus the four axis neighbours two apart.
				indexG = index + filter.offsetGreenA;									
				indexA = index + filter.offsetGreenB;	
				indexB = index + filter.offsetRight;
				indexD = index + filter.offsetDown;

				coeffG[0] = filter.samples[indexG-2-(2*filter.width)];				
				coeffG[1] = filter.samples[indexG-(2*filter.width)];				
				coeffG[2] = filter.samples[indexG+2-(2*filter.width)];				
				coeffG[3] = filter.samples[indexG-2];								
				coeffG[4] = filter.samples[indexG];				
				coeffG[5] = filter.samples[indexG+2];				
				coeffG[6] = filter.samples[indexG-2+(2*filter.width)];				
				coeffG[7] = filter.samples[indexG+(2*filter.width)];				
				coeffG[8] = filter.samples[indexG+2+(2*filter.width)];

				Arrays.sort(coeffG);
				filter.blurredSamples[indexG] = coeffG[4];

				coeffA[0] = filter.samples[indexA-1-(filter.width)];				
				coeffA[1] = filter.samples[indexA-(2*filter.width)];				
				coeffA[2] = filter.samples[indexA+1-(filter.width)];				
				coeffA[3] = filter.samples[indexA-2];								
				coeffA[4] = filter.samples[indexA];				
				coeffA[5] = filter.samples[indexA+2];				
				coeffA[6] = filter.samples[indexA-1+(filter.width)];				
				coeffA[7] = filter.samples[indexA+(2*filter.width)];				
				coeffA[8] = filter.samples[indexA+1+(filter.width)];

				Arrays.sort(coeffA);
				filter.blurredSamples[indexA] = coeffA[4];				

				coeffB[0] = filter.samples[indexB-1-(filter.width)];
				coeffB[1] = filter.samples[indexB-(2*filter.width)];
				coeffB[2] = filter.samples[indexB+1-(filter.width)];
				coeffB[3] = filter.samples[indexB-2];								
				coeffB[4] = filter.samples[indexB];
				coeffB[5] = filter.samples[indexB+2];
				coeffB[6] = filter.samples[indexB-1+(filter.width)];
				coeffB[7] = filter.samples[indexB+(2*filter.width)];
				coeffB[8] = filter.samples[indexB+1+(filter.width)];

				Arrays.sort(coeffB);
				filter.blurredSamples[indexB] = coeffB[4];			

				coeffD[0] = filter.samples[indexD-2-(2*filter.width)];				
				coeffD[1] = filter.samples[indexD-(2*filter.width)];				
				coeffD[2] = filter.samples[indexD+2-(2*filter.width)];				
				coeffD[3] = filter.samples[indexD-2];								
				coeffD[4] = filter.samples[indexD];				
				coeffD[5] = filter.samples[indexD+2];				
				coeffD[6] = filter.samples[indexD-2+(2*filter.width)];				
				coeffD[7] = filter.samples[indexD+(2*filter.width)];				
				coeffD[8] = filter.samples[indexD+2+(2*filter.width)];

				Arrays.sort(coeffD);
				filter.blurredSamples[indexD] = coeffD[4];
			}
		}

		return null;
	}

	@Override
	protected Object doInBackground() {

		return medianFilter();	
	}

}
