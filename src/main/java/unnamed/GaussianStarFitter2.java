package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// fits the intensity profile of a single star of the analyser
public class GaussianStarFitter2 extends SwingWorker {
	
	private int starIndex;
	
	final GaussianStarFitter analyser;
	
	// constructor
	protected GaussianStarFitter2(GaussianStarFitter analyser, int starIndex) {
		super();
		this.analyser = analyser;
		this.starIndex = starIndex;
    }
	
	public Object[] fitStarProfile() {
		
		if (analyser.points == null) {
			this.cancel(true);
		}
		// The non-short-circuit | evaluates both sides; if points is null this line throws before
		// the cancel check is reached.
		if (starIndex < 0 | starIndex > analyser.points.length - 1) {
			this.cancel(true);
		}
		if (this.isCancelled() == true) {
			return null;
		}
		// A star whose first field is zero is treated as removed and is not fitted.
		if (analyser.points[starIndex][0] == 0) {
			this.cancel(true);
		}
		if (this.isCancelled() == true) {
			return null;
		}
		
		// compute noise upper limit
		double noiseThreshold = 0.05 * (analyser.points[starIndex][3] - analyser.points[starIndex][6]);
		// and try to exclude troublesome noise peaks
		double tmp1 = 3 * analyser.points[starIndex][8];
		if (noiseThreshold > tmp1) tmp1 = noiseThreshold;
		noiseThreshold = tmp1;
				
		// get measured star position
		int parX = 0, parY = 0;
		int posX = (int) analyser.points[starIndex][1];
		int posY = (int) analyser.points[starIndex][2];
		// get results
		double[][] regionXYPV = null;
		// get FWHM of this star
		double tmp2 = analyser.points[starIndex][16]; 
		if (analyser.points[starIndex][16] < analyser.points[starIndex][17]) {
			tmp2 = analyser.points[starIndex][17]; 
		}
		// we get the nearest integer, then we go one pixel further and we set a minimum size for the region to use
		int regionSize = (int) tmp2 + 1;
		if (regionSize < 2) regionSize = 2;
		// set extension
		int extension = regionSize * 2 + 1;
		if (extension < 1) this.cancel(true);
		if (this.isCancelled() == true) {
			return null;
		}
		// create region
		regionXYPV = new double[extension][extension];
		
		// get values centered on the measured star center
		parX = posX;
		parY = posY;
		// rows from the center upwards: walk left, then right, until the signal drops below the threshold
		upperRows:
		for (int i = 0; i <= regionSize; i++) {
			int tmpY = parY - i;
			// Coordinates past an edge are clamped, so edge pixels can be read more than once.
			if (tmpY < 0) { // check available borders
				tmpY = 0;
			}
			int rowOffset = analyser.kernelSize * tmpY;
			for (int j = 0; j <= regionSize; j++) {
				int tmpX = parX - j;
				if (tmpX < 0) { // check available borders
					tmpX = 0;
				}
				double adu = analyser.startParams[tmpX + rowOffset] - analyser.points[starIndex][6];
				if (adu < noiseThreshold) {
					if (j == 0) break upperRows; // the star center itself is too faint: stop the region here
					break;
				}
				// Region cells are stored as [x][y] around the centre cell (regionSize,
				// regionSize); cells that are never filled stay 0.
				regionXYPV[regionSize - j][regionSize - i] = adu;
			}
			for (int k = 1; k <= regionSize; k++) {
				int tmpX = parX + k;
				if (tmpX > analyser.kernelSize - 1) { // check available borders
					tmpX = analyser.kernelSize - 1;
				}
				double adu = analyser.startParams[tmpX + rowOffset] - analyser.points[starIndex][6];
				if (adu < noiseThreshold) {
					if (k == 1) break upperRows; // the row ends right next to the center: stop the region here
					break;
				}
				regionXYPV[regionSize + k][regionSize - i] = adu;
			}
		}
		// rows below
		parX = posX;
		parY = posY;
		lowerRows:
		for (int i = 1; i <= regionSize; i++) {
			int tmpY = parY + i;
			// The lower edge is clamped to analyser.border and the horizontal edges to kernelSize,
			// which is also the row stride.
			if (tmpY > analyser.border - 1) { // check available borders
				tmpY = analyser.border - 1;
			}
			int rowOffset = analyser.kernelSize * tmpY;
			for (int j = 0; j <= regionSize; j++) {
				int tmpX = parX - j;
				if (tmpX < 0) { // check available borders
					tmpX = 0;
				}
				double adu = analyser.startParams[tmpX + rowOffset] - analyser.points[starIndex][6];
				if (adu < noiseThreshold) {
					if (j == 0) break lowerRows; // the column of the center is too faint: stop the region here
					break;
				}
				regionXYPV[regionSize - j][regionSize + i] = adu;
			}
			for (int k = 1; k <= regionSize; k++) {
				int tmpX = parX + k;
				if (tmpX > analyser.kernelSize - 1) { // check available borders
					tmpX = analyser.kernelSize - 1;
				}
				double adu = analyser.startParams[tmpX + rowOffset] - analyser.points[starIndex][6];
				if (adu < noiseThreshold) {
					if (k == 1) break lowerRows; // the row ends right next to the center: stop the region here
					break;
				}
				regionXYPV[regionSize + k][regionSize + i] = adu;
			}
		}
		// count points
		int dataSize = 0;
		for (int i = 0; i < extension; i++) {
			for (int j = 0; j < extension; j++) {
				// Zero marks an empty cell, so a pixel exactly at zero above field 6 is also left
				// out of the count.
				if (regionXYPV[j][i] != 0) {
					dataSize += 1;
				}
			}
		}
		
		// too few points for a fit
		if (dataSize < analyser.iterations) return null;
		
		double[][] data2 = new double[dataSize][3];
		int itr = 0;
		for (int i = 0; i < extension; i++) {
			for (int j = 0; j < extension; j++) {
				if (regionXYPV[j][i] != 0) {
					data2[itr][0] = j - regionSize; data2[itr][1] = i - regionSize; data2[itr][2] = regionXYPV[j][i];
					itr += 1;
				}
			}
		}
		if (isCancelled() == true) {
			return null;
		}
		
		// run the appropriate fitting function based on the number of points we have
		Object[] outcome = null;
		// Six or more points use the full fit, five and four use reduced fits, and fewer than four
		// return null.
		if (data2.length >= 6) {		
			outcome = GaussianStarFitter.fitIt(data2, analyser.points[starIndex]);
		}
		else if (data2.length == 5) {
			outcome = GaussianStarFitter.fitIt5p(data2, analyser.points[starIndex]);
		}
		else if (data2.length == 4) {
			outcome = GaussianStarFitter.fitIt3p(data2, analyser.points[starIndex]);
		}
		else return null;
		if (outcome == null) return null;
		double[][] bestParams = null;
		bestParams = (double[][])outcome[0];
		int status = (Integer)outcome[2];
		// Status 0 makes the fit round by copying the larger of the two widths into both.
		if (status == 0) { // give both widths the larger of the two values
			double a = bestParams[4][0];
			double b = bestParams[5][0];
			if (a > b) {
				bestParams[5][0] = a;
			}
			else if (a < b) {
				bestParams[4][0] = b;
			}
		}
		boolean centroid = false;
		// The fitted position is kept only with nine or more points and a status from 5 to 50;
		// otherwise a centroid is computed.
		if (data2.length >= 9) {
			if (status >= 5 & status <= 50) centroid = false;
			else centroid = true;
		} 
		else centroid = true;
		data2 = GaussianStarFitter.computeCentroid(regionXYPV, bestParams, regionSize, extension, centroid, analyser.kernel, analyser.kernelLength, analyser.order);
		regionXYPV = null;
		outcome[0] = data2;
		data2 = null;
		bestParams = null;
		return outcome;
	}
	
	@Override
	public void done() {
		try { 
			this.get();
			// nothing to do for now
		} 
		catch (InterruptedException e) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("GeneralGaussianStarAnalyser"));
		} 
		catch (CancellationException e) {}
		
	}
	
	@Override
	public Object doInBackground() {
		return fitStarProfile();
	}
}
