package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * SwingWorker implementation that counts the white, black and grey pixels in a given monochrome 8 bit image
 * and returns the findings as a report container.
 */
@SuppressWarnings("rawtypes")
public class BadPixelMapAnalyser extends SwingWorker{
	
	private Object[] params;

	public BadPixelMapAnalyser(Object[] p) {
		params = p;	
	} //end of constructor


	@Override
	protected Object doInBackground() {

		return analyseBadPixels();	
	} //end of doInBackground method


	@Override
	public void done() {
		try {
			//call get() here to handle exceptions of the background work
			@SuppressWarnings("unused")
			Object[] result = (Object[])get();
			
			
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, "BadPixelMapAnalyser");
		} catch (CancellationException e) {
		}

		// Releases the image reference once the result has been handled.
		params = null; //cleanup after ourselves 

	}


	protected Object[] analyseBadPixels() {

		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		// params[1] must hold a BufferedImage; other slots of params are not read here.
		int width = ((BufferedImage)params[1]).getWidth();
		int height = ((BufferedImage)params[1]).getHeight();

		//refuse if image is not monochrome
		if( ((BufferedImage)params[1]).getRaster().getNumBands() != 1 |
						((BufferedImage)params[1]).getRaster().getSampleModel().getDataType() != DataBuffer.TYPE_BYTE )   {
				// Cancelling from inside the worker makes the check below return null, so done()
				// sees a CancellationException and no report is produced.
				cancel(true); //refuse if pixels are not 8 bit bytes
		}

		if (isCancelled()) {
			return null;
		}

		int numWhitePixels = 0;
		int numBlackPixels = 0;
		int numGreyPixels = 0;

		for (int y=0; y<height; y++) {
			for (int x=0; x<width; x++) {

				int pixel = ((BufferedImage)params[1]).getRaster().getSample(x, y, 0);
				// Only the exact values 127, 255 and 0 are counted; any other sample is ignored,
				// so the three counts can sum to less than the pixel total.
				if (pixel == 127) {
					numGreyPixels++;
				}
				else if (pixel == 255) {
					numWhitePixels++;
				}
				else if (pixel == 0) {
					numBlackPixels++;
				}
			}
			if (isCancelled()) {		
				return null;
			}
			// Progress runs from 5 to 94 across the rows, e.g. row 50 of 100 gives 5 + 45 = 50.
			setProgress(5 + (int)(90.0 * ((double)y / (double)height)));
		}


		double pctGreyPixels, pctWhitePixels, pctBlackPixels;

		// The percentages divide by width * height, which is zero for an empty image and then
		// gives NaN.
		pctGreyPixels = ((double)numGreyPixels / (width * height)) ;
		pctWhitePixels = ((double)numWhitePixels / (width * height)) ;	
		pctBlackPixels = ((double)numBlackPixels / (width * height)) ;

		// Only white and black pixels count as bad; grey pixels are reported separately.
		int numBadPixels = numWhitePixels+numBlackPixels;
		double pctBadPixels = ((double)numBadPixels / (width * height)) ;

		//pack all the report data into a report container

		Object[] reportContainer = new Object[16];

		reportContainer[0] = numBadPixels;
		reportContainer[1] = pctBadPixels*100.0;

		reportContainer[2] = numWhitePixels;
		reportContainer[3] = pctWhitePixels*100.0;

		reportContainer[4] = numBlackPixels;
		reportContainer[5] = pctBlackPixels*100.0;

		reportContainer[6] = numGreyPixels;
		reportContainer[7] = pctGreyPixels*100.0;

		reportContainer[8] = width * height;
		
		if (isCancelled()) {
			return null;
		}
		
		setProgress(100);
		return reportContainer;
	}

}
