/*
 * Reads an Exif interoperability directory at zero + offset in the given byte order and builds a
 * text description: the tag count, then one line per entry with its hex tag and either an inline
 * ASCII value or just its value count.
 */
package unnamed;

import java.io.IOException;

/**
 * Exif interoperability directory (tag 0xA005): lists its tags, e.g. InteroperabilityIndex "R98".
 */
public class InteropDirectory {

	public String description;

	public InteropDirectory(ImageDataInput reader, short byteOrder, int zero, long offset) throws IOException {
		reader.seek(zero + offset);
		int tagCount = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
		description = "Interoperability IFD contains " + tagCount + " tags";
		for (int i = 0; i < tagCount; i++) {
			// Entries are 12 bytes each after the 2-byte count, so seeking to every entry keeps
			// reads aligned whatever readAscii consumed.
			reader.seek(zero + offset + 2 + 12L * i);
			final int tag = TiffByteReader.readShortOrdered(reader, byteOrder) & 0xFFFF;
			final int type = TiffByteReader.readShortOrdered(reader, byteOrder);
			final int count = TiffByteReader.readInt(reader, byteOrder);
			// Type 2 is ASCII; at most 4 bytes fit in the entry's value field, so only those are
			// read inline.
			final String value = (type == 2 && count <= 4) ? TiffByteReader.readAscii(count, reader, byteOrder)
					: count + " values";
			description += System.lineSeparator() + "Interop - tag " + Integer.toHexString(tag) + ": " + value;
		}
	}
}
