/*
 * Reads one Canon MakerNote directory from a TIFF/EXIF stream in the constructor and builds a text
 * listing of its entries. It also keeps three decoded results in public fields: the color space
 * code, the sensor info shorts and four color data values. Each 12-byte entry gives a tag, a type
 * and a count. The value is read in place, or from an offset added to the MakerNote offset when it
 * exceeds four bytes. All values are read through TiffByteReader in the caller's byte order. After
 * each entry the stream is moved to the next entry, so a case may read any amount of data.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

/********************************************************************\
 * CanonMakerNote : Parser for Canon MakerNote data                 *
 * ---------------------------------------------------------------- *
 * Output for MakerNote:                                            *
 *     Numeric results: ColorSpace, SensorInfo, ColorData           *
 *     List of tag names and values                                 *
\********************************************************************/

public class CanonMakerNote
{
	/**
	 * fields for Canon MakerNote and results
	 */

	private final int mask = 0x0000FFFF;
	/**
	 * Byte size of one value per TIFF type code, indexed by type; index 0 also serves as the
	 * fallback size 1 for out-of-range types. Example: type 3 gives 2 bytes, so a count of 2 makes
	 * 4 bytes and the value is still inline.
	 */
	private final int[] tagSizes =
		{ 1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 8 };

	/**
	 * Starts with the tag count and gains one line per entry; only the constructor fills it.
	 */
	public String description;
	/**
	 * Stays 0 unless tag 0xb4 is met in IFD 0.
	 */
	public int colorSpace;
	/**
	 * Set only by tag 0xe0 in IFD 0; otherwise it stays null.
	 */
	public int[] sensorInfo;
	/**
	 * Set only by tag 0x4001; it stays null without that tag and keeps four zeros if the tag is
	 * too short for the chosen start.
	 */
	public double[] colorData;

	/*
	 * CanonMakerNote - constructor
	 */
	
	public CanonMakerNote(ImageDataInput dataInput, short byteOrder, int offset,
		long markOfFirstTAG,  		     // mark pointing before first IFD
		int ifdOrdNumb)  					// order number of the IFD 
		throws IOException
	{
		int count, newTag, tag, size;
		short type;
		long fp;
		
		// jump to the start of the MakerNote entries
		dataInput.seek(markOfFirstTAG + offset);

		// The entry count comes first and the entries follow it. The directory starts at
		// markOfFirstTAG plus offset, while value offsets below are added to offset alone.
		int numberOfTags = TiffByteReader.readShortOrdered(dataInput, byteOrder);
		description = "Canon MakerNote contains " + numberOfTags + " tags"; 
		String aux = "";
		String value = "";

		/* 
		 * parse Canon MakerNote tags
		 */
		
		while(numberOfTags-- > 0)
		{
			// Masking turns the signed short into an unsigned tag, so 0x8001 stays 32769 instead
			// of becoming negative.
			tag = TiffByteReader.readShortOrdered(dataInput, byteOrder) & this.mask;
			type = TiffByteReader.readShortOrdered(dataInput, byteOrder); 
			count = TiffByteReader.readInt(dataInput, byteOrder);
			// Position after the 4-byte value field, which is the start of the next 12-byte entry;
			// the seek at the end of the loop returns here however much the case read.
			fp = (int) (dataInput.getStreamPosition() + 4);
			
			if (type >= 0 && type < 14) // size in bytes of one value of this type
				size = tagSizes[type] ;
			else
				size = tagSizes[0] ;	
			
			// Values over four bytes are stored elsewhere and the value field holds their offset;
			// otherwise the stream already sits on the inline value. Example: type 3 with count 3
			// is 6 bytes, so it jumps.
			if(count * size > 4)
			{
				dataInput.seek(TiffByteReader.readInt(dataInput, byteOrder) + offset);// begin of data
			}
			
			// The IFD number goes in the high 16 bits. Every case label is below 0x10000, so only
			// entries read with ifdOrdNumb 0 reach a named case. Others fall to default with the
			// IFD number in their hex name: tag 1 in IFD 2 becomes "tag 20001".
			newTag = tag | (ifdOrdNumb << 16);
			
			switch (newTag)
			{
				case 0x0001:
					aux = "CanonCameraSettings";
					value = "";
					// analyze camera settings tags
					for (int i=0; i<count; i++)
					{
						// Each value is read as a two-byte short, whatever type the entry
						// declares.
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}

				break;
				
				case 0x0002:
					aux = "CanonFocalLength";
					value = "";
					// analyze focal length settings tags
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}
				break;
				
				case 0x0004:
					aux = "CanonShotInfo";
					value = "";
					// analyze shot info settings tags
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}
				break;
				
				case 0x0005:
					aux = "CanonPanorama";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0006:
					aux = "CanonImageType";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0007:
					aux = "CanonFirmwareVersion";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0008:
					aux = "FileNumber";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;

				case 0x0009:
					aux = "OwnerName";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x000a:
					aux = "UnknownD30";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x000c:
					aux = "SerialNumber";
					// Reads a single value of the entry's type; count is not used.
					value = Integer.toString(TiffByteReader.readValueOfType(type, dataInput, byteOrder));
				break;
				
				case 0x000d:
					aux = "CanonCameraInfo";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x000f:
					aux = "CustomFunctions";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0010:
					aux = "CanonModelID";
					// Read as a four-byte int regardless of type and shown in hex.
					value = "0x" + Integer.toHexString(TiffByteReader.readInt(dataInput, byteOrder));
				break;
				
				case 0x0012:
					aux = "CanonAFInfo";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readValueOfType(type, dataInput, byteOrder);
					}
				break;
				
