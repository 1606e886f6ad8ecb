/*
 * Decodes TIFF field values from an ImageDataInput, one byte per read() call, following the byte
 * order mark passed in. Multi-byte reads assemble bytes through decodeShort and decodeInt, which
 * treat 18761 as little-endian and any other value as big-endian. readValueOfType and
 * readValuesText build on these to return a field as one int or as text.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TiffByteReader {
	/**
	 * Reads a 16-bit little-endian value from TIFF input.
	 */
	public static short readShort(final ImageDataInput raf)
			throws IOException {
		final char[] cc = new char[2];
		cc[0] = (char) raf.read();
		cc[1] = (char) raf.read();
		// Always little-endian, whatever the file's mark: bytes 0x34, 0x12 give 0x1234.
		return (short) (cc[0] | (cc[1] << 8));
	}

	public static short readShortOrdered(final ImageDataInput raf,
			final short byteOrder) throws IOException {
		final char[] cc = new char[2];
		cc[0] = (char) raf.read();
		cc[1] = (char) raf.read();
		return decodeShort(cc, byteOrder);
	}

	public static short decodeShort(final char[] cc, final short byteOrder) {
		// 18761 is 0x4949, the "II" (little-endian) byte order mark
		if (byteOrder == 18761) {
			// Little-endian puts the first byte low: {0x34, 0x12} gives 0x1234, while the
			// big-endian branch gives 0x3412.
			return (short) (cc[0] | (cc[1] << 8));
		} else {
			return (short) (cc[0] << 8 | cc[1]);
		}
	}

	public static int readInt(final ImageDataInput raf, final short byteOrder)
			throws IOException {
		final char c[] = new char[4];
		c[0] = (char) raf.read();
		c[1] = (char) raf.read();
		c[2] = (char) raf.read();
		c[3] = (char) raf.read();
		return decodeInt(c, byteOrder);
	}

	public static int decodeInt(final char[] c, final short byteOrder) {
		if (byteOrder == 18761) {
			// Four-byte form of decodeShort. A top byte of 0x80 or more gives a negative int
			// because the result is signed.
			return (c[0] | (c[1] << 8) | (c[2] << 16) | (c[3] << 24));
		} else {
			return ((c[0] << 24) | (c[1] << 16) | (c[2] << 8) | (c[3]));
		}
	}

	public static int readValueOfType(final int fieldType,
			final ImageDataInput raf, final short byteOrder) throws IOException {
		int value;
		// Type 3 is masked to unsigned 16 bits, so bytes FF FF give 65535 rather than -1. Every
		// other type consumes four bytes as an int.
		if (fieldType == 3)
			value = readShortOrdered(raf, byteOrder) & 0xffff;
		else
			value = readInt(raf, byteOrder);
		return value;
	}

	public static int[] readIntPair(final ImageDataInput raf,
			final short byteOrder) throws IOException {
		final int[] a = new int[2];
		a[0] = readInt(raf, byteOrder);
		a[1] = readInt(raf, byteOrder);
		return a;
	}

	public static String readAscii(final int count, final ImageDataInput raf,
			final short byteOrder) throws IOException {
		// Reads up to count bytes, stopping early at end of input, decodes them as US-ASCII and
		// cuts at the first NUL, so "AB\0CD" returns "AB".
		if (count < 0)
			throw new IOException("Invalid ASCII field length: " + count);
		final ByteArrayOutputStream bb = new ByteArrayOutputStream();
		for (int i = 0; i < count; i++) {
			final int b = raf.read();
			if (b < 0)
				break;
			bb.write(b);
		}
		String s = new String(bb.toByteArray(), "US-ASCII");
		int pos = 0;
		while (pos < s.length()) {
			final char c = s.charAt(pos);
			if (c == 0)
				break;
			pos++;
		}
		s = s.substring(0, pos);
		return s;
	}

	public static String readValuesText(final int fieldType, final int count,
			final ImageDataInput raf, final short byteOrder) throws IOException {
		// Each value is appended after a space, so type 3 values 1 and 2 give " 1 2". Type 2
		// returns the ASCII text without that leading space.
		String s = "";
		if (fieldType == 0) {
			for (int i = 0; i < count; i++)
				s += " " + raf.readByte();
		} else if (fieldType == 1) {
			for (int i = 0; i < count; i++)
				s += " " + raf.readByte();
		} else if (fieldType == 2) {
			s = readAscii(count, raf, byteOrder);
		} else if (fieldType == 3) {
			for (int i = 0; i < count; i++)
				s += " " + readShortOrdered(raf, byteOrder);
		} else if (fieldType == 4) {
			for (int i = 0; i < count; i++)
				s += " " + readInt(raf, byteOrder);
		} else if (fieldType == 5) {
			// Types 5 and 10 read two ints per counted value, so a count of 3 consumes 24 bytes.
			for (int i = 0; i < count * 2; i++)
				s += " " + readInt(raf, byteOrder);
		} else if (fieldType == 6) {
			for (int i = 0; i < count; i++)
				s += " " + raf.readByte();
		} else if (fieldType == 7) {
			for (int i = 0; i < count; i++)
				s += " " + raf.readByte();
		} else if (fieldType == 8) {
			// Shorts are printed signed here, so FF FF appears as -1, unlike in readValueOfType.
			for (int i = 0; i < count; i++)
				s += " " + readShortOrdered(raf, byteOrder);
		} else if (fieldType == 9) {
			for (int i = 0; i < count; i++)
				s += " " + readInt(raf, byteOrder);
		} else if (fieldType == 10) {
			for (int i = 0; i < count * 2; i++)
				s += " " + readInt(raf, byteOrder);
		} else if (fieldType == 11) {
			for (int i = 0; i < count; i++)
				s += " " + readInt(raf, byteOrder);
		} else {
			// Unlisted types fall back to reading one byte per value.
			for (int i = 0; i < count; i++)
				s += " " + raf.readByte();
		}
		return s;
	}

}
