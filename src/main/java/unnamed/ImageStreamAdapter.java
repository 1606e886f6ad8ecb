package unnamed;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

/**
 * ImageDataInput over an ImageInputStream. The stream stays its owner's to close: closing the
 * adapter only ends its use, so that callers may close the stream afterwards as well.
 */
public class ImageStreamAdapter implements ImageDataInput {

	private final ImageInputStream stream;
	private boolean huffmanMode;
	/** bits read ahead in Huffman mode, the oldest in the highest used bit */
	private long bitBuffer;
	private int bitCount;
	/** set when a marker ends the entropy-coded data; later bits read as zero */
	private boolean markerReached;

	public ImageStreamAdapter(ImageInputStream stream) {
		this.stream = stream;
	}

	@Override
	public int read() throws IOException {
		final int b = stream.read();
		// In Huffman mode 0xFF 0x00 is a stuffed byte: it reads as 0xFF and the 0x00 is dropped.
		if (huffmanMode && b == 0xFF) {
			final int next = stream.read();
			if (next != 0x00) {
				// a marker: the coded data ends here
				markerReached = true;
				if (next >= 0) {
					// Steps back over both marker bytes so that the next read outside Huffman mode
					// sees 0xFF again. At end of stream only 0xFF was read, and no seek is done.
					stream.seek(stream.getStreamPosition() - 2);
				}
				return -1;
			}
		}
		return b;
	}

	@Override
	public byte readByte() throws IOException {
		return stream.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return stream.readShort();
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		stream.readFully(b);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return stream.skipBytes(n);
	}

	@Override
	public void seek(long pos) throws IOException {
		stream.seek(pos);
	}

	@Override
	public long getStreamPosition() throws IOException {
		return stream.getStreamPosition();
	}

	@Override
	public void setByteOrder(ByteOrder byteOrder) {
		stream.setByteOrder(byteOrder);
	}

	@Override
	public void setHuffmanMode(boolean huffmanMode) {
		this.huffmanMode = huffmanMode;
		// Changing the mode drops any bits read ahead and forgets a marker.
		bitBuffer = 0;
		bitCount = 0;
		markerReached = false;
	}

	@Override
	public int peekBits(int n) throws IOException {
		// Example: with 101 buffered, peekBits(5) appends a byte 0xC0, giving 11 bits, and returns
		// the top five, 10111 = 23.
		while (bitCount < n) {
			// After a marker no more bytes are read. The missing bits count as zeros, so a decoder
			// can finish the bits it holds.
			int b = markerReached ? -1 : read();
			if (b < 0) {
				b = 0;
			}
			bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		return (int) ((bitBuffer >>> (bitCount - n)) & ((1L << n) - 1));
	}

	@Override
	public void skipBits(int n) throws IOException {
		peekBits(n);
		bitCount -= n;
		// Keeps only the bits not yet skipped.
		bitBuffer &= (1L << bitCount) - 1;
	}

	@Override
	public void close() throws IOException {
		// The stream is neither closed nor moved, so a later close by its owner still works.
		bitBuffer = 0;
		bitCount = 0;
	}
}
