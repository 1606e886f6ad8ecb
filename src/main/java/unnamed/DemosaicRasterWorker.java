package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs the demosaic worker chosen by the pattern on a raster, optionally
 * converting a monochrome CFA raster to a three banded raster first.
 */
public class DemosaicRasterWorker extends SwingWorker {
	private WritableRaster raster;
	private String pattern;
	private String label;
	private boolean convertMonochrome;

	public DemosaicRasterWorker(WritableRaster raster, String pattern,  String label, boolean convertMonochrome) {
		super();
		this.raster = raster;
		this.pattern = pattern;
		this.label = label;
		this.convertMonochrome = convertMonochrome;
	}


	/**
	 * Returns the demosaiced raster, or null when cancelled or after any sub-worker fails, because
	 * every failure path calls cancel(true).
	 */
	protected WritableRaster demosaic() {
		if (isCancelled()) return null;
		setProgress(1);
		
		
		// The three banded conversion has to run first because the chosen demosaic worker is then
		// given its result raster.
		if (convertMonochrome) {
			CfaToRgbRasterWorker cfaTask = new CfaToRgbRasterWorker(raster, label);
			WorkerPools.pool.submit(cfaTask);
			// Polls every 100 ms instead of blocking in get(), so a cancel of this worker can
			// reach the sub-task between sleeps.
			while (!cfaTask.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					cfaTask.cancel(true);
					cfaTask = null;
					return null;
				}
				// The conversion covers progress 1 to 35
				int rForward = (int) ((1 + (0.34 * cfaTask.getProgress())));
				setProgress(rForward);
			}
			// Cleared before get() so that on failure the old raster is not kept; every such
			// failure path cancels and returns null.
			raster = null;
			try {
				raster = (WritableRaster) cfaTask.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("ConvertMonochromeCFAToThreeBandedRaster"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			cfaTask = null;
			if (isCancelled()) return null;
		}
			
		if (isCancelled()) return null;
		
		// Demosaic workers other than the monochrome conversion report no progress here, so
		// progress jumps from 35 straight to 100.
		setProgress(35);
		// Demosaic the data if it is from one-shot color camera.
		if (pattern.equals(TalbeVik.demosaicPatterns[0])) { 

			// Nothing to do for this pattern.

		} else if (pattern.equals(TalbeVik.demosaicPatterns[1])) { 

			// The bilinear, adaptive edge, airy disc and narrowband workers are given this raster,
			// and their get() result is ignored, so the raster returned at the end is the same
			// object.
			BilinearDemosaicWorker bilinear = new BilinearDemosaicWorker(raster, label);
			WorkerPools.pool.submit(bilinear);

			while (!bilinear.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					bilinear.cancel(true);
					bilinear = null;
					return null;
				}
				
			}
			try {
				bilinear.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicBilinear"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			bilinear = null;
			if (isCancelled()) return null;

		} else if (pattern.equals(TalbeVik.demosaicPatterns[2])) {

			DemosaicAdaptiveEdgeWorker adaptiveEdge = new DemosaicAdaptiveEdgeWorker(raster, label);
			WorkerPools.pool.submit(adaptiveEdge);

			
			while (!adaptiveEdge.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					adaptiveEdge.cancel(true);
					adaptiveEdge = null;
					return null;
				}
				
			}
			try {
				adaptiveEdge.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicAdaptiveEdge"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			adaptiveEdge = null;
			if (isCancelled()) return null;

		} else if (pattern.equals(TalbeVik.demosaicPatterns[3])) {

			AiryDiscDemosaicWorker airyDisc = new AiryDiscDemosaicWorker(raster, label);
			WorkerPools.pool.submit(airyDisc);
		
			while (!airyDisc.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					airyDisc.cancel(true);
					airyDisc = null;
					return null;
				}
				
			}
			try {
				 @SuppressWarnings("unused")
				Object dummy = airyDisc.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicAdaptiveAiryDisc"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			airyDisc = null;
			if (isCancelled()) return null;
		
		} else if (pattern.equals(TalbeVik.demosaicPatterns[4])) {
			// Only this worker and the monochrome conversion hand back a new raster, which
			// replaces the field.
			DemosaicSuperPixelWorker superPixel = new DemosaicSuperPixelWorker(raster, label);
			// Get rid of the reference to the raster; the worker returns a new one.
			raster = null;
			WorkerPools.pool.submit(superPixel);
			
			while (!superPixel.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					superPixel.cancel(true);
					superPixel = null;
					return null;
				}
				
			}
			try {
				raster = (WritableRaster) superPixel.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicSuperPixel"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			superPixel = null;
			if (isCancelled()) return null;
			
		} else if (pattern.equals(TalbeVik.demosaicPatterns[5])
				| pattern.equals(TalbeVik.demosaicPatterns[7])
				| pattern.equals(TalbeVik.demosaicPatterns[9])) {
			
			DemosaicWorker3 haSiiNiiWorker = new DemosaicWorker3(raster, label);
			WorkerPools.pool.submit(haSiiNiiWorker);

			
			while (!haSiiNiiWorker.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					haSiiNiiWorker.cancel(true);
					haSiiNiiWorker = null;
					return null;
				}
				
			}
			try {
				 @SuppressWarnings("unused")
				Object dummy = haSiiNiiWorker.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicHaSIINII"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			haSiiNiiWorker = null;
			if (isCancelled()) return null;
		
		} else if (pattern.equals(TalbeVik.demosaicPatterns[8])) {
			
			DemosaicOIIIWorker oiii = new DemosaicOIIIWorker(raster, label);
			WorkerPools.pool.submit(oiii);
			
			
			while (!oiii.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					oiii.cancel(true);
					oiii = null;
					return null;
				}
			}
			try {
				 @SuppressWarnings("unused")
				Object dummy = oiii.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicOIII"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			oiii = null;
			if (isCancelled()) return null;
			
		} else if (pattern.equals(TalbeVik.demosaicPatterns[6])) {
			
			DemosaicWorker hydrogenBeta = new DemosaicWorker(raster, label);
			WorkerPools.pool.submit(hydrogenBeta);

			
			while (!hydrogenBeta.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					hydrogenBeta.cancel(true);
					hydrogenBeta = null;
					return null;
				}
				
			}
			try {
				 @SuppressWarnings("unused")
				Object dummy = hydrogenBeta.get();
	
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicHydrogenBeta"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			hydrogenBeta = null;
			if (isCancelled()) return null;
			
		} else if (pattern.equals(TalbeVik.demosaicPatterns[10])
				|| pattern.equals(TalbeVik.demosaicPatterns[11])
				|| pattern.equals(TalbeVik.demosaicPatterns[12])
				|| pattern.equals(TalbeVik.demosaicPatterns[13])) {
			
			DemosaicHydrogenVariant hydrogenVariant = new DemosaicHydrogenVariant(raster, label);
			WorkerPools.pool.submit(hydrogenVariant);

			
			while (!hydrogenVariant.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				if (isCancelled()) {
					hydrogenVariant.cancel(true);
					hydrogenVariant = null;
					return null;
				}
				
			}
			try {
				 @SuppressWarnings("unused")
				Object dummy = hydrogenVariant.get();
			} catch (InterruptedException ignore) {
				cancel(true);
			} catch (ExecutionException e) {
				// The label matches the hydrogen beta branch, so a dialog from this branch shows
				// the same name.
				WorkerErrorDialog.showWorkerError(e,  new String("DemosaicHydrogenBeta"));
				// This is the end of the road for this worker. Nothing further can be done.
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			hydrogenVariant = null;
			if (isCancelled()) return null;
			
		}
		
		if (isCancelled()) return null;
		setProgress(100);
		return raster;
		
	}
	
	@Override
	public void done() {
		// Rethrows any background failure into a dialog, then drops the references so the raster
		// can be collected after completion.
		try { 
			this.get();
		} catch (InterruptedException ignore) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e,  new String("DemosaicRaster"));
		} catch (CancellationException e) {
			// Do nothing
		}
		raster = null;
		pattern = null;
		label = null;
	}


	@Override
	protected Object doInBackground() {
		return demosaic();
	}
}
