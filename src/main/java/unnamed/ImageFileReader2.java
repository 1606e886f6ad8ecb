package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

/**
 * Reader of Nikon NEF raw files: IFD 0 with its Exif directory, and the sub-IFD that holds the raw
 * CFA image (its size and bit depth).
 */
public class ImageFileReader2 {

	private RandomAccessFile file;
	private ImageDataInput reader;
	private short byteOrder;
	private Ifd ifd0;
	private Ifd rawIfd;

	public void open(File nefFile) throws IOException {
		file = new RandomAccessFile(nefFile, "r");
		reader = new ImageStreamAdapter(new FileImageInputStream(file));
	}

	/** reads the byte order and IFD 0 */
	public void readHeader() throws IOException {
		reader.seek(0);
		byteOrder = TiffByteReader.readShort(reader);
		reader.seek(4);
		ifd0 = new Ifd(reader, byteOrder, 0, TiffByteReader.readInt(reader, byteOrder), 0, "IFD");
	}

	/** finds the raw image among the sub-IFDs; without one, IFD 0 stands for the image */
	public void processTags() {
		if (ifd0 == null) {
			return;
		}
		rawIfd = ifd0;
		if (ifd0.subIfds != null) {
			for (int i = 0; i < ifd0.subIfds.length; i++) {
				try {
					final Ifd sub = new Ifd(reader, byteOrder, 0, ifd0.subIfds[i], i, "SubIFD");
					if (sub.photometric == 32803 || sub.width * sub.height > rawIfd.width * rawIfd.height) {
						rawIfd = sub;
					}
				} catch (IOException e) {
					// an unreadable sub-IFD is left out
				}
			}
		}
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

	public double getIso() {
		return ifd0 == null ? 0 : ifd0.iso;
	}

	public double getExposureTime() {
		return (ifd0 == null || ifd0.exif == null) ? 0 : ifd0.exif.exposureTime;
	}

	public String getCameraMake() {
		return ifd0 == null ? null : ifd0.make;
	}

	public String getCameraModel() {
		return ifd0 == null ? null : ifd0.model;
	}

	public String getDateTaken() {
		return (ifd0 == null || ifd0.exif == null) ? null : ifd0.exif.dateTimeOriginal;
	}

	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
		if (file != null) {
			file.close();
		}
	}
}
