/*
 * Produces the display image for an ImageViewPanel on a background thread. resample() either
 * downscales the source through a ResamplingWorker run on the shared executor or converts it to a
 * compatible image when the reduction is mild or the resample mode excludes it. done() then stores
 * the result on the owner and, when noisy, queues a status label refresh. The worker drops its own
 * image reference once the image has been handed on.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class ImageResampleWorker extends SwingWorker {
	private BufferedImage image;
	private int w;
	private int h;
	boolean noisy;
	ImageResampleWorker(ImageViewPanel owner,BufferedImage image,int w,int h,boolean noisy) {
		this.owner = owner;
		this.image = image; this.w = w; this.h = h; this.noisy = noisy;
	}
	final ImageViewPanel owner;
	protected BufferedImage resample() {
		if (isCancelled()) {return null;}
		// Requests larger than the panel's image size are clamped to it, so testScale is at most
		// 1.
		if ((w>ImageViewPanel.imageWidth)||(h>ImageViewPanel.imageHeight)) {w = ImageViewPanel.imageWidth; h = ImageViewPanel.imageHeight;}
		double testScale = (double)w/ImageViewPanel.imageWidth;
		// Resampling runs only below 85% scale and when resampleMode is not labels[13]: w=500 of
		// 2000 gives 0.25 and resamples, while 1800 gives 0.9 and only converts.
		if ((testScale<0.85)&&(!ImageViewPanel.resampleMode.equals(TalbeVik.labels[13]))) {
			Object[][][] WPArray = new Object[1][1][12];
			Object[] roundToEdges = new Object[13];
			Object[] mappedToEdges = new Object[13];
			double[][] fittedMatrix = new double[3][3];
			// Uniform scale matrix diag(s,s,1); its inverse is packed alongside it as the reverse
			// mapping.
			fittedMatrix[0][0] = testScale; fittedMatrix[1][1] = testScale; fittedMatrix[2][2] = 1.0;
			double[][] fitted = MatrixOperations.invertMatrix(fittedMatrix);
			roundToEdges[0] = "projective"; roundToEdges[1] = image.getWidth(); roundToEdges[2] = image.getHeight(); roundToEdges[4] = fittedMatrix;
			fittedMatrix = null;
			mappedToEdges[0] = "projective"; mappedToEdges[1] = image.getWidth(); mappedToEdges[2] = image.getHeight(); mappedToEdges[4] = fitted;
			fitted = null;
			WPArray[0][0][6] = image.getWidth(); WPArray[0][0][7] = image.getHeight();
				WPArray[0][0][8] = roundToEdges; WPArray[0][0][9] = mappedToEdges;
			WPArray[0][0][2] = "referenceFrameString"; WPArray[0][0][3] = null; WPArray[0][0][4] = true; WPArray[0][0][5] = null;
			Object[] references = null; Object[] referenceOrigins = null;
			boolean cumulative = false; String partitionSize = null; double yStretch = 1.0; double xStretch = 1.0;
			boolean twoPass = false; String resamplingMethod = TalbeVik.methodNames[1]; String resamplerName = TalbeVik.functionNames[0];
			Object[] payload = new Object[47];
			payload[1] = image;
			ResamplingWorker unitaryTask = new ResamplingWorker(payload, WPArray, 0, resamplerName, resamplingMethod,
					cumulative, xStretch, partitionSize, twoPass, yStretch, false, "rectilinearProjection", "getComposition",
					false, 0.0, false, -1);
			image = null;
			WorkerPools.executor.submit(unitaryTask);
			// Polls every 50 ms; an interrupt cancels the inner task and returns null.
			while (!unitaryTask.isDone()) {
				try {Thread.sleep(50);}
					catch (InterruptedException iex) {unitaryTask.cancel(true); unitaryTask = null; return null;}
				}
			// Any failure or cancellation of the inner task cancels this worker, and the
			// isCancelled check below turns that into a null result.
			try {payload = (Object[])unitaryTask.get();}
				catch (InterruptedException iex) {cancel(true);}
				catch (ExecutionException eex) {WorkerErrorDialog.showWorkerError(eex,new String("AlignAndResampler")); cancel(true);}
				catch (CancellationException cex) {cancel(true);}
			WPArray = null; roundToEdges = null; mappedToEdges = null;
			resamplingMethod = null; partitionSize = null; references = null; referenceOrigins = null;
			if (isCancelled()) {return null;}
			// The resampled image comes back in the same payload slot it was sent in.
			BufferedImage scale = (BufferedImage)payload[1];
			unitaryTask = null;
			BufferedImage output = ImageViewPanel.toCompatibleImage(scale);
			scale = null;
			return output;
			}
			else {
				BufferedImage tempImage = ImageViewPanel.toCompatibleImage(image);
				image = null;
				return tempImage;
				}
		}

	@Override
	public void done() {
		try {
			if (!WorkerPools.shutdown) {
				// If get() throws, this assignment is skipped and the previous displayImage stays
				// in place.
				owner.displayImage = (BufferedImage)get();
				if (noisy) {SwingUtilities.invokeLater(new StatusLabelUpdater(this));}
			}
			else {Object tempOb = get();}
		}
		catch(InterruptedException ix) {}
		catch(ExecutionException eex) {}
		catch(CancellationException cex) {}
		image = null;
		}

	@Override
	protected Object doInBackground() {return resample();}
	}
