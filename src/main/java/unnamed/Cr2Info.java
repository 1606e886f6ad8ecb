package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;
import javax.swing.JTextArea;

/**
 * Metadata of a Canon CR2 raw file for the frame list: read from IFD 0 with its Exif and Canon
 * MakerNote, and the bit depth from the lossless JPEG header of the raw data (IFD 3).
 */
public class Cr2Info {

	private String fileSize, bitDepthDescription, cfaPresence, cameraModel, dateTaken;
	private double iso, exposureTime;
	private int[] dimensions;

	/**
	 * @return slot 0: Boolean success; on failure slot 1 holds the message for the user
	 */
	public Object[] load(File file) {
		final Object[] results = new Object[2];
		// Whole mebibytes, truncated: 27000000 bytes is 25.75 MiB and shows as 25.
		fileSize = Long.toString(file.length() / 1048576);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r");
				ImageDataInput reader = new ImageStreamAdapter(new FileImageInputStream(raf))) {
			reader.seek(0);
			// The order mark "II" or "MM" reads the same either way round, so no byte order is
			// needed yet.
			final short byteOrder = TiffByteReader.readShort(reader);
			// Offset 4 holds the first IFD offset; each later link is read from wherever the
			// reader stands after an Ifd is built.
			reader.seek(4);
			final Ifd[] ifds = new Ifd[4];
			int offset;
			int count = 0;
			// Stops at a zero link or after four IFDs; the raw data offset is taken from the
			// fourth.
			while (count < ifds.length && (offset = TiffByteReader.readInt(reader, byteOrder)) != 0) {
				ifds[count] = new Ifd(reader, byteOrder, 0, offset, count, "IFD");
				count++;
			}
			// With no IFD at all, ifd0 is null and the dereference below lands in the
			// RuntimeException catch as a read failure.
			final Ifd ifd0 = ifds[0];
			cameraModel = ifd0.model == null ? "" : ifd0.model.trim();
			iso = ifd0.iso;
			if (ifd0.exif != null) {
				exposureTime = ifd0.exif.exposureTime;
				dateTaken = ifd0.exif.dateTimeOriginal;
			}
			if (ifd0.exif != null && ifd0.exif.canonMakerNote != null
					&& ifd0.exif.canonMakerNote.sensorInfo != null) {
				// The MakerNote sensor size, slots 1 and 2, wins over the IFD 0 size when present.
				dimensions = new int[] { ifd0.exif.canonMakerNote.sensorInfo[1],
						ifd0.exif.canonMakerNote.sensorInfo[2] };
			} else {
				dimensions = new int[] { ifd0.width, ifd0.height };
			}
			// Fewer than four IFDs gives bit depth 0, shown as "0b CFA".
			final int bits = (count == 4) ? rawBitDepth(reader, ifds[3].dataOffset) : 0;
			bitDepthDescription = bits + "b CFA";
			cfaPresence = "yes";
			results[0] = true;
		} catch (IOException | RuntimeException e) {
			final JTextArea textArea = new JTextArea();
			textArea.append("This Canon CR2 file could not be read: " + e.getMessage());
			results[0] = false;
			results[1] = textArea;
		}
		return results;
	}

	/** precision of the lossless JPEG frame (SOF3) of the raw data, 0 if there is none */
	private static int rawBitDepth(ImageDataInput reader, long dataOffset) throws IOException {
		reader.seek(dataOffset);
		// 0xFFD8 is the JPEG start-of-image marker; anything else means no lossless JPEG frame
		// here.
		if (reader.read() != 0xFF || reader.read() != 0xD8) {
			return 0;
		}
		// Any byte other than 0xFF, including -1 at end of stream, ends the scan with 0.
		while (reader.read() == 0xFF) {
			final int marker = reader.read();
			// Big-endian segment length that counts its own two bytes, hence the skip of length -
			// 2.
			final int length = (reader.read() << 8) | reader.read();
			if (marker == 0xC3) {
				// The byte after the SOF3 length is the sample precision, e.g. 14 for 14-bit raw
				// data.
				return reader.read();
			}
			reader.skipBytes(length - 2);
		}
		return 0;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getBitDepthDescription() {
		return bitDepthDescription;
	}

	public String getCfaPresence() {
		return cfaPresence;
	}

	public int[] getDimensions() {
		return dimensions;
	}

	public double getIso() {
		return iso;
	}

	public double getExposureTime() {
		return exposureTime;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public String getDateTaken() {
		return dateTaken;
	}

	public void clear() {
		fileSize = null;
		bitDepthDescription = null;
		cfaPresence = null;
		dimensions = null;
		cameraModel = null;
		dateTaken = null;
	}
}
