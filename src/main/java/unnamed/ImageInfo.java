package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JTextArea;

/**
 * This class gets the primary metadata associated with an uploaded image file. It identifies and
 * calls the appropriate code to retrieve the metadata
 *
 */

public class ImageInfo {
	/**
	 * For some formats these fields hold values that do not match their names, as the assignments
	 * in loadImage show, so the getters return whatever each format branch stored.
	 */
	private String fileSize, cameraModel, bitDepthDescription, cfaPresence, dateTaken, frameTypeKey, frameType;
	private BufferedImage preview;
	private double[] xCoordinates, yCoordinates;
	private int[] dimensions;
	private double iso, exposureTime;
	private boolean isLinear, hasAlpha, isCompressed;


	/**
	 * loadImage() is the heart of this class. It is called to retrieve the metadata
	 * for the uploaded image. It calls the appropriate
	 * code to retrieve the metadata based on the file type.
	 *
	 * @param file,   the uploaded image file
	 * @param format, the file type of the uploaded image
	 * @return the status of the metadata retrieved
	 */
	public Object[] loadImage(File file, String format) {
		// Slot 0 holds a Boolean success flag; on failure, slot 1 holds the message component for
		// display.
		Object[] results = new Object[2];

		if (format.equals("unsupported image")) {
			// send the message to the user that the file type is unsupported
			JTextArea textArea = new JTextArea();
			textArea.append("This file type is unsupported or locked by another process");
			results[0] = false;
			results[1] = textArea;
			return results;
		}

		else if (format.equals("FITS image")) {
			FitsInfo fits = new FitsInfo();
			results = fits.loadFits(file);
			// On failure, the FITS reader's own result array, including its message, is passed
			// through unchanged.
			if ((boolean) results[0] == false) {
				fits.reset();
				return results;
			} else {
				// For FITS, iso holds the gain, xCoordinates and yCoordinates hold the background
				// and noise, hasAlpha holds the calibration-frame flag, isLinear holds the stacked
				// flag and isCompressed holds the mapped flag.
				iso = fits.getGain();
				exposureTime = fits.getExposure();
				dateTaken = fits.getDateObs();
				cameraModel = fits.getCamera();
				bitDepthDescription = fits.getImageFormat();
				dimensions = fits.getDimensions();
				cfaPresence = fits.getCfaPattern();
				fileSize = fits.getFileSize();
				xCoordinates = fits.getBackground();
				yCoordinates = fits.getNoise();
				hasAlpha = fits.isCalFrame();
				isLinear = fits.isStacked();
				isCompressed = fits.isMapped();
				// Only FITS sets frameTypeKey; every other branch nulls it, so resolveFrameType
				// returns "frameTypeNotFound" for those formats.
				frameTypeKey = fits.getFrameType();
				frameType = fits.getFilter();
				fits.reset();
				fits = null;
			}

		}

		else if (format.equals("TIFF image")) {
			ImageMetadata tiffImage = new ImageMetadata();

			tiffImage.readFile(file);
			// a file whose directories or image cannot be read is refused as unsupported
			if (tiffImage.getSummary() == null) {
				JTextArea textArea = new JTextArea();
				textArea.append("This file type is unsupported or locked by another process");
				results[0] = false;
				results[1] = textArea;
				return results;
			}
			// In the TIFF branch, iso and exposureTime receive the X and Y resolution, and
			// dateTaken and cameraModel receive the make and compression.
			iso = tiffImage.getXResolution();
			exposureTime = tiffImage.getYResolution();
			dateTaken = tiffImage.getMake();
			cameraModel = tiffImage.getCompression();
			bitDepthDescription = tiffImage.getSummary();
			dimensions = tiffImage.getDimensions();
			cfaPresence = tiffImage.getEncodingFlag();
			fileSize = tiffImage.getFileSize();
			preview = tiffImage.getImage();
			isCompressed = false;
			hasAlpha = false;
			isLinear = false;
			frameTypeKey = null;
			frameType = null;
			tiffImage.clear();
			tiffImage = null;
		}

		else if (format.equals("Canon CR2 image")) {
			Cr2Info tiffImage = new Cr2Info();
			results = tiffImage.load(file);
			if ((boolean) results[0] == false) {
				tiffImage.clear();
				return results;
			}
			iso = tiffImage.getIso();
			exposureTime = tiffImage.getExposureTime();
			dateTaken = tiffImage.getDateTaken();
			cameraModel = tiffImage.getCameraModel();
			bitDepthDescription = tiffImage.getBitDepthDescription();
			dimensions = tiffImage.getDimensions();
			cfaPresence = tiffImage.getCfaPresence();
			isCompressed = false;
			fileSize = tiffImage.getFileSize();
			hasAlpha = false;
			isLinear = false;
			frameTypeKey = null;
			frameType = null;
			tiffImage.clear();
			tiffImage = null;
		}

		else if (format.equals("Nikon NEF image")) {
			NefInfo tiffImage = new NefInfo();
			tiffImage.load(file);
			// a file that cannot be opened or whose header cannot be read is refused as unsupported
			if (tiffImage.getDimensions() == null) {
				JTextArea textArea = new JTextArea();
				textArea.append("This file type is unsupported or locked by another process");
				results[0] = false;
				results[1] = textArea;
				return results;
			}
			iso = tiffImage.getIso();
			exposureTime = tiffImage.getExposureTime();
			dateTaken = tiffImage.getDateTaken();
			cameraModel = tiffImage.getCameraModel();
			bitDepthDescription = tiffImage.getBitDepthDescription();
			dimensions = tiffImage.getDimensions();
			cfaPresence = "yes";
			isCompressed = false;
			fileSize = tiffImage.getFileSize();
			hasAlpha = false;
			isLinear = false;
			frameTypeKey = null;
			frameType = null;
			tiffImage.clear();
			tiffImage = null;
		}

		else if (format.equals("JPEG image")) {
			JpegInfo jpegImage = new JpegInfo();
			jpegImage.load(file);
			// a file whose image cannot be decoded is refused as unsupported
			if (jpegImage.getBitDepthDescription() == null) {
				JTextArea textArea = new JTextArea();
				textArea.append("This file type is unsupported or locked by another process");
				results[0] = false;
				results[1] = textArea;
				return results;
			}
			iso = jpegImage.getIso();
			exposureTime = jpegImage.getExposureTime();
			dateTaken = jpegImage.getDateTaken();
			cameraModel = jpegImage.getCameraModel();
			bitDepthDescription = jpegImage.getBitDepthDescription();
			dimensions = jpegImage.getDimensions();
			cfaPresence = jpegImage.getCfaPresence();
			fileSize = jpegImage.getFileSize();
			preview = jpegImage.getPreview();
			isCompressed = false;
			hasAlpha = false;
			isLinear = false;
			frameTypeKey = null;
			frameType = null;
			jpegImage.clear();
			jpegImage = null;
		}

		else {
			// send the message to the user that the file type is unsupported
			JTextArea textArea = new JTextArea();
			textArea.append("This file type is unsupported or locked by another process");
			results[0] = false;
			results[1] = textArea;
			return results;
		}

		// A fresh array is built so that a loader's result from a successful load is not passed
		// on; only slot 0 is set.
		results = new Object[2];
		results[0] = true;
		return results;

	}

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
	 * Get the the capture date of the uploaded image file
	 *
	 * @return The capture date of the uploaded image file
	 */
	public String getDateTaken() {
		return dateTaken;
	}

