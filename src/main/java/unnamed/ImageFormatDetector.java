package unnamed;

import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * This class is used to get the format of the image file being loaded into the application.
 *
 */
public class ImageFormatDetector {
	/**
	 * This is a method that is used to detect the filetype of the image file being
	 * loaded into the application, by trying to identify the header for each supported file
	 * type.
	 *
	 * @param file The uploaded image file
	 * @return The format name of the uploaded image file
	 */
	public static String detectFormat(File file) {
		// Every path that cannot recognise the file, including a null file, an unreadable file or
		// a read failure, returns this same string, which ImageInfo.loadImage compares against.
		String format = "unsupported image";

		if (file == null) {
			return format;
		}

		// Both the stream and the file are closed by try-with-resources, even though the adapter
		// is also closed in the finally block below.
		try (RandomAccessFile raf = new RandomAccessFile(file, "r");
				FileImageInputStream inputStream = new FileImageInputStream(raf)) {

			ImageDataInput dataInp = new ImageStreamAdapter(inputStream);

			try {
				dataInp.seek(0L); // point to the beginning of the file

				// buffer used to store the header fields for the uploaded file
				char[] headerCh = new char[32];
				byte[] headerBytes = new byte[32];
				// a blank string used to create a string from the headerCh[] char array
				String headerString = "";

				/**
				 * the for loop creates the string for headerString by iterating over the
				 * header char array, adding a single character for each position in the array
				 */
				for (int i = 0; i < 32; i++) {
					// Exactly 32 bytes are read, so a file shorter than that throws here and is
					// reported as unsupported by the outer catch.
					byte b = dataInp.readByte();
					// The signed byte is cast straight to char, so bytes above 0x7F become large
					// char values; only the ASCII prefix tests on headerString depend on this.
					headerCh[i] = (char) b;
					headerBytes[i] = b;
					headerString += headerCh[i];
				}

				// checks the header fields against known sequences to recognize the file format
				// checks for JPEG header fields
				if (headerBytes[0] == (byte) 0xFF && headerBytes[1] == (byte) 0xD8) {
					format = "JPEG image";
				}

				// checks for FITS header fields
				else if (headerString.startsWith("SIMPLE")) {
					format = "FITS image";
				}

				// checks for TIFF header fields
				else {
					// Rewind so the TIFF reader starts at the byte-order mark rather than after
					// the 32 bytes read above.
					dataInp.seek(0L); // point to the beginning of the file

		    		// read the header fields for a TIFF file
					short shortHeader = TiffByteReader.readShort(dataInp);
					// The first short selects the byte order used to read the second, which must
					// equal 42 for a TIFF-structured file.
					short byteOrder = TiffByteReader.readShortOrdered(dataInp, shortHeader);
					String extension = getFileExtension(file);

					if (byteOrder == 42) {
						// create a string to determine if the Canon CR2 image file is being loaded
						String cr2ToString = "";
						// Bytes 8 and 9 hold "CR" in a Canon CR2 header, which is why CR2 is told
						// apart from plain TIFF by content, not by extension.
						for (int i = 8; i < 10; i++) {
							cr2ToString += headerCh[i];
						}
						if (cr2ToString.equals("CR")) {
							format = "Canon CR2 image";
						} else if (extension.equals("tif") || extension.equals("tiff")) {
							format = "TIFF image";
						} else if (extension.equals("nef")) {
							format = "Nikon NEF image";
						}
					}
				}

			} finally {
				dataInp.close();
			}

		} catch (Exception e) {
			format = "unsupported image";
		}

		return format;
	}

	/**
	 * This method is used to get the extension for the uploaded image file
	 *
	 * @param file The uploaded image file
	 * @return The extension of the uploaded file
	 */
    private static String getFileExtension(File file) {
        String extension = null;
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');

        // The dot must fall within the last five characters and must not be last, so the extension
        // is 1 to 4 characters: "a.tiff" gives "tiff", but "a.jpeg2" gives "".
        if (i >= fileName.length() - 5 && i < fileName.length() - 1) {
            extension = fileName.substring(i + 1).toLowerCase();
        }
        fileName = null;

        return (extension == null) ? "" : extension;
    }

    /**
	  * This method is used to remove the extension from the uploaded image file
	  *
	  * @param string The name of the uploaded image file with the file extension
	  * @return The name of the uploaded image file without the file extension
	  */
	 public static String stripExtension(String string) {
        String fileName = null;
        int i = string.lastIndexOf('.');

        if (i == -1) {
            return string;
        }

        // The same 1 to 4 character rule applies here, so "img.fits" gives "img", while "v1.0."
        // and "a.backup" are returned unchanged.
        if (i >= string.length() - 5 && i < string.length() - 1) {
            fileName = string.substring(0, i);
        } else {
        	fileName = string;
        }
		string = null;

        return fileName;
    }
}
