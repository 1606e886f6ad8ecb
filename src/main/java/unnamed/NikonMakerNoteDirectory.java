package unnamed;

import java.io.IOException;

/**
 * Nikon MakerNote (type 3): "Nikon" header, then a TIFF header that its own offsets count from,
 * then an IFD. Lists its tags.
 */
public class NikonMakerNoteDirectory {

	public String description;
	/** file position of the raw data's linearization table (tag 0x96, or 0x8c), 0 if there is none */
	public long linearizationTableOffset;

	public NikonMakerNoteDirectory(ImageDataInput reader, long offset, int ifdOrdNumb) throws IOException {
		reader.seek(offset);
		final byte[] header = new byte[10];
		reader.readFully(header);
		if (!new String(header, 0, 5, "US-ASCII").equals("Nikon")) {
			description = "Nikon MakerNote without header";
			return;
		}
		// The embedded TIFF header starts after the 10-byte header; the IFD offset and all
		// out-of-line value offsets count from here.
		final long zero = offset + 10;
		final short byteOrder = TiffByteReader.readShort(reader);
		// Skips the 2 byte-order bytes and the 2-byte magic number to reach the first IFD offset.
		reader.seek(zero + 4);
		final long ifd = zero + (TiffByteReader.readInt(reader, byteOrder) & 0xFFFFFFFFL);
		reader.seek(ifd);
		final int tagCount = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
		description = "Nikon MakerNote " + ifdOrdNumb + " contains " + tagCount + " tags";
		for (int i = 0; i < tagCount; i++) {
			// Each IFD entry is 12 bytes, after the 2-byte entry count.
			reader.seek(ifd + 2 + 12L * i);
			final int tag = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
			final int type = TiffByteReader.readShortOrdered(reader, byteOrder);
			final int count = TiffByteReader.readInt(reader, byteOrder);
			if (tag == 0x96 || tag == 0x8c) {
				// Types 3 and 8 take 2 bytes and types 4 and 9 take 4; every other type counts as
				// 1.
				final int size = (type == 3 || type == 8) ? 2 : (type == 4 || type == 9) ? 4 : 1;
				// Values over 4 bytes are stored elsewhere, so the value field holds an offset
				// from zero. Otherwise the data sits in the field itself, e.g. count 1 of type 4.
				linearizationTableOffset = (count * size > 4)
						? zero + (TiffByteReader.readInt(reader, byteOrder) & 0xFFFFFFFFL)
						: reader.getStreamPosition();
			}
			description += System.lineSeparator() + "MakerNote - tag " + Integer.toHexString(tag) + ": " + count
					+ " values";
		}
	}
}
