package unnamed;

import java.io.IOException;

/**
 * Huffman table of a lossless JPEG (DHT segment), as used for the raw data of Canon CR2 files.
 * Codes are looked up from the next 16 bits of the input.
 */
public class HuffmanTable {

	/** for each 16-bit prefix: code length in the high bits, symbol in the low 8 bits; 0 if no code */
	private int[] lookup;

	/**
	 * Builds the table from 16 code counts (lengths 1 to 16) followed by the symbols.
	 *
	 * @return this table
	 */
	public HuffmanTable parse(byte[] data, int offset) {
		// One entry per 16-bit prefix, so a single lookup decodes any code of up to 16 bits.
		lookup = new int[1 << 16];
		int code = 0;
		int symbolIndex = offset + 16;
		for (int length = 1; length <= 16; length++) {
			final int count = data[offset + length - 1] & 0xFF;
			for (int i = 0; i < count; i++) {
				final int symbol = data[symbolIndex++] & 0xFF;
				final int shift = 16 - length;
				final int first = code << shift;
				// A 2-bit code 01 fills the prefixes 0x4000 up to 0x7FFF.
				final int last = first + (1 << shift);
				// The bound stops malformed counts that run past 16 bits from writing outside the
				// table.
				for (int prefix = first; prefix < last && prefix < lookup.length; prefix++) {
					lookup[prefix] = (length << 8) | symbol;
				}
				code++;
			}
			// Canonical codes: moving to the next length doubles the next free code.
			code <<= 1;
		}
		return this;
	}

	/**
	 * Decodes the next code: the number of bits of the following difference.
	 */
	public int decodeLength(ImageDataInput input) throws IOException {
		final int entry = lookup[input.peekBits(16)];
		// A real entry always has a length of at least 1 in its high bits, so 0 means no code
		// matches.
		if (entry == 0) {
			throw new IOException("Bad Huffman code");
		}
		input.skipBits(entry >> 8);
		return entry & 0xFF;
	}

	/**
	 * Reads a difference of the given bit length and extends its sign (ITU T.81, F.2.2.1).
	 */
	public int decodeDifference(ImageDataInput input, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		if (length == 16) {
			// Length 16 stands for -32768 alone, and no extra bits follow it.
			return -32768;
		}
		final int bits = input.peekBits(length);
		input.skipBits(length);
		// For length 3, bits 010 (2) are below 4 and give 2 - 8 + 1 = -5; bits 110 (6) stay 6.
		return (bits < (1 << (length - 1))) ? bits - (1 << length) + 1 : bits;
	}
}
