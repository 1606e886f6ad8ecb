package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Tag;

/**
 * Reader of Nikon NEF raw files and the steps that turn their raw data into a frame: the IFDs and
 * Exif metadata, the raw CFA data (uncompressed, or Nikon lossless / lossy compressed) scaled to 16
 * bits, and the image around it. The raw data is kept as a three-band raster in which each pixel
 * holds its sample in the band of its CFA colour, the other two bands 0, ready for demosaicing.
 * Constructed with a file, it only reads that file's metadata as header text (any format that
 * metadata-extractor reads, e.g. JPEG).
 */
public class ImageFileReader {

	/** Huffman trees of Nikon compressed raw data: 12-bit lossy, lossy after split, lossless, then 14-bit */
	private static final int[][] NIKON_TREES = {
			{ 0, 1, 5, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 5, 4, 3, 6, 2, 7, 1, 0, 8, 9, 11, 10, 12 },
			{ 0, 1, 5, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 0x39, 0x5a, 0x38, 0x27, 0x16, 5, 4, 3, 2, 1, 0, 11, 12, 12 },
			{ 0, 1, 4, 2, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 4, 6, 3, 7, 2, 8, 1, 9, 0, 10, 11, 12 },
			{ 0, 1, 4, 3, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 0, 5, 6, 4, 7, 8, 3, 9, 2, 1, 0, 10, 11, 12, 13, 14 },
			{ 0, 1, 5, 1, 1, 1, 1, 1, 1, 1, 2, 0, 0, 0, 0, 0, 8, 0x5c, 0x4b, 0x3a, 0x29, 7, 6, 5, 4, 3, 2, 1, 0, 13, 14 },
			{ 0, 1, 4, 2, 2, 3, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 7, 6, 8, 5, 9, 4, 10, 3, 11, 12, 2, 0, 1, 13, 14 } };

	/** metadata of the file as text, one "directory - tag: value" line each */
	public String header;
	/** binning found in the metadata ("Binning" tag), 0 when the file records none */
	public int typeCode;
	public int formatCode;
	/** pixel size of the sensor in micrometres, x, y and extra; -1 when the file records none */
	public double sensorSize_um_per_pixel_x = -1, sensorSize_um_per_pixel_y = -1, sensorSize_um_extra = -1;
	/** colour filter array of the raw data, e.g. "RGGB" */
	String cfaPattern = "RGGB";
	/** samples per pixel of the raw raster */
	int pixelStride = 3;

	private RandomAccessFile file;
	private ImageDataInput reader;
	private short byteOrder;
	private Ifd ifd0;
	private Ifd rawIfd;
	private WritableRaster raster;
	private BufferedImage image;
	private double blackPoint = 1.0;
	private double whitePoint = 1.0;
	private double gamma = 1.0;
	private boolean autoStretch;
	private boolean flip;
	private boolean cropEnabled;

	public ImageFileReader() {
	}

	public ImageFileReader(File metadataFile) {
		final StringBuilder text = new StringBuilder();
		try {
			for (Directory directory : ImageMetadataReader.readMetadata(metadataFile).getDirectories()) {
				for (Tag tag : directory.getTags()) {
					text.append(directory.getName()).append(" - ").append(tag.getTagName()).append(": ")
							.append(tag.getDescription()).append(System.lineSeparator());
					// Only a Binning tag with an integer value sets typeCode; when there are
					// several, the last one wins.
					if (tag.getTagName().equalsIgnoreCase("Binning") && directory.getInteger(tag.getTagType()) != null) {
						typeCode = directory.getInteger(tag.getTagType());
					}
				}
			}
		} catch (ImageProcessingException | IOException e) {
			// A read failure is noted in the header text rather than thrown, and the lines read
			// before it stay.
			text.append("metadata not readable: ").append(e.getMessage());
		}
		header = text.toString();
		// formatCode mirrors the binning found.
		formatCode = typeCode;
	}

	public void open(File nefFile) throws IOException {
		file = new RandomAccessFile(nefFile, "r");
		// close() closes this adapter and the file together.
		reader = new ImageStreamAdapter(new FileImageInputStream(file));
	}

	/** reads IFD 0 (with Exif and MakerNote) and the sub-IFDs; @return their description */
	public String readData() throws IOException {
		readHeader();
		String text = ifd0.summary;
		if (ifd0.exif != null) {
			text += System.lineSeparator() + ifd0.exif.description;
		}
		if (rawIfd != ifd0) {
			text += System.lineSeparator() + rawIfd.summary;
		}
		header = text;
		return text;
	}

