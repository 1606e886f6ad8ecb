/*
 * Parses one Exif directory from a TIFF-structured stream into readable text and a few typed
 * public fields. The constructor walks the directory's 12-byte entries (2-byte tag, 2-byte format,
 * 4-byte count, 4-byte value or offset) and decodes each known tag. Every entry also adds a line
 * to the description string. Offsets are relative to the base position zero, and values too big
 * for the 4-byte field are read at the offset it holds. After each entry the stream is moved to
 * the start of the next one, so tag decoding, including the nested maker-note and interoperability
 * parsers, may leave the stream anywhere.
 */
package unnamed;

import java.io.IOException;

/**
 * Holds the decoded results as public fields; all parsing happens in the constructor, so a built
 * instance has already consumed its directory.
 */
public class ExifReader {
	
	/**
	 * Size in bytes of one value, indexed directly by the format code read from each entry, e.g.
	 * format 5 gives 8 bytes and format 3 gives 2.
	 */
	private static final int[] bytesPerFormat = { 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8 };
	
	/**
	 * Built only when a maker note tag is present and makeName matches the first maker check;
	 * otherwise it stays null, like nikonMakerNote under the second check.
	 */
	public CanonMakerNote canonMakerNote;
	/**
	 * Starts with the entry count and gains one line per entry, in the order entries appear in the
	 * directory.
	 */
	public String description;
	public NikonMakerNoteDirectory nikonMakerNote;
	/**
	 * Holds the masked, unsigned value, so its range is 0 to 65535.
	 */
	public int colorSpace;
	/**
	 * Stays -1 unless the ISO tag is seen; that case assigns the short read as unsigned, so a
	 * found value is never negative.
	 */
	public int isoSpeedRatings=-1;
	/**
	 * Null unless the directory contains the interoperability pointer tag.
	 */
	public InteropDirectory interopDirectory;
	/**
	 * Seconds, e.g. a stored pair 1/250 becomes 0.004, and a pair 2/1 becomes 2.0 without a
	 * division.
	 */
	public float exposureTime;
	public String dateTimeOriginal;
	/**
	 * Numerator divided by denominator, or 0.0 when the stored denominator is zero.
	 */
	public double fNumber;
	public String lensModel;
	/** taken over from the IFD that holds this Exif directory */
	public String make;
	public double xResolution;
	public double yResolution;
	
