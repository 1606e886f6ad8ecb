package unnamed;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

/**
 * This class gets the metadata for a JPEG or JPG image file.
 * It is called from the ImageInfo class.
 *
 */
public class JpegInfo {
	private String fileSize, bitDepthDescription, cfaPresence, cameraModel, dateTaken;
	private double iso, exposureTime;
	private int[] dimensions;
	private BufferedImage preview;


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
	 * Get the a preview of the uploaded image
	 *
	 * @return BufferedImage the previewed image
	 */
	public BufferedImage getPreview() {
		return preview;
	}

	/**
	 * Clear all of the collected metadata from the uploaded image file
	 *
	 * This method is called to reset the JpegInfo object when retrieving metadata
	 * for a new image (if an image file was previously uploaded)
	 */
	public void clear() {
		bitDepthDescription = null;
		dimensions = null;
		fileSize = null;
		cameraModel = null;
		cfaPresence = null;
		dateTaken = null;
		preview = null;

	}

	/**
	 * Loads the JPEG or JPG image file and accesses the metadata
	 *
	 * @param file, the uploaded JPEG image file
	 */

	public void load (File file) {
		// The size is given in whole mebibytes, truncated: for example, 1,572,864 bytes gives "1".
		fileSize = Long.toString(file.length() / 1048576);

		iso = 0;
		exposureTime = 0;
		cfaPresence = "no";
		dateTaken = "N/A";
		cameraModel = "notAvailable";
		int bitsPerSampleBitsPerComponent = 0;

		try {
			Metadata	metadataExtractor = ImageMetadataReader.readMetadata(file);

			// Every directory is scanned, so a tag found in a later directory overwrites an
			// earlier value.
			for (Directory directory : metadataExtractor.getDirectories())
			{
				try {
					// These are the standard Exif and TIFF tag numbers for the ISO, exposure time,
					// original capture date, camera model, photometric interpretation (32803 means
					// CFA) and bits per sample.
					iso = directory.getInt(34855);
				} catch (MetadataException e) {
					// The information is not present in the file.
				}

				Rational exposure = directory.getRational(33434);
				if (exposure != null) {
					exposureTime = exposure.doubleValue();
				}

				String dateTimeOriginal = directory.getString(36867);

				if (dateTimeOriginal != null) {
					dateTaken = dateTimeOriginal;
				}

				String model = directory.getString(272);
				if (model != null) {
					cameraModel = model;
				}

				try {
					if (directory.getInt(262) == 32803) {
						cfaPresence = "yes";
					}
				} catch (MetadataException e) {
					// The information is not present in the file.
				}

				int[] bitsPerSample = directory.getIntArray(258);
				if (bitsPerSample != null) {
					bitsPerSampleBitsPerComponent = bitsPerSample[0];
				}
				directory = null;
			}
			metadataExtractor = null;

		} catch (ImageProcessingException e) {
			// image processing exception
		} catch (IOException e) {
			// IO exception
		}


		/**
		 * This try block accesses the byte sequence for a JPEG image file to access the
		 * image dimensions
		 */
		try {
			ImageDataInput dataInput = new ImageStreamAdapter(new FileImageInputStream(file));
			int width = 0;
			int height = 0;
			int marker;

			// Skip the 2-byte start-of-image marker so that the loop begins at the first segment
			// marker.
			dataInput.seek(2);

			/**
			 * The while loop iterates over the JPEG
			 * image file looking for the marker associated with the file dimensions
			 */
			while (dataInput.read() == 255) {
				marker = dataInput.read();
				int length = dataInput.read() << 8;
				length |= dataInput.read();
				if (marker == 192 || marker == 194) { // start of frame: read the height and width of the image
					// Skip the sample-precision byte; the frame header stores the height before
					// the width, each as big-endian 16 bits.
					dataInput.skipBytes(1);
					height = dataInput.read() << 8;
					height |= dataInput.read();
					width = dataInput.read() << 8;
					width |= dataInput.read();
					break; // we've found everything we needed, so let's leave the loop
				} else {
					// The segment length includes its own two length bytes, which have already
					// been read.
					dataInput.skipBytes(length - 2);
				}
			}
			dimensions = new int[2];
			dimensions[0] = width;
			dimensions[1] = height;
			dataInput.close();
			dataInput = null;
		}
		catch (IOException e) { e.printStackTrace();
		}

		try {
			preview = ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A file that ImageIO cannot decode leaves preview and the bit depth description null.
		if (preview == null)
			return;

		int colorSpaceNumber = preview.getColorModel().getColorSpace().getType();
		ColorSpaceNames colorSpaces = new ColorSpaceNames();
		String colorSpace = colorSpaces.getName(colorSpaceNumber);
		colorSpaces = null;
		if (bitsPerSampleBitsPerComponent == 0)
		{
			// When no bits-per-sample tag is present, the value is derived from the colour model:
			// for example, a 24-bit pixel with 3 components gives 8.
			bitsPerSampleBitsPerComponent = preview.getColorModel().getPixelSize() /
					preview.getColorModel().getNumColorComponents();
		}
		bitDepthDescription = (bitsPerSampleBitsPerComponent + "b "  + colorSpace);
		colorSpace = null;
	}

}
