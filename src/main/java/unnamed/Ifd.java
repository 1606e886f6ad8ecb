package unnamed;

import java.io.IOException;

/**
 * One image file directory (IFD) of a TIFF-structured file (TIFF, CR2, NEF), with its Exif
 * sub-directory. When the constructor returns, the input stands on the offset of the next IFD.
 */
public class Ifd {

	public String summary;
	public ExifReader exif;
	public String make;
	public String model;
	public String artist;
	/** colour filter array of a raw image IFD (tag 0x828E), e.g. "RGGB" */
	public String cfaPattern;
	public int iso;
	public int width;
	public int height;
	public int[] bitsPerSample = { 0 };
	public int compressionCode;
	public int photometric;
	public String compressionName;
	/** StripOffsets: where the image data of this IFD starts */
	public long dataOffset;
	/** StripByteCounts: the length of that data */
	public long dataLength;
	/** Canon CR2 slices (tag 0xC640): count, slice width, last slice width */
	public int[] sliceInfo;
	/** offsets of the sub-IFDs (tag 0x014A), e.g. the raw image of a Nikon NEF */
	public int[] subIfds;

	/**
	 * @param zero     position that the file's offsets are counted from
	 * @param offset   offset of this IFD
	 * @param index    number of this IFD in the file
	 * @param name     name of the directory, for the summary
	 */
	public Ifd(ImageDataInput reader, short byteOrder, int zero, int offset, int index, String name)
			throws IOException {
		reader.seek(zero + offset);
		// & 0xFFFF reads entry counts up to 65535 as positive.
		final int tagCount = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
		// Each entry takes 12 bytes after the 2-byte count, and the offset of the next IFD follows
		// the last entry; 12L keeps the sum in long.
		final long next = zero + offset + 2 + 12L * tagCount;
		summary = name + " " + index + " contains " + tagCount + " tags";
		int exifOffset = 0;
		double xResolution = 0, yResolution = 0;
		for (int i = 0; i < tagCount; i++) {
			// Each entry is found by seeking, because reading the previous value may have moved
			// the input elsewhere.
			reader.seek(zero + offset + 2 + 12L * i);
			final int tag = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
			final int type = TiffByteReader.readShortOrdered(reader, byteOrder);
			final int count = TiffByteReader.readInt(reader, byteOrder);
			// TIFF element sizes: SHORT and SSHORT 2; RATIONAL, SRATIONAL and DOUBLE 8; LONG,
			// SLONG and FLOAT 4; BYTE, ASCII, UNDEFINED and the rest 1.
			final int size = (type == 3 || type == 8) ? 2 : (type == 5 || type == 10 || type == 12) ? 8
					: (type == 4 || type == 9 || type == 11) ? 4 : 1;
			// Values over 4 bytes, such as 3 SHORTs (6 bytes), are stored elsewhere, and the field
			// holds their offset counted from zero.
			if (count * size > 4) {
				reader.seek(zero + TiffByteReader.readInt(reader, byteOrder));
			}
			switch (tag) {
			case 0x0100:
				width = TiffByteReader.readValueOfType(type, reader, byteOrder);
				break;
			case 0x0101:
				height = TiffByteReader.readValueOfType(type, reader, byteOrder);
				break;
			case 0x0102:
				// At least one slot, so bitsPerSample[0] exists even when count is 0.
				bitsPerSample = new int[Math.max(1, count)];
				for (int j = 0; j < count; j++) {
					bitsPerSample[j] = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
				}
				break;
			case 0x0103:
				compressionCode = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
				compressionName = compressionName(compressionCode);
				break;
			case 0x0106:
				photometric = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
				break;
			case 0x014A:
				subIfds = new int[count];
				for (int j = 0; j < count; j++) {
					subIfds[j] = TiffByteReader.readInt(reader, byteOrder);
				}
				break;
			case 0x010F:
				make = TiffByteReader.readAscii(count, reader, byteOrder);
				break;
			case 0x0110:
				model = TiffByteReader.readAscii(count, reader, byteOrder);
				break;
			case 0x013B:
				artist = TiffByteReader.readAscii(count, reader, byteOrder);
				break;
			case 0x828E:
				cfaPattern = "";
				for (int j = 0; j < count; j++) {
					// Each CFA byte is a colour index, clamped to 0..6, into "RGBCMYW"; the bytes
					// 0, 1, 1, 2 give "RGGB".
					cfaPattern += "RGBCMYW".charAt(Math.max(0, Math.min(6, reader.read())));
				}
				break;
			case 0x0111:
				// The mask reads offsets above 2^31 as positive; only the first strip is kept.
				dataOffset = TiffByteReader.readValueOfType(type, reader, byteOrder) & 0xFFFFFFFFL;
				break;
			case 0x0117:
				dataLength = TiffByteReader.readValueOfType(type, reader, byteOrder) & 0xFFFFFFFFL;
				break;
			case 0x011A:
				xResolution = readRational(reader, byteOrder);
				break;
			case 0x011B:
				yResolution = readRational(reader, byteOrder);
				break;
			case 0x8769:
				exifOffset = TiffByteReader.readInt(reader, byteOrder);
				break;
			case 0xC640:
				sliceInfo = new int[count];
				for (int j = 0; j < count; j++) {
					sliceInfo[j] = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
				}
				break;
			default:
				// Unknown tags add no summary line.
				continue;
			}
			summary += System.lineSeparator() + name + " " + index + " - tag 0x" + Integer.toHexString(tag) + ": "
					+ (tag == 0x8769 ? "Exif at " + exifOffset : count + " values");
		}
		if (exifOffset != 0) {
			// The Exif directory is read after the loop, so make is known whichever comes first in
			// the IFD; "" is passed when no make was found.
			exif = new ExifReader(reader, byteOrder, zero, exifOffset, make == null ? "" : make);
			exif.make = make;
			exif.xResolution = xResolution;
			exif.yResolution = yResolution;
			iso = exif.isoSpeedRatings;
		}
		// The Exif read moved the input; this restores it to the next-IFD offset, as the class
		// promises.
		reader.seek(next);
	}

	private static double readRational(ImageDataInput reader, short byteOrder) throws IOException {
		final long numerator = TiffByteReader.readInt(reader, byteOrder) & 0xFFFFFFFFL;
		final long denominator = TiffByteReader.readInt(reader, byteOrder) & 0xFFFFFFFFL;
		// A zero denominator gives 0.0 instead of infinity or NaN.
		return denominator == 0 ? 0.0 : (double) numerator / denominator;
	}

	private static String compressionName(int code) {
		switch (code) {
		case 1:
			return "none";
		case 5:
			return "LZW";
		case 6:
		case 7:
			return "JPEG";
		case 8:
		case 32946:
			return "Deflate";
		case 32773:
			return "PackBits";
		default:
			return "code " + code;
		}
	}
}