	/** reads the byte order, IFD 0 and the sub-IFDs, and picks the one holding the raw CFA image */
	public void readHeader() throws IOException {
		// The header is read only once; later calls reuse ifd0 and rawIfd.
		if (ifd0 != null) {
			return;
		}
		reader.seek(0);
		// TIFF files begin with the byte-order mark, "II" (18761) for little-endian or "MM" for
		// big-endian.
		byteOrder = TiffByteReader.readShort(reader);
		// Offset 4 follows the order mark and the magic number 42 and holds the offset of IFD 0.
		reader.seek(4);
		ifd0 = new Ifd(reader, byteOrder, 0, TiffByteReader.readInt(reader, byteOrder), 0, "IFD");
		rawIfd = ifd0;
		if (ifd0.subIfds != null) {
			for (int i = 0; i < ifd0.subIfds.length; i++) {
				final Ifd sub = new Ifd(reader, byteOrder, 0, ifd0.subIfds[i], i, "SubIFD");
				// Photometric 32803 marks CFA data, so such a sub-IFD always replaces the current
				// choice; otherwise only a larger image does.
				if (sub.photometric == 32803 || sub.width * sub.height > rawIfd.width * rawIfd.height) {
					rawIfd = sub;
				}
			}
		}
	}

	/** takes the CFA pattern from the raw image IFD */
	public void readHeaders() {
		detectPattern();
	}

	public void parseHeader() {
		detectPattern();
	}

	public void processTags() {
		detectPattern();
	}

	public void detectPattern() {
		// Only a 2x2 (four-letter) pattern is accepted; otherwise the default "RGGB" stays.
		if (rawIfd != null && rawIfd.cfaPattern != null && rawIfd.cfaPattern.length() == 4) {
			// the CFA workers compare the pattern with the pattern literals by identity
			cfaPattern = rawIfd.cfaPattern.intern();
		}
	}

	public double getExposure() {
		return (ifd0 == null || ifd0.exif == null) ? 0.0 : ifd0.exif.exposureTime;
	}

	public double readExposure() {
		return getExposure();
	}

	public double getExposureTime() {
		return getExposure();
	}

	public double getGain() {
		return ifd0 == null ? 0.0 : ifd0.iso;
	}

	public double readGain() {
		return getGain();
	}

	public double getIso() {
		return getGain();
	}

	/** NEF files record no sensor temperature */
	public double getTemperature() {
		return 0.0;
	}

	public double readTemperature() {
		return getTemperature();
	}

	public String getDate() {
		return (ifd0 == null || ifd0.exif == null) ? null : ifd0.exif.dateTimeOriginal;
	}

	public String readDate() {
		return getDate();
	}

	public String getDateTaken() {
		return getDate();
	}

	/** a camera frame is taken without a filter */
	public String getFilter() {
		return "none";
	}

	public String readFilter() {
		return getFilter();
	}

	public String getObserver() {
		return ifd0 == null ? null : ifd0.artist;
	}

	public String getObjectName() {
		return ifd0 == null || ifd0.model == null ? null : ifd0.model.trim();
	}

	public String readInstrument() {
		return getObjectName();
	}

	public String getCameraModel() {
		return getObjectName();
	}

	public String getCameraMake() {
		return ifd0 == null ? null : ifd0.make;
	}

	public String getBayerPattern() {
		return cfaPattern;
	}

	public String getSensorInfo() {
		return cfaPattern;
	}

	/** raw camera data is unbinned */
	public int readBinning() {
		return 1;
	}

	/** the black level already taken off the raw data: none for NEF */
	public double readOffset() {
		return 0.0;
	}

	public int getFrameCount() {
		return 1;
	}

	public int getBitsPerSample() {
		return rawIfd == null ? 0 : rawIfd.bitsPerSample[0];
	}

	public String getColorDescription() {
		return (rawIfd != null && rawIfd.photometric == 32803) ? "CFA" : "RGB";
	}

	public int[] getDimensions() {
		return rawIfd == null ? new int[] { 0, 0 } : new int[] { rawIfd.width, rawIfd.height };
	}

	/** adds the frame's keywords to the header text */
	public void prepareKeywords() {
		header = (header == null ? "" : header + System.lineSeparator()) + "EXPTIME: " + getExposure()
				+ System.lineSeparator() + "ISO: " + getGain() + System.lineSeparator() + "DATE-OBS: " + getDate()
				+ System.lineSeparator() + "INSTRUME: " + getObjectName() + System.lineSeparator() + "BAYERPAT: "
				+ cfaPattern;
	}

	public void normalizeHeader() {
		prepareKeywords();
	}

