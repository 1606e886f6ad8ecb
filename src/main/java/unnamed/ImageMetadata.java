/*
 * Opens an image file, walks its TIFF-style directory chain through Ifd and decodes the image with
 * ImageIO. It keeps a few properties for the getters: dimensions, bit depth with a color space
 * name, compression name, an encoding flag, resolutions and make. readFile fills the fields in
 * order and returns early when no first directory is found or ImageIO cannot decode the file,
 * leaving the remaining fields unchanged; clear nulls the reference fields.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

public class ImageMetadata {
	
	/**
	 * Image metadata fields
	 */
	private String fileSizeMb;
	private int[] dimensions;
	private String summary;
	private String compression;
	private String encodingFlag;
	private double xResolution;
	private double yResolution;
	private String make;
	private BufferedImage image;

	/**
	 * Getters for image metadata fields
	 */
	public String getFileSize(){
		// Returns the whole-megabyte size string that readFile sets first.
		return summary;
	}

	public String getSummary(){
		// Returns the bit-depth and color-space text built by readFile.
		return fileSizeMb;
	}
	
	public int[] getDimensions(){
		return dimensions;
	}
	
	public double getXResolution(){
		return xResolution;
	}
	
	public double getYResolution(){
		return yResolution;
	}
	
	public String getMake(){
		return make;
	}
	
	public String getCompression(){
		return compression;
	}
	
	public String getEncodingFlag(){
		return encodingFlag;
	}
	
	public BufferedImage getImage(){
		return image;
	}
	
	/**
	 * Clears metadata fields
	 */
	public void clear(){
		fileSizeMb = null;
		dimensions = null;
		summary = null;
		compression = null;
		encodingFlag = null;
		make = null;
		image = null;
	}
	
	/**
	 * Reads and stores image metadata
	 */
	public void readFile(File file){
		
		// Integer division by 1048576 bytes: a 3.5 MB file gives "3", and any file under 1 MB
		// gives "0".
		summary = Long.toString(file.length() / 1048576);

		/*
		 * Reading Image File Directories to get metadata
		 */
		int ifdIndex = 0;
		// At most ten directories are followed.
		Ifd[] ifds = new Ifd[10];		
		try(RandomAccessFile r = new RandomAccessFile(file, "r");
				FileImageInputStream stream = new FileImageInputStream(r);
				ImageDataInput dataInput = new ImageStreamAdapter(stream);){
			
			dataInput.seek(0);
			
			/*
			 * Reading byte order and geting offset to first IFD
			 */
			short byteOrder = TiffByteReader.readShort(dataInput);

			int offset;
			// Bytes 4 to 7 hold the first directory offset. Each later pass reads the next offset
			// from wherever the stream stands once Ifd has been built, and a zero offset ends the
			// chain.
			dataInput.seek(4);
			while (ifdIndex < ifds.length && (offset = TiffByteReader.readInt(dataInput, byteOrder)) != 0) 
			{	
				// ifdIndex++ is evaluated before the constructor arguments, so ifdIndex-1 is this
				// directory's own slot: the first pass stores at 0 and passes 0.
				ifds[ifdIndex++]= new Ifd(dataInput, byteOrder, 0, offset, ifdIndex-1, "IFD");
			} 
		} catch (IOException e) {
			// A read error is only printed; any directories parsed before it are still used below.
			e.printStackTrace();
		}
		if (ifds[0] == null)
			return;
		
		dimensions = new int[2];
		dimensions[0] = ifds[0].width;
		dimensions[1] = ifds[0].height;
		int[] bitsPerSample = ifds[0].bitsPerSample;
		
		try {
			// ImageIO.read returns null when no reader handles the format, and that ends
			// processing below.
			image = ImageIO.read(file);
		} catch (IOException e1) {
		}
		if (image == null)
			return;
		
		ColorSpace colorSpace = image.getColorModel().getColorSpace();
		int type = colorSpace.getType();
		
		String colorSpaceName = new ColorSpaceNames().nameOf(type);
		
		// Uses the first bits-per-sample entry of IFD 0, giving for example "8b " followed by the
		// color space name.
		fileSizeMb = Integer.toString(bitsPerSample[0]) + "b " + colorSpaceName;

		// Only compression code 32803 sets the flag to "yes".
		if (ifds[0].compressionCode == 32803)
			encodingFlag = "yes";
		else
			encodingFlag = "no";
				
		if(ifds[0].exif != null){
			if(ifds[0].exif.xResolution != 0) // exif X Resolution IFD
				xResolution = ifds[0].exif.xResolution; // get XResolution from IFD 0
			else
				xResolution = 0.0f; 
		}
		else
			xResolution = 0.0f;
			
		if(ifds[0].exif != null){
			if(ifds[0].exif.yResolution != 0.0f) // exif Y Resolution IFD
				yResolution = ifds[0].exif.yResolution; // get YResolution from IFD 0
			else
				yResolution = 0.0f; 
		}
		else
			yResolution = 0.0f;
			
		if(ifds[0].exif != null){
			if(ifds[0].exif.make != null) // exif Make IFD
				make = ifds[0].exif.make;
			else
				make = "N/A"; 
		}
		else
			make = "N/A";
		
		
		if (ifds[0].compressionName != null) //Compression
			compression = ifds[0].compressionName.toUpperCase().trim();
		else
			compression = "notAvailable";
		
		/**
		 * Release resources
		 */
		if (ifds[0].exif != null)
			ifds[0].exif = null;
		
		// Drops references to the parsed directories once the needed values have been copied.
		for(int i=0; i< ifdIndex; i++)
			ifds[i] = null;
	}
}
