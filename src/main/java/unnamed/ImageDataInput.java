package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Random-access input of image files (TIFF, JPEG, CR2 headers and raw data). In Huffman mode the
 * bytes read come from JPEG entropy-coded data: a stuffed 0x00 after 0xFF is dropped, and bits can be
 * read most significant first.
 */
public interface ImageDataInput extends Closeable {

	/** @return the next byte as 0..255, or -1 at the end of the input */
	int read() throws IOException;

	/**
	 * readByte is signed (-128..127); readUnsignedByte gives 0..255.
	 */
	byte readByte() throws IOException;

	int readUnsignedByte() throws IOException;

	/** reads a 16-bit value in the byte order set by setByteOrder */
	short readShort() throws IOException;

	void readFully(byte[] b) throws IOException;

	int skipBytes(int n) throws IOException;

	void seek(long pos) throws IOException;

	long getStreamPosition() throws IOException;

	void setByteOrder(ByteOrder byteOrder);

	/** switches Huffman mode on or off; either way any buffered bits are dropped */
	void setHuffmanMode(boolean huffmanMode);

	/** @return the next n (1..24) bits without consuming them, zero-filled past the end of the data */
	int peekBits(int n) throws IOException;

	/**
	 * peekBits(n) followed by skipBits(n) reads n bits and moves past them.
	 */
	void skipBits(int n) throws IOException;
}