				case 0x0013:
					aux = "ThumbnailImageValidArea";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}
				break;
				
				case 0x0015:
					aux = "SerialNumberFormat";
					value = Integer.toHexString(TiffByteReader.readInt(dataInput, byteOrder));
				break;
				
				case 0x0026:
					aux = "CanonAFInfo2";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}
				break;
				
				case 0x0083:
					aux = "OriginalDecisionDataOffset";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0093:
					aux = "CanonFileInfo";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0095:
					aux = "LensModel";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
			    
				case 0x0096:
					aux = "SerialInfo: ";
					value = "InternalSerialNumber " + TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;			    			    
					
				case 0x0097:
					aux = "DustRemovalData";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x0098:
					aux = "CropInfo";
					value = "";
					// Always reads four shorts, whatever count holds.
					for (int i=0; i<4; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}
				break;
				
				case 0x0099:
					aux = "CustomFunctions2";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x009a:
					aux = "AspectInfo";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readValueOfType(type, dataInput, byteOrder);
					}					
				break;
				
				case 0x00a0:
					aux = "ProcessingInfo";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}					
				break;

				case 0x00aa:
					aux = "MeasuredColor";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}					
				break;
				
				case 0x00b4:
					aux = "ColorSpace";
					// Codes 1 and 2 get names; any other code is shown as its number.
					colorSpace = TiffByteReader.readShortOrdered(dataInput, byteOrder);
					
					if(colorSpace == 1)
						value = "sRGB";
					else if (colorSpace == 2) 
						value = "Adobe RGB";
					else
						value = Integer.toString(colorSpace);
				break;
				
				case 0x00d0:
					aux = "VRDOffset";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x00e0:
					aux = "SensorInfo";
					// readShorts caps its first allocation, so a huge count does not reserve
					// memory before any data is read.
					sensorInfo = readShorts(dataInput, byteOrder, count);
					value = "";
					for (int i=0; i<sensorInfo.length; i++)
					{
						value += " " + sensorInfo[i];
					}				
				break;

				case 0x4001:
					aux = "ColorData";
					int[] colorDataIn = readShorts(dataInput, byteOrder, count);
					colorData = new double[4];
					value = "";
					for (int i=0; i<colorDataIn.length; i++)
					{
						value += " " + colorDataIn[i];
					}				

					// copy four values from an offset that depends on the tag's length
					int start;
					// The start index into the shorts depends on the tag's length, and each
					// constant is halved. Example: count 582 starts at 25 and copies entries 25 to
					// 28; any count not listed starts at 63.
					if(count==582)
						start = 50/2;
					else if(count==653)
						start = 68/2;
					else if(count==5120)
						start = 142/2;
					else
						start = 126/2;
					// Skips the copy when the tag holds fewer than start plus four shorts, so
					// colorData keeps its zeros.
					if(start + 4 <= colorDataIn.length)
						{
						for (int i=0; i<4; i++)
							colorData[i] = colorDataIn[start+i];
						}
				break;

				case 0x4002:
					// Tags 0x4002 and 0x4005 are named only by number, and their data is not read.
					aux = "tag " + Integer.toHexString(newTag);
					value = "not shown";
				break;

				case 0x4003:
					aux = "ColorInfo";
					value = "";
					for (int i=0; i<count; i++)
					{
						value += " " + TiffByteReader.readShortOrdered(dataInput, byteOrder);
					}				
				break;
				
				case 0x4005:
					aux = "tag " + Integer.toHexString(newTag);
					value = "not shown";
				break;
				
				case 0x4010:
					aux = "CustomPictureStyleFileName";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;

				case 0x4015:
					aux = "VignettingCorr";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x4016:
					aux = "VignettingCorr2";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x4018:
					aux = "LightingOpt";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x4019:
					aux = "LensInfo";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				
				case 0x4020:
					aux = "AmbienceInfo";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
	
				case 0x4024:
					aux = "FilterInfo";
					value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
				break;
				default:
					aux = "tag " + Integer.toHexString(newTag);
					// Entries with more than 1024 values are left unread; the seek at the end of
					// the loop still moves past them.
					if(count > 1024) // large tags are not printed
						value = "not shown";
					else
						value = TiffByteReader.readValuesText(type, count, dataInput, byteOrder);
			}

			// Adds one line per entry, separated with the platform line separator.
			description = description + System.getProperty("line.separator") + "MakerNote - " + aux + ": " + value;
			// Returns to the position saved before any value jump, so the next entry header is
			// read in order.
			dataInput.seek(fp);
		}
	}

	/*
	 * reads count short values, growing the array only as data is actually read
	 */
	private static int[] readShorts(ImageDataInput dataInput, short byteOrder, int count)
		throws IOException
	{
		// The first allocation holds at most 1024 slots, and a negative count gives length 0 with
		// no reads. The array doubles, with a floor of 16, only as values are actually read: count
		// 3000 grows from 1024 to 2048 to 4096 and is then trimmed to 3000. A failed read throws
		// IOException, and no array is returned.
		int[] values = new int[Math.max(0, Math.min(count, 1024))];
		int n = 0;
		for (int i=0; i<count; i++)
		{
			if (n == values.length)
				values = Arrays.copyOf(values, Math.max(16, n * 2));
			values[n++] = TiffByteReader.readShortOrdered(dataInput, byteOrder);
		}
		// Trims unused slots; when n equals the length, as with count 0 or exactly 1024, the array
		// is returned as it is.
		return n == values.length ? values : Arrays.copyOf(values, n);
	}
}