	/**
	 * Get the presence of the CFA pattern in the uploaded image file
	 *
	 * @return The presence of the CFA pattern in the uploaded image file
	 */
	public String getCfaPresence() {
		return cfaPresence;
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
	 * Check to see if the uploaded image file has an alpha channel
	 *
	 * @return true if there is an alpha channel
	 */
	public Boolean hasAlpha() {
		return hasAlpha;
	}

	/**
	 * Check to see if the uploaded image file uses data compression
	 *
	 * @return true if there is data compression
	 */
	public boolean isCompressed() {
		return isCompressed;
	}

	/**
	 * Check to see if the uploaded image file is linear
	 *
	 * @return true if the data is linear
	 */
	public Boolean isLinear() {
		return isLinear;
	}

	/**
	 * Get the frame type of the uploaded image file
	 *
	 * @return frame type of the uploaded image file
	 */
	public String getFrameType() {
		return frameType;
	}

	/**
	 * Set the frame type identifier for the uploaded image file based on the frame type key
	 *
	 * @return the frame type identifier
	 */
	public String resolveFrameType() {
		// decode frame type
		if (frameTypeKey != null) {
			// There is no break, so the last matching key wins, and the replaced frameTypeKey is
			// compared again on later iterations.
			for (int i = 0; i < TalbeVik.frameTypeKeys.length; i++) {
				if (frameTypeKey.equals(TalbeVik.frameTypeKeys[i])) {
					frameTypeKey = TalbeVik.frameTypeIdentifiers[i];
				}
			}
		} else {
			frameTypeKey = "frameTypeNotFound";
		}
		return frameTypeKey;
	}

	/**
	 * Get the a preview of the uploaded image, if available
	 *
	 * @return BufferedImage the previewed image
	 */
	public BufferedImage getPreview() {
		return preview;
	}

	/**
	 * Clear all of the collected metadata from the uploaded image file
	 *
	 * This method is called to reset the ImageInfo object when retrieving metadata
	 * for a new image (if an image file was previously uploaded)
	 */
	public void clear() {
		// iso, exposureTime, the flags, frameTypeKey and frameType are not reset here; each
		// loadImage branch overwrites them instead.
		dateTaken = null;
		cameraModel = null;
		bitDepthDescription = null;
		dimensions = null;
		cfaPresence = null;
		fileSize = null;
		xCoordinates = null;
		yCoordinates = null;
		preview = null;
	}

}