	/**
	 * alignment is passed unchanged to every multi-byte read, zero is the stream position that
	 * every stored offset is added to, beginIFD is this directory's offset from zero, and makeName
	 * chooses which maker-note parser runs; any read or seek failure escapes as IOException.
	 */
	public ExifReader(ImageDataInput reader, short alignment, int zero, int beginIFD, String makeName) throws IOException {
		int endPos = 0;
		String tagName;
		String tagString;
		reader.seek(zero + beginIFD);
		// The entry count is read as a signed short, so a count at or above 32768 is negative and
		// the loop below runs zero times.
		int tagCount = TiffByteReader.readShortOrdered(reader, alignment);
		
		description = "Exif contains " + tagCount + " tags"; 
		while (tagCount-- > 0) {
			// Masked to unsigned because most Exif tag numbers, such as 0x9003, exceed the signed
			// short range and would otherwise never match a case.
			int tagNumber = ((int)TiffByteReader.readShortOrdered(reader, alignment))&0xFFFF;
			short dataFormat = TiffByteReader.readShortOrdered(reader, alignment);
			
			int dataValueCount = TiffByteReader.readInt(reader, alignment);
			// After tag, format and count the stream sits at the entry's 4-byte value field, so
			// four bytes later is the start of the next entry.
			endPos = (int) (reader.getStreamPosition() + 4);
			int bytes = 0;
			// Format codes beyond the table are treated as one byte per value.
			if (dataFormat < bytesPerFormat.length) {
				bytes = bytesPerFormat[dataFormat];
			}
			else {
				bytes = bytesPerFormat[0];
			}
			
			// values larger than 4 bytes are stored at an offset
			if (dataValueCount * bytes > 4) {
				// Worked case: format 2 with count 20 needs 20 bytes, so the field is an offset
				// and the stream jumps to zero plus it; format 3 with count 2 needs exactly 4 and
				// is read inline. beginIFD is reused here as scratch.
				beginIFD = TiffByteReader.readInt(reader, alignment);
				reader.seek(zero + beginIFD);
			}
			// Each case reads from wherever the stream now points, either inside the entry or at
			// the offset target, and must set both tagName and tagString.
			switch (tagNumber) {
				case 0x9003:
					tagName = "DateTimeOriginal";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					dateTimeOriginal = tagString;
					break;
				case 0x9204:
					tagName = "ExposureBiasValue";
					// Signed rational read as two 4-byte ints and shown unreduced as
					// numerator/denominator text; the following rational cases use the same
					// layout.
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0x9201:
					tagName = "ShutterSpeedValue";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0x9202:
					tagName = "ApertureValue";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0x9205:
					tagName = "MaxApertureValue";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0x8827:
					tagName = "ISOSpeedRatings";
					isoSpeedRatings = ((int) TiffByteReader.readShortOrdered(reader, alignment))&0xFFFF;
					tagString = Integer.toString(isoSpeedRatings);
					break;
				case 0xA000:
					tagName = "FlashpixVersion" ; 
					// Four bytes taken as characters with a dot inserted after the second, e.g.
					// bytes '0','2','3','0' give "02.30".
					char[] chArr = new char[4];
					int i = 0;
					tagString = "";
					while (i<4) {
						chArr[i] = (char)reader.readByte();
						if (i==1) {
							tagString = tagString + chArr[i] + ".";
						}
						else {
							tagString = tagString + chArr[i];
						}
						++i;
					}
					break;
				case 0xA001:
					tagName = "ColorSpace";
					colorSpace = ((int) TiffByteReader.readShortOrdered(reader, alignment))&0xFFFF;
					if (colorSpace==1){
						tagString = "sRGB";
					}
					else if (colorSpace==-1 || colorSpace==65535) {
						tagString = "Uncalibrated";
					}
					else {
						tagString = Integer.toString(colorSpace);
					}
					break;
				case 0xA002:
					tagName = "PixelXDimension";
					// The width is read as a 4-byte int only when format is 4; any other format is
					// read as an unsigned short.
					tagString = Integer.toString(dataFormat == 4 ? TiffByteReader.readInt(reader, alignment) : ((int) TiffByteReader.readShortOrdered(reader, alignment))&0xFFFF);
					break;
				case 0xA003:
					tagName = "PixelYDimension";
					tagString = Integer.toString(dataFormat == 4 ? TiffByteReader.readInt(reader, alignment) : ((int) TiffByteReader.readShortOrdered(reader, alignment))&0xFFFF);
					break;
				case 0x927C:
					tagName = "MakerNote";
					// Taken after the possible jump to the offset, so this is the absolute stream
					// position of the maker note data, which both maker parsers receive.
					long makerNoteOffset = reader.getStreamPosition();
					tagString = Long.toString(makerNoteOffset);
					// Matching is case-insensitive and by substring, so any make name containing
					// the word selects that parser.
					if (makeName.toUpperCase().trim().contains("CANON")) {
						canonMakerNote = new CanonMakerNote(reader, alignment, zero, makerNoteOffset , 0);
					}
					else if (makeName.toUpperCase().trim().contains("NIKON")) {
						nikonMakerNote = new NikonMakerNoteDirectory(reader, makerNoteOffset , 0);
					}
					break;
				case 0x9004:
					tagName = "DateTimeDigitized";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x829A:
					tagName = "ExposureTime";
					int[] num = new int[2];
					num = TiffByteReader.readIntPair(reader, alignment);
					if (num[1] == 1)
						exposureTime = num[0];
					else
						exposureTime = ((float) num[0])/((float) num[1]);
					tagString = "" + exposureTime;
					break;
				case 0x829D:
					tagName = "FNumber";
					int[] fNumberPair = TiffByteReader.readIntPair(reader, alignment);
					// E.g. a stored 28/10 gives fNumber 2.8, while tagString keeps the raw
					// "28/10".
					fNumber = fNumberPair[1] == 0 ? 0.0 : (double) fNumberPair[0] / fNumberPair[1];
					tagString = fNumberPair[0] + "/" + fNumberPair[1];
					break;
				case 0x8822:
					tagName = "ExposureProgram";
					tagString = Integer.toString(TiffByteReader.readShortOrdered(reader, alignment));
					break;
				case 0x8830:
					tagName = "tag " + Integer.toString(tagNumber);
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x8832:
					tagName = "tag " + Integer.toString(tagNumber);
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x9000:
					tagName = "ExifVersion"; 
					char[] chars = new char[4];
					int j = 0;
					tagString = "";
					while (j<4) {
						chars[j] = (char)reader.readByte();
						if (j==1) {
							tagString = tagString + chars[j] + ".";
						}
						else {
							tagString = tagString + chars[j];
						}
						++j;
					}
					break;
				case 0x9101:
					tagName = "ComponentsConfiguration";
					tagString = ""; 
					int k1 = 0;
					while (k1<4) {
						// Each byte's numeric value is appended with no separator, e.g. bytes
						// 1,2,3,0 give "1230".
						tagString = tagString + reader.readByte();
						++k1;
					}
					break;
				case 0x9207:
					tagName = "MeteringMode";
					tagString = Integer.toString(TiffByteReader.readShortOrdered(reader, alignment));
					break;
				case 0x9208:
					tagName = "LightSource";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					break;
				case 0x9209:
					tagName = "Flash";
					short flashTag = TiffByteReader.readShortOrdered(reader, alignment);
					// Known flash codes map to fixed phrases; any other value, including a
					// negative one from the signed read, is shown as its number.
					switch (flashTag) {
						case 0:
							tagString = "Flash did not fire";
							break;
						case 1:
							tagString = "Flash fired";
							break;
						case 5:
							tagString = "Strobe return light not detected";
							break;
						case 7:
							tagString = "Strobe return light detected";
							break;
						case 9:
							tagString = "Flash fired, compulsory flash mode";
							break;
						case 13:
							tagString = "Flash fired, compulsory flash mode, return light not detected";
							break;
						case 15:
							tagString = "Flash fired, compulsory flash mode, return light detected";
							break;
						case 16:
							tagString = "Flash did not fire, compulsory flash mode";
							break;
						case 24:
							tagString = "Flash did not fire, auto mode";
							break;
						case 25:
							tagString = "Flash fired, auto mode";
							break;
						case 29:
							tagString = "Flash fired, auto mode, return light not detected";
							break;
						case 31:
							tagString = "Flash fired, auto mode, return light detected";
							break;
						case 32:
							tagString = "No flash function";
							break;
						case 65:
							tagString = "Flash fired, red-eye reduction mode";
							break;
						case 69:
							tagString = "Flash fired, red-eye reduction mode, return light not detected";
							break;
						case 71:
							tagString = "Flash fired, red-eye reduction mode, return light detected";
							break;
						case 73:
							tagString = "Flash fired, compulsory flash mode, red-eye reduction mode";
							break;
						case 77:
							tagString = "Flash fired, compulsory flash mode, red-eye reduction mode, return light not detected";
							break;
						case 79:
							tagString = "Flash fired, compulsory flash mode, red-eye reduction mode, return light detected";
							break;
						case 89:
							tagString = "Flash fired, auto mode, red-eye reduction mode";
							break;
						case 93:
							tagString = "Flash fired, auto mode, return light not detected, red-eye reduction mode";
							break;
						case 95:
							tagString = "Flash fired, auto mode, return light detected, red-eye reduction mode";
							break;
						default:
							tagString = Integer.toString(flashTag);
							break;
					}
					break;
				case 0x920A:
					tagName = "FocalLength";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0xA300:
					tagName = "FileSource";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0xA301:
					tagName = "SceneType";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0xA302:
					tagName = "CFAPattern";
					int cfaIndex = 0;
					tagString = "";
					// Reads one byte per value until the count is reached or read() signals end of
					// stream with a negative result; 0, 1 and 2 become R, G and B, others print as
					// numbers, e.g. bytes 0,1,1,2 give "R G G B".
					while (cfaIndex < dataValueCount) {
						int cfaValue = reader.read();
						if (cfaValue < 0) {
							break;
						}
						byte pattern = (byte)cfaValue;
						String colorName;
						if (pattern == 0) {
							colorName = "R";
						}
						else if (pattern == 1) {
							colorName = "G";
						}
						else if (pattern == 2) {
							colorName = "B";
						}
						else {
							colorName = Integer.toString(pattern);
						}
						if (cfaIndex == 0) {
							tagString = tagString + colorName;
						}
						else {
							tagString = tagString + " " + colorName;
						}
						++cfaIndex;
					}
					break;
				case 0xA405:
					tagName = "FocalLengthIn35mmFilm";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					break;
				case 0xA210:
					tagName = "FocalPlaneResolutionUnit";
					// Read as a signed short; values other than 1, 2 and 3 are shown as numbers.
					short resTag = TiffByteReader.readShortOrdered(reader, alignment);
					if (resTag == 1) {
						tagString = "None";
					}
					else if (resTag == 2) {
						tagString = "Inch";
					}
					else if (resTag == 3) {
						tagString = "Centimeter";
					}
					else {
						tagString = Integer.toString(resTag);
					}
					break;
				case 0xA20E:
					tagName = "FocalPlaneXResolution";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0xA20F:
					tagName = "FocalPlaneYResolution";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + "/" + TiffByteReader.readInt(reader, alignment);
					break;
				case 0xA217:
					tagName = "SensingMethod";
					tagString = "" + TiffByteReader.readShortOrdered(reader, alignment);
					break;
				case 0xA401:
					tagName = "CustomRendered";
					short renderTag = TiffByteReader.readShortOrdered(reader, alignment);
					if (renderTag == 0) {
						tagString = "Normal process";
					}
					else if (renderTag == 1) {
						tagString = "Custom process";
					}
					else {
						tagString = Short.toString(renderTag);
					}
					break;
				case 0xA402:
					tagName = "ExposureMode";
					short resTag3 = TiffByteReader.readShortOrdered(reader, alignment);
					if (resTag3 == 0) {
						tagString = "Auto exposure";
					}
					else if (resTag3 == 1) {
						tagString = "Manual exposure";
					}
					else if (resTag3 == 2) {
						tagString = "Auto bracket";
					}
					else {
						tagString = Short.toString(resTag3);
					}
					break;
				case 0xA403:
					tagName = "WhiteBalance";
					short resTag4 = TiffByteReader.readShortOrdered(reader, alignment);
					if (resTag4 == 0) {
						tagString = "Auto white balance";
					}
					else if (resTag4 == 1) {
						tagString = "Manual white balance";
					}
					else {
						tagString = Integer.toString(resTag4);
					}
					break;
				case 0xA404:
					tagName = "DigitalZoomRatio";
					tagString = "" + TiffByteReader.readInt(reader, alignment) + '/' + (TiffByteReader.readInt(reader, alignment));
					break;
				case 0xA406:
					tagName = "SceneCaptureType";
					short resTag5 = TiffByteReader.readShortOrdered(reader, alignment);
					if (resTag5 == 0) {
						tagString = "Standard";
					}
					else if (resTag5 == 1) {
						tagString = "Landscape";
					}
					else if (resTag5 == 2) {
						tagString = "Portrait";
					}
					else if (resTag5 == 3) {
						tagString = "Night scene";
					}
					else {
						tagString = Integer.toString(resTag5);
					}
					break;
				case 0xA407:
					tagName = "GainControl";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					// The value is turned into text first and then compared as strings; numbers
					// with no phrase stay as their digits, as in the following four cases.
					if (tagString.equals("0")) {
						tagString = "None";
					}
					else if (tagString.equals("1")) {
						tagString = "Low gain up";
					}
					else if (tagString.equals("2")) {
						tagString = "High gain up";
					}
					else if (tagString.equals("3")) {
						tagString = "Low gain down";
					}
					else if (tagString.equals("4")) {
						tagString = "High gain down";
					}
					break;
				case 0xA408:
					tagName = "Contrast";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					if (tagString.equals("0")) {
						tagString = "Normal";
					}
					else if (tagString.equals("1")) {
						tagString = "Low";
					}
					else if (tagString.equals("2")) {
						tagString = "High";
					}
					break;
				case 0xA409:
					tagName = "Saturation";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					if (tagString.equals("0")) {
						tagString = "Normal";
					}
					else if (tagString.equals("1")) {
						tagString = "Low";
					}
					else if (tagString.equals("2")) {
						tagString = "High";
					}
					break;
				case 0xA40A:
					tagName = "Sharpness";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					if (tagString.equals("0")) {
						tagString = "Normal";
					}
					else if (tagString.equals("1")) {
						tagString = "Soft";
					}
					else if (tagString.equals("2")) {
						tagString = "Hard";
					}
					break;
				case 0xA40C:
					tagName = "SubjectDistanceRange";
					tagString = Integer.toString(TiffByteReader.readValueOfType(dataFormat, reader, alignment));
					if (tagString.equals("0")) {
						tagString = "Unknown";
					}
					else if (tagString.equals("1")) {
						tagString = "Macro";
					}
					else if (tagString.equals("2")) {
						tagString = "Close";
					}
					else if (tagString.equals("3")) {
						tagString = "Distant";
					}
					break;
				case 0xA005:
					tagName = "Interoperability IFD";
					// The pointer is always read from the inline field; the nested directory may
					// move the stream freely because the seek to endPos below restores the
					// position.
					long interopOffset = TiffByteReader.readInt(reader, alignment);
					tagString = "" + interopOffset;
					interopDirectory =  new InteropDirectory(reader, alignment, zero, interopOffset);
					break;
				case 0x9290:
					tagName = "SubsecTime";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x9291:
					tagName = "SubsecTimeOriginal";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x9292:
					tagName = "subsecTimeDigitized";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0x9286:
					tagName = "UserComment";
					tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					break;
				case 0xA434:
					tagName = "LensModel";
					lensModel = TiffByteReader.readAscii(dataValueCount, reader, alignment);
					tagString = lensModel;
					break;
				default:
					tagName = "tag " + Integer.toHexString(tagNumber);
					// Values with more than 1024 items are not read at all; only the placeholder
					// text is recorded.
					if (dataValueCount > 1024)
						tagString = "not shown";
					else {
						tagString = TiffByteReader.readValuesText(dataFormat, dataValueCount, reader, alignment);
					}			
			}
			// Adds one line per entry, "Exif - name: value", using the platform line separator.
			description += System.getProperty("line.separator") + "Exif" + " - "+ tagName+ ": "+ tagString;
			// Required because cases consume different numbers of bytes, may follow an offset, or
			// may run a nested parser; without it the next entry would be read from the wrong
			// place.
			reader.seek(endPos);
		}
		tagName = null;
		tagString = null;
	}
		
}