	/** the levels that stretchChannels uses: the red, green and blue multipliers */
	public void applyStretch(double blackPoint, double whitePoint, double gamma, boolean autoStretch) {
		this.blackPoint = blackPoint;
		this.whitePoint = whitePoint;
		this.gamma = gamma;
		this.autoStretch = autoStretch;
	}

	public void setStretch(double blackPoint, double whitePoint, double gamma, boolean autoStretch) {
		applyStretch(blackPoint, whitePoint, gamma, autoStretch);
	}

	/** whether the raw data is turned upside down when it is decoded */
	public void applyFlip(boolean flip) {
		this.flip = flip;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
	}

	/** decodes the raw data into the CFA raster and image; a "nonLinearImage" is also stretched */
	public void setLoadMode(String loadMode) throws IOException {
		readHeader();
		// The pattern must be set before decoding, because band() reads it.
		detectPattern();
		decodeRaw();
		// The image wraps the raster, so stretching it below also changes the raster.
		image = ImageFactory.rgbImageFromRaster(raster);
		if ("nonLinearImage".equals(loadMode)) {
			stretchChannels();
		}
	}

	public void applyLoadMode(String loadMode) throws IOException {
		setLoadMode(loadMode);
	}

	private void decodeRaw() throws IOException {
		final int width = rawIfd.width;
		final int height = rawIfd.height;
		final int bits = rawIfd.bitsPerSample[0];
		final int[] values = new int[width * height];
		// Compression 34713 is Nikon's compressed raw format and 1 is uncompressed.
		if (rawIfd.compressionCode == 34713) {
			decodeNikonCompressed(width, height, bits, values);
		} else if (rawIfd.compressionCode == 1) {
			reader.seek(rawIfd.dataOffset);
			// With Huffman mode off, 0xFF bytes are read as they are.
			reader.setHuffmanMode(false);
			// At least 2 bytes per pixel means 16-bit words; otherwise the samples are packed bit
			// by bit. A 4000x3000 12-bit frame packs into 18,000,000 bytes, below 24,000,000.
			final boolean words = rawIfd.dataLength >= 2L * width * height;
			for (int i = 0; i < values.length; i++) {
				if (words) {
					final int b0 = reader.read();
					final int b1 = reader.read();
					// "II" (18761) is little-endian, so the first byte is the low one.
					values[i] = byteOrder == 18761 ? (b0 | (b1 << 8)) : ((b0 << 8) | b1);
				} else {
					values[i] = reader.peekBits(bits);
					reader.skipBits(bits);
				}
			}
		} else {
			throw new IOException("NEF raw data with compression " + rawIfd.compressionCode + " is not supported");
		}
		// Samples are shifted up to fill 16 bits: 12-bit 4095 becomes 65520, and 14-bit data moves
		// up by 2.
		final int shift = Math.max(0, 16 - bits);
		raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height,
				pixelStride, pixelStride * width, new int[] { 0, 1, 2 }), null);
		for (int y = 0; y < height; y++) {
			// With flip on, source rows are taken from the bottom, which mirrors the image
			// vertically.
			final int row = flip ? height - 1 - y : y;
			for (int x = 0; x < width; x++) {
				raster.setSample(x, y, band(x, y), Math.min(65535, values[row * width + x] << shift));
			}
		}
	}

	/** band (0 red, 1 green, 2 blue) of the CFA cell at x, y */
	private int band(int x, int y) {
		// The index is 2*(y%2) + (x%2) into the 2x2 pattern: with "RGGB", (1, 0) is G (band 1) and
		// (1, 1) is B (band 2). A letter other than R, G or B gives -1.
		return "RGB".indexOf(cfaPattern.charAt(2 * (y % 2) + (x % 2)));
	}

	/** Nikon compressed raw data: Huffman-coded differences through a linearization curve */
	private void decodeNikonCompressed(int width, int height, int bits, int[] values) throws IOException {
		final long tableOffset = (ifd0.exif != null && ifd0.exif.nikonMakerNote != null)
				? ifd0.exif.nikonMakerNote.linearizationTableOffset : 0;
		// An offset of 0 means the maker note gives no table.
		if (tableOffset == 0) {
			throw new IOException("NEF file without linearization table");
		}
		reader.seek(tableOffset);
		// The order set here governs the readShort calls on the table.
		reader.setByteOrder(byteOrder == 18761 ? java.nio.ByteOrder.LITTLE_ENDIAN : java.nio.ByteOrder.BIG_ENDIAN);
		final int ver0 = reader.readUnsignedByte();
		final int ver1 = reader.readUnsignedByte();
		if (ver0 == 0x49 || ver1 == 0x58) {
			reader.skipBytes(2110);
		}
		// Tree 0 is lossy 12-bit and tree 2 lossless 12-bit, chosen when ver0 is 0x46; 14-bit data
		// adds 3, and tree + 1 serves the rows from split onwards.
		int tree = (ver0 == 0x46) ? 2 : 0;
		if (bits == 14) {
			tree += 3;
		}
		// Start predictors for the first two columns, one pair for even rows and one for odd rows.
		final int[][] vpred = new int[2][2];
		for (int i = 0; i < 4; i++) {
			vpred[i / 2][i % 2] = reader.readShort();
		}
		// << binds tighter than &, so this is (1 << bits) & 0x7fff: 4096 for 12 bits and 16384 for
		// 14.
		int max = 1 << bits & 0x7fff;
		// The curve starts as the identity, so values pass through unchanged when no table is
		// read.
		final int[] curve = new int[0x10000];
		for (int i = 0; i < curve.length; i++) {
			curve[i] = i;
		}
		final int csize = reader.readShort() & 0xFFFF;
		// Spacing of the stored points: csize 257 over max 4096 gives a step of 16.
		final int step = csize > 1 ? max / (csize - 1) : 0;
		int split = 0;
		if (ver0 == 0x44 && ver1 == 0x20 && step > 0) {
			for (int i = 0; i < csize; i++) {
				curve[i * step] = reader.readShort() & 0xFFFF;
			}
			for (int i = 0; i < max; i++) {
				// Linear interpolation between stored points: with step 16, i = 8 takes half of
				// curve[0] and half of curve[16].
				curve[i] = (curve[i - i % step] * (step - i % step) + curve[i - i % step + step] * (i % step)) / step;
			}
			reader.seek(tableOffset + 562);
			// A non-zero split row switches to the next tree when decoding reaches it.
			split = reader.readShort() & 0xFFFF;
		} else if (ver0 != 0x46 && csize <= 0x4001) {
			for (int i = 0; i < csize; i++) {
				curve[i] = reader.readShort() & 0xFFFF;
			}
			// A table read in full sets the value count to its own length.
			max = csize;
		}
		while (max > 2 && curve[max - 2] == curve[max - 1]) {
			max--;
		}
		HuffmanTable huffman = nikonTree(tree);
		reader.seek(rawIfd.dataOffset);
		// The Nikon data has no stuffed zeros, so 0xFF bytes must not be dropped.
		reader.setHuffmanMode(false);
		final int[] hpred = new int[2];
		for (int row = 0; row < height; row++) {
			if (split != 0 && row == split) {
				huffman = nikonTree(tree + 1);
			}
			for (int col = 0; col < width; col++) {
				final int symbol = huffman.decodeLength(reader);
				// The low 4 bits give the total bit length of the difference and the high 4 bits
				// give the left shift.
				final int len = symbol & 15;
				final int shl = symbol >> 4;
				final int n = len - shl;
				final int read = n > 0 ? reader.peekBits(n) : 0;
				if (n > 0) {
					reader.skipBits(n);
				}
				// With len 3, shl 0 and read 010 (2): ((2 << 1) + 1) >> 1 = 2, bit 2 is clear, so
				// diff = 2 - (8 - 1) = -5.
				int diff = ((read << 1) + 1) << shl >> 1;
				if (len > 0 && (diff & (1 << (len - 1))) == 0) {
					diff -= (1 << len) - (shl == 0 ? 1 : 0);
				}
				// The first two columns add to the vertical predictor of the row's parity, which
				// carries on to the next row of that parity; the other columns add to the pixel
				// two to the left.
				if (col < 2) {
					hpred[col] = vpred[row & 1][col] += diff;
				} else {
					hpred[col & 1] += diff;
				}
				// (short) wraps the predictor to 16 bits, and the result is clamped to 0..0x3fff
				// before the curve lookup.
				values[row * width + col] = curve[Math.max(0, Math.min(0x3fff, (short) hpred[col & 1]))];
			}
		}
	}

	private static HuffmanTable nikonTree(int tree) {
		// Every tree value fits in a byte, and parse reads it back with & 0xFF.
		final byte[] table = new byte[NIKON_TREES[tree].length];
		for (int i = 0; i < table.length; i++) {
			table[i] = (byte) NIKON_TREES[tree][i];
		}
		return new HuffmanTable().parse(table, 0);
	}

	/** the black level is not recorded in NEF files, so nothing is subtracted */
	public void applyBias() {
	}

	/**
	 * Margins that demosaicing leaves without neighbours, as FitsImageWorker takes them: left,
	 * right, top, bottom (halved for the Bayer drizzle type).
	 */
	public int[] getStats(String imageType, boolean demosaiced) {
		final int[] margins = new int[4];
		// Margins are halved with integer division, so a margin of 5 becomes 2.
		final boolean half = imageType.equals(TalbeVik.demosaicAlgorithms[0]);
		for (int i = 0; i < 4; i++) {
			margins[i] = half ? TalbeVik.demosaicMargins[i] / 2 : TalbeVik.demosaicMargins[i];
		}
		return margins;
	}

	public int[] buildCounts(String imageType, boolean demosaiced) {
		return getStats(imageType, demosaiced);
	}

	/** builds the image on the current raster */
	public void prepareBuffers() {
		image = ImageFactory.rgbImageFromRaster(raster);
	}

	public void prepareChannels() {
		prepareBuffers();
	}

	public BufferedImage getCalibrated() {
		return image;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		// The raster follows the new image, so later raster work changes that image's data.
		raster = image.getRaster();
	}

	/** puts a single-band (calibrated) mosaic back into the three-band CFA layout */
	public void applyPattern() {
		// A three-band raster is already in CFA layout and is left alone.
		if (raster.getNumBands() != 1) {
			return;
		}
		// The source's transfer type is kept, so float calibrated data stays float.
		final WritableRaster cfa = Raster.createWritableRaster(new PixelInterleavedSampleModel(
				raster.getTransferType(), raster.getWidth(), raster.getHeight(), pixelStride,
				pixelStride * raster.getWidth(), new int[] { 0, 1, 2 }), null);
		for (int y = 0; y < raster.getHeight(); y++) {
			for (int x = 0; x < raster.getWidth(); x++) {
				cfa.setSample(x, y, band(x, y), raster.getSampleDouble(x, y, 0));
			}
		}
		raster = cfa;
		image = ImageFactory.rgbImageFromRaster(raster);
	}

	public void applyFlat() {
		applyPattern();
	}

	public WritableRaster getSamples() {
		return raster;
	}

	public WritableRaster getRawData() {
		return raster;
	}

	public void setRaster(WritableRaster raster) {
		this.raster = raster;
	}

	public void finishLoading() {
		prepareBuffers();
	}

	public void convertColor() {
		prepareBuffers();
	}

	public void finalizeChannels() {
		prepareBuffers();
	}

	/**
	 * Scales the red, green and blue channels by the loader's three level values, which its
	 * callers give as channel multipliers (1.0 each to keep the data), as the CR2 decoder applies
	 * them in its white balance.
	 */
	public void stretchChannels() {
		final WritableRaster data = image.getRaster();
		// Red is scaled by blackPoint, green by whitePoint and blue by gamma.
		final double[] scale = { blackPoint, whitePoint, gamma };
		final double[] row = new double[data.getWidth()];
		// Any band past the third uses blue's factor.
		for (int b = 0; b < data.getNumBands(); b++) {
			for (int y = 0; y < data.getHeight(); y++) {
				data.getSamples(0, y, row.length, 1, b, row);
				for (int x = 0; x < row.length; x++) {
					// The result is capped at 65535, the top of 16-bit data.
					row[x] = Math.min(65535.0, row[x] * scale[Math.min(b, 2)]);
				}
				data.setSamples(0, y, row.length, 1, b, row);
			}
		}
	}

	/** with cropping enabled, trims the image to even width and height, so every CFA cell is whole */
	public void applyCrop() {
		if (!cropEnabled) {
			return;
		}
		// & ~1 clears the lowest bit: 4017 becomes 4016.
		final int width = image.getWidth() & ~1;
		final int height = image.getHeight() & ~1;
		if (width != image.getWidth() || height != image.getHeight()) {
			// getSubimage shares data with the larger image.
			setImage(image.getSubimage(0, 0, width, height));
		}
	}

	/** ends the read: closes the file */
	public void saveResults() throws IOException {
		close();
	}

	public void release() throws IOException {
		close();
	}

	public void close() throws IOException {
		// Fields are nulled after closing, so a second close does nothing.
		if (reader != null) {
			reader.close();
			reader = null;
		}
		if (file != null) {
			file.close();
			file = null;
		}
	}

	/** fills the holes of a CFA frame, with this reader's pattern */
	public class CFAHoleFixer extends CfaHoleFixerStarter {
		public CFAHoleFixer(BufferedImage sourceImage) {
			// Passing the enclosing reader gives the hole fixer this reader's CFA pattern.
			super(ImageFileReader.this, sourceImage);
		}
	}
}
