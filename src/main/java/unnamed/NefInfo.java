package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * This class gets the metadata for a Nikon RAW image file (NEF).
 * It is called from the ImageInfo class.
 *
 *
 */
public class NefInfo {
	private String fileSize, bitDepthDescription, cameraModel, cameraMake, dateTaken;
	private double iso, exposureTime;
	private int[] dimensions;

	/**
	 * Get the file size of the uploaded image image
	 *
	 * @return The file size of the uploaded image
	 */
	public String getFileSize() {
		return fileSize;
	}

	/**
	 * Get the bit depth of the uploaded image file
	 *
	 * @return The bit depth of the uploaded image file
	 */
	public String getBitDepthDescription() {
		return bitDepthDescription;
	}

	/**
	 * Get the dimensions of the uploaded image file
	 *
	 * @return The dimensions of the uploaded image file
	 */
	public int[] getDimensions() {
		return dimensions;
	}

	/**
	 * Get the ISO of the uploaded image file
	 *
	 * @return The ISO of the uploaded image file
	 */
	public double getIso() {
		return iso;
	}

	/**
	 * Get the exposure time of the uploaded image file
	 *
	 * @return The exposure time of the uploaded image file
	 */
	public double getExposureTime() {
		return exposureTime;
	}

	/**
	 * Get the camera make of the uploaded image file
	 *
	 * @return The camera make of the uploaded image file
	 */
	public String getCameraMake() {
		return cameraMake;
	}

	/**
	 * Get the camera model of the uploaded image file
	 *
	 * @return The camera model of the uploaded image file
	 */
	public String getCameraModel() {
		return cameraModel;
	}

	/**
	 * Get the capture date of the uploaded image file
	 *
	 * @return The capture date of the uploaded image file
	 */
	public String getDateTaken() {
		return dateTaken;
	}

	/**
	 * Clear all of the collected metadata from the uploaded image file
	 *
	 * This method is called to reset the NefInfo object when retrieving metadata
	 * for a new image (if an image file was previously uploaded)
	 */
	public void clear() {
		bitDepthDescription = null;
		dimensions = null;
		fileSize = null;
		dateTaken = null;
		cameraModel = null;
		cameraMake = null;
	}

	/**
	 * Loads the NEF image file and accesses the NEF metadata
	 *
	 * @param file, the uploaded NEF image file
	 */
	public void load(File file) {
		// The size is reported in whole mebibytes, truncated toward zero.
		fileSize = Long.toString(file.length() / 1048576);

		ImageFileReader nef = new ImageFileReader();
		try {
			// Open and header failures are printed and loading stops, so processTags only runs
			// on a reader that was opened and whose header was read.
			nef.open(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			nef.readHeader();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				nef.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			return;
		}

		nef.processTags();
		// The text has the form "<bits>b <colour description>", matching the JPEG path, for
		// example "14b" followed by the description.
		bitDepthDescription = Integer.toString(nef.getBitsPerSample()) + "b " + nef.getColorDescription();

		dimensions = nef.getDimensions();
		iso = nef.getIso();
		exposureTime = nef.getExposureTime();
		cameraMake = nef.getCameraMake();
		cameraModel = nef.getCameraModel();
		dateTaken = nef.getDateTaken();

		try {
			// The reader is closed only after all values have been copied out, since the getters
			// above read from it.
			nef.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		nef = null;
	}
}
