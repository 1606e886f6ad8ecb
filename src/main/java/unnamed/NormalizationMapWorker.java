/*
 * Builds a normalization map by running one LocationScaleEstimateWorker over the frames on the
 * estimator pool and returning its result as a double[][]. The background thread polls that
 * worker, forwards its progress and cancels it if this worker is cancelled, and done releases the
 * frames.
 */
package unnamed;

import javax.swing.SwingWorker;

public class NormalizationMapWorker extends SwingWorker {
	private Object [] frames;
	
	public NormalizationMapWorker(Object [] frames) {
		this.frames = frames;
	}
	
	protected double [][] computeNormalizationMap() {
		if (this.isCancelled()) {
			return null;
		}
		
		this.setProgress(1);		
		
		LocationScaleEstimateWorker locationAndScaleEstimateWorker1 = new LocationScaleEstimateWorker(
				this.frames,
				null,				
				"lokationForNormalizationMap",
				"scaleForNormalizationMap",				
				false,
				-1,
				-1,
				-1,
				false,
				0,
				null,
				false
				);

		WorkerPools.estimatorPool.submit(locationAndScaleEstimateWorker1);
				
		// Polling every 100 ms instead of blocking in get lets a cancel here stop the inner
		// worker.
		while (!locationAndScaleEstimateWorker1.isDone()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				// nothing to do
			}	

			if (this.isCancelled()) {	
				locationAndScaleEstimateWorker1.cancel(true);		
				locationAndScaleEstimateWorker1 = null;

				return null;
			}		
			// Inner progress from 0 to 100 maps to 1 to 99; 50 gives 1 + 0.98*50 = 50.
			this.setProgress((int) (1 + 0.98 * (locationAndScaleEstimateWorker1.getProgress())));
		}

		double [][] map = null;
		
		try {
			// A failed or interrupted inner worker cancels this one, so null is returned instead
			// of a map.
			map = (double [][]) locationAndScaleEstimateWorker1.get();
		} catch (InterruptedException ignore) {	
			this.cancel(true);
		} catch (java.util.concurrent.ExecutionException e) {
	        WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));
	        this.cancel(true);
		}	catch (java.util.concurrent.CancellationException ce) {
			this.cancel(true);
		} 
				
		locationAndScaleEstimateWorker1 = null;
		
		if (this.isCancelled()) {
			return null;
		}
		
		this.setProgress(100);

		return map;		
	}
	
	
	public void done() {
		try {
			this.get();	} 
		catch (InterruptedException ignore) {}
		catch (java.util.concurrent.ExecutionException e) {
	        WorkerErrorDialog.showWorkerError(e, new String("NormalizationMapAnalyzer"));
		}
		catch (java.util.concurrent.CancellationException ce) {}
		
		this.frames = null;

	}
			
	@Override
	protected Object doInBackground() {	
		return this.computeNormalizationMap();
	}
		
}
