package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that drops stars above robust upper fences, first by peak brightness and then by FWHM, in
 * three passes each.
 */
class OutlierRemovalWorker extends SwingWorker {
	
	private Object[][] results;
	
	final GaussianStarFitter analyser;
	
	// constructor
	OutlierRemovalWorker(GaussianStarFitter analyser, Object[][] results) {
		super();
		this.analyser = analyser;
		this.results = results;
	}
	
	// remove outliers, first by brightness & then by FWHM
	protected Object[][] removeOutliers() {
		
		if (this.isCancelled() == true) {
			return null;
		}
		// compute how many good stars we have to start with
		int numStars = 0;
		for (int i = 0; i < results.length; i++) {
			if (results[i] != null) numStars += 1;
		}
		
		// create temporary result object, and populate it
		Object[][] out = new Object[results.length][];
		for (int i = 0; i < results.length; i++) {
			out[i] = results[i];
		}
		
		// MULTILOOP: by brightness
		double factor = 8.0;
		int loop = 3;
		// Each pass recomputes the statistics over the stars that survived, so the fence tightens
		// as outliers go.
		for (int l = 0; l < loop; l++) {
			
			if (this.isCancelled() == true) {
				return null;
			}
			// compute median and semideviation of the peaks
			// how many good stars we have at this iteration
			int goodStarCount = 0;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) goodStarCount += 1;
			}
			// go
			double[] peaks = new double[goodStarCount];
			int ifs = 0;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) {
					peaks[ifs] = (double)out[i][1];
					ifs += 1;
				}
			}
			double medPeak = Statistics.median(peaks, false);
			double sdeviation = Statistics.upperSemiDeviation(peaks, medPeak, false);
			peaks = null;
			
			// drop stars above the upper fence of the distribution
			Object[] tmpObj = null;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) {
					if ((double)out[i][1] > (medPeak + factor * sdeviation)) tmpObj = null;
					else tmpObj = out[i];
				}
				else tmpObj = null;
				out[i] = tmpObj;
			}
			
		}
		// MULTILOOP: by FWHM
		loop = 3;
		for (int l = 0; l < loop; l++) {
			
			if (this.isCancelled() == true) {
				return null;
			}
			// compute median and mad deviations
			// how many good stars we have at this iteration
			int goodStarCount = 0;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) goodStarCount += 1;
			}
			// go
			double[] fwhmx = new double[goodStarCount];
			double[] fwhmy = new double[goodStarCount];
			int ifs = 0;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) {
					// Entry slot 0 holds the fitted parameter table with the x width at [4][0] and
					// the y width at [5][0]; slot 1 holds the peak.
					fwhmx[ifs] = ((double[][])out[i][0])[4][0];
					fwhmy[ifs] = ((double[][])out[i][0])[5][0];
					ifs += 1;
				}
			}
			// x
			double medFWHM = Statistics.median(fwhmx, false);
			double sdeviationX = Statistics.scaledMedianAbsoluteDeviation(fwhmx, medFWHM, false);
			fwhmx = null;
			
			// y
			double medFWHMY = Statistics.median(fwhmy, false);
			double sdeviationY = Statistics.scaledMedianAbsoluteDeviation(fwhmy, medFWHMY, false);
			fwhmy = null;
			// drop stars above the upper fence of either distribution
			Object[] tmpObj = null;
			double upperFence1 = medFWHM + factor * sdeviationX;
			double upperFence2 = medFWHMY + factor * sdeviationY;
			for (int i = 0; i < out.length; i++) {
				if (out[i] != null) {
					// A star is dropped if either width exceeds its own fence.
					if (((double[][])out[i][0])[4][0] > upperFence1 | ((double[][])out[i][0])[5][0] > upperFence2) tmpObj = null;
					else tmpObj = out[i];
				}
				else tmpObj = null;
				out[i] = tmpObj;
				
			}
			
		}
		return out;
	}
	
	@Override
	public void done() {
		try { 
			this.get();
			// nothing to do for now
		} 
		catch (InterruptedException e) {}
		catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("OutlierRemoval"));
		} 
		catch (CancellationException e) {}
		results = null;
	}
	
	@Override
	protected Object doInBackground() {
		return removeOutliers();
	}
}
