package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
* A {@code SwingWorker} implementation for preparing source image content
* as a {@code BufferedImage} in the background.
* <p>
* <em>See</em>: {@link TalbeVik TalbeVik}
* <br>{@link SwingWorker SwingWorker}
*/
class ImageLoadWorker extends SwingWorker<BufferedImage, Integer>
{
	private BufferedImage image;
	final ImageViewPanel state;

	/**
	* Handler for started {@code ImageLoadWorker} tasks.
	*
	* @param   state       the view panel state to update.
	* @param   image       reference to the source image.
	* @param   stepCount   resampling step count.
	* @param   format      input readout format.
	*/
	ImageLoadWorker(ImageViewPanel state, BufferedImage image, int stepCount, int format)
	{
		// The constructor runs on the caller's thread; clearing sourceImage and raising the load
		// flags here marks the previous image as gone before the background work starts.
		this.state = state;
		// mark the image as loading
		WorkerPools.imageLoading = true;
		ImageViewPanel.sourceImage = null;
		WorkerPools.loadInProgress = true;
		this.image = image;
		ImageViewPanel.stepCount = stepCount;
		state.hintText = null;
		ImageViewPanel.readoutFormat = format;
	}

	/**
	* Prepares the image in the background, resampling it if selected.
	*
	* @return               reference to the prepared {@code BufferedImage}.
	*/
	protected BufferedImage processImage()
	{
		// set up content pane
		state.vScrollbarHeight = TalbeVik.hScrollBar.getHeight();
		state.hScrollbarWidth = TalbeVik.vScrollBar.getWidth();
		// set display scaling factor to match viewport size
		if (TalbeVik.scaleToFitToggle.isSelected()) {
			AppState.userZoom = 1.0;
		}
		else if (!TalbeVik.scaleToFitToggle.isSelected()) {
		}
		// data type of the raster
		state.pendingIndex = image.getRaster().getDataBuffer().getDataType();
		// number of bands of the raster
		state.readoutMode = image.getRaster().getNumBands();
		// Formats 0 to 2 set only the hint; valueScale is set only for format 4, and format 3
		// leaves the hint null.
		if (ImageViewPanel.readoutFormat == 0)
		{
			state.hintText = "8bits";
		}
		else if (ImageViewPanel.readoutFormat == 1)
		{
			state.hintText = "16bits";
		}
		else if (ImageViewPanel.readoutFormat == 2)
		{
			state.hintText = "16bits";
		}
		else if (ImageViewPanel.readoutFormat != 3 && ImageViewPanel.readoutFormat == 4)
		{
			state.hintText = "32bits";
			// 16-bit integer samples are scaled to the unit range
			if (state.pendingIndex == DataBuffer.TYPE_USHORT | state.pendingIndex == DataBuffer.TYPE_SHORT) {
				// 16-bit integer samples are scaled by 1/65535, so 65535 maps to 1.0.
				state.valueScale = 1.0F / (float) (Math.pow(2.0, 16.0) - 1.0);
			}
			else {
				state.valueScale = 1.0F;
			}
		}
		// Prefixes the size, for example "4000x3000 16bits"; a null hint gives "null".
		state.hintText = image.getWidth() + "x" + image.getHeight() + " " + state.hintText;

		// scaling case
		ImageViewPanel.refX = image.getWidth();
		ImageViewPanel.refY = image.getHeight();
		// generate resampled image if resample box is selected
		if (!TalbeVik.rotateCheckBox.isSelected()) {
			state.frameIndex = 1;
		}
		else {
			state.frameIndex = ImageViewPanel.stepCount;
			BufferedImage resampledImage = state.resampleImage(image, state.frameIndex, ImageViewPanel.refX, ImageViewPanel.refY, false);
			image = resampledImage;
			resampledImage = null;
		}
		// Records the size after resampling, which is what the view displays.
		ImageViewPanel.imageWidth = image.getWidth();
		ImageViewPanel.imageHeight = image.getHeight();

		return image;
	}

	/**
	* Readied for when the background process has terminated.
	*
	*/
	@Override public void done()
	{
		// If the work failed or was cancelled, sourceImage stays null but the flags below are
		// still cleared.
		try {
			// get and store reference to the prepared image
			ImageViewPanel.sourceImage = get();
		}
		catch (InterruptedException | ExecutionException | CancellationException exch) {
		}
		// nullize temps
		image = null;
		// update load status flags
		AppState.reloadRequested = true;
		WorkerPools.loadInProgress = false;
		WorkerPools.imageLoading = false;
	}

	/**
	* The default {@code doInBackground} calls this, the main image
	* preparation method.
	*/
	@Override protected BufferedImage doInBackground() {
		return processImage();
	}

}
