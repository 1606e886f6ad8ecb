/*
 * Converts a range of rows, startRow up to but not including endRow, from the float samples of the
 * parent converter's image data[1] into byte samples in the parent's shared outputRaster. The
 * parent sets bandCount, width, scale and normalize before submitting each worker. Each worker
 * gets its own row range, so the workers write separate rows of the same raster.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteRowsConvertWorker extends SwingWorker {
	private int startRow;
	private int endRow;
	final FloatsToByteConvertWorker converter;

	public ByteRowsConvertWorker(FloatsToByteConvertWorker converter, int startRow, int endRow) {
		super();
		this.converter = converter;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	protected Void convertRows() {
		if (isCancelled()) {
			return null;
		}
		setProgress(1);

		for (int y = startRow; y < endRow; y++) {
			if (isCancelled()) {
				return null;
			}

			for (int band = 0; band < converter.bandCount; band++) {
				for (int x = 0; x < converter.width; x++) {
					// set pixel value
					float value = ((BufferedImage)converter.data[1]).getRaster().getSampleFloat(x, y, band);

					// Zero samples are written as 0 without dividing. With normalize on, a nonzero
					// sample is divided by scale: for example, 500 with scale 1000/255 gives
					// 127.5, which clampToByte truncates to 127.
					if(value != 0){
						if (converter.normalize) {
							converter.outputRaster.setSample(x, y, band, FloatsToByteConvertWorker.clampToByte(value / converter.scale));
						} else {
							converter.outputRaster.setSample(x, y, band, FloatsToByteConvertWorker.clampToByte(value));
						}
					}else{
						converter.outputRaster.setSample(x, y, band, 0);
					}
					
				}
			}
			// set progress -> > 1 and < 99
			int SWMin = 1;
			int SWMax = 99;
			setProgress((int) ((SWMax - SWMin) * (((float) y - startRow) / ((float) endRow - startRow)) + SWMin));
		}
		if (isCancelled()) {
			return null;
		}
		setProgress(100);
		return null;
	}

	@Override
	public void done() {
		try {
			get();
		} catch (InterruptedException e) {

		} catch (ExecutionException e) {

			WorkerErrorDialog.showWorkerError(e, new String("ConvertPixelsWorker"));
		} catch (CancellationException e) {

		}
	}

	@Override
	protected Object doInBackground() {

		return convertRows();
	}

}
