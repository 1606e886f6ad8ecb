package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Saves an image in one format without asking anything, through FrameSaver, on the calling thread:
 * the star maps of the star analysis.
 */
public class GeneralImageSaver {

	/** "FITS", "TIFF" or "JPEG" */
	private final String format;

	public GeneralImageSaver(String format) {
		this.format = format;
	}

	/**
	 * @param binning   slot 2 of the saved frame
	 * @param dataType  the image's DataBuffer type, which sets the TIFF bit depth
	 * @param cfaPattern CFA pattern written with the frame, "no" for none
	 * @return the file written, or null when saving failed
	 */
	public File save(BufferedImage image, Integer binning, String fileName, int dataType, String cfaPattern) {
		// FrameSaver takes a 47-slot frame array; only the image (slot 1) and binning (slot 2) are
		// filled, the rest stay null.
		final Object[] frame = new Object[47];
		frame[1] = image;
		frame[2] = binning;
		// Byte data saves as 8 bits and ushort or short as 16; every other type, int included,
		// saves as 32-bit floats.
		final String bitDepth = dataType == DataBuffer.TYPE_BYTE ? "8 bits integers"
				: (dataType == DataBuffer.TYPE_USHORT || dataType == DataBuffer.TYPE_SHORT) ? "16 bits integers"
						: "32 bits floats";
		final FrameSaver saver = new FrameSaver(format, 100, "sRGB v2.1", bitDepth, fileName, false, frame,
				TalbeVik.keywords[4], cfaPattern, "", null, 0.0, null, 0.0, null, null, null, null, null, null, false,
				true, null, null, null, null, null, null, null, null);
		// run() does the whole save on this thread, so get() below returns without waiting.
		saver.run();
		try {
			return (File) saver.get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}
}
