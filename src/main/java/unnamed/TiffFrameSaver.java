/*
 * Writes one frame, the BufferedImage at index 1 of a shared array, to a TIFF file on a
 * SwingWorker background thread. doInBackground calls saveTiff. saveTiff picks an output depth
 * from the raster's data type, either the requested depth or one chosen in a TiffBitDepthAsker
 * dialog, and converts through an ImageConversionWorker on WorkerPools.executor when the depth
 * differs. It then applies the ICC profile and builds TIFF metadata: camera model, an EXIF
 * sub-directory, software, UTC write time and optional channel-background tags. Progress climbs
 * from 1 to 100, and cancellation is checked between stages, giving a null result. done() logs the
 * outcome and clears fields.
 */
package unnamed;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.EXIFParentTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.EXIFTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;
import com.github.jaiimageio.plugins.tiff.TIFFTag;
import com.github.jaiimageio.plugins.tiff.TIFFTagSet;
import com.github.jaiimageio.impl.plugins.tiff.TIFFIFD;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import talbeVik.ConsolePanel;

//class representing SwingWorker for writing tiff image files
public class TiffFrameSaver extends SwingWorker {

	private String outputPath;
	private Object[] images;  //frame data, index 1 holds the image
	private double exposureTime; //exposure time in seconds
	private double isoSpeed;
	private String dateTimeOriginal; //date and time when the image was taken/created.
	private String cameraModel;
	/**
	 * Depth label actually used for writing, filled in by saveTiff; it stays null when channel
	 * backgrounds are given or the data type is not byte, short, int or float.
	 */
	private String bitDepth;
	private String iccProfile;
	/**
	 * A null value here makes saveTiff ask the user through a dialog instead.
	 */
	private String requestedBitDepth;
	/**
	 * When non-null, depth conversion is skipped entirely and up to three values are stored as
	 * private double tags.
	 */
	private double channelBackgrounds[];

	/**
	 * Meaningful only after saveTiff has run, since the field is assigned there and nowhere else.
	 */
	public String getBitDepth() {
		return this.bitDepth;
	}

	/**
	 * The refImage array is kept by reference, not copied, and index 1 must hold a BufferedImage;
	 * the bitDepth argument becomes requestedBitDepth, while this.bitDepth is decided later.
	 */
	public TiffFrameSaver(String outputPath,
				   String iccProfile,
				   String bitDepth,
				   Object[] refImage,
				   String tiffCompression,
				   String creator,
				   String software,
				   String dateTimeOriginal,
				   double isoSpeed,
				   String cameraModel,
				   double exposureTime,
				   double transferCurve[],
				   double CompressionLimits[],
				   double Whites[],
				   double Luminance[],
				   double BlackPointAen[],
				   double processParamsOIIIHanale[][],
				   boolean processParamsOIIIHanalePresent,
				   boolean isFalseColorImage,
				   	double[] channelBackgrounds) {
		this.outputPath = outputPath;
		this.iccProfile = iccProfile;
		this.requestedBitDepth = bitDepth;
		this.images = refImage;
		// With nothing to save at index 1, the worker is cancelled right away, so no file is
		// produced.
		if(this.images[1] == null) this.cancel(true);
		this.dateTimeOriginal = dateTimeOriginal;
		this.isoSpeed = isoSpeed;
		this.cameraModel = cameraModel;
		this.exposureTime = exposureTime;
		this.channelBackgrounds = channelBackgrounds;
	}

	/**
	 * Returns the written file, or null when cancelled, when the user declines the depth dialog,
	 * when a conversion yields no result or after an IOException, which also cancels.
	 */
	protected File saveTiff() {
		if(this.isCancelled()) return null;
		setProgress(Math.min(1, 100));
		ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : starting...");

		//local objects

		//File type
		final String formatName = "TIFF";

		//input/output streams
		ImageOutputStream stream = null;

		//imageio writable objects
		ImageWriter writer = null;
		IIOMetadata metadata;
		TIFFImageWriteParam param;

		//the file
		File file = new File(this.outputPath);

		/* image manipulation objects */
		int imageDataType;
		BufferedImage convertedImage;
		BufferedImage iccProfileImage = null;
		ImageTypeSpecifier imageTypeSpecifier;

		//image data type check
		imageDataType = ((BufferedImage)this.images[1]).getRaster().getDataBuffer().getDataType();

		convertedImage = null;
		//if channel backgrounds are given don't convert at all
		if(this.channelBackgrounds == null) {
			if(imageDataType == DataBuffer.TYPE_BYTE) { //would be unsigned byte
				convertedImage = (BufferedImage)this.images[1];
				this.bitDepth = "8 bits integers";
			}  else if(imageDataType == DataBuffer.TYPE_SHORT | imageDataType == DataBuffer.TYPE_USHORT) {
				//ask bit depth or use requested
				TiffBitDepthAsker bitDepthAsker = null;
				// Set only when the dialog was shown and not confirmed; it routes to releasing the
				// dialog and cancelling.
				boolean outtaHereFlag = false;
				if(this.requestedBitDepth == null) {
					// The dialog is built with 16 for short data and 32 in the int/float branch
					// below.
					bitDepthAsker = new TiffBitDepthAsker(16);
					if(!bitDepthAsker.isConfirmed()) outtaHereFlag = true;
				}
				if (!outtaHereFlag) {
					// Depth labels are compared as exact strings: "8 bits integers", "16 bits
					// integers" and "32 bits floats".
					if(this.requestedBitDepth == null) this.bitDepth = bitDepthAsker.getSelectedDepth();
					else this.bitDepth = this.requestedBitDepth;

					//bit depth known, if 8bit is needed convert
					if (this.bitDepth.equals("8 bits integers")) {
						ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : converting to 8bits INTEGERS...");
						// The second constructor argument differs per target: 0 for the 8-bit
						// paths, 1 for 16-bit and 4 for float.
						ImageConversionWorker conversionWorker = new ImageConversionWorker(this.images, 0, 0.0, true);
						WorkerPools.executor.submit(conversionWorker);

						//monitor conversion conversionWorker
						while (!conversionWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch(InterruptedException e) {
							}
							if (this.isCancelled()) {
								conversionWorker.cancel(true);
								conversionWorker = null;
								return null;
							} else {
								setProgress(Math.min((int) (5 + 0.30 * conversionWorker.getProgress()), 100));
							}
						}

						//get result
						Object[] conversionWorkerResult = null;
						try {
							// Any exception leaves the result null, and the method then returns
							// null. An ExecutionException is also shown to the user. Index 1 of
							// the result holds the converted image, like the input array.
							conversionWorkerResult = (Object[])conversionWorker.get();
						} catch(InterruptedException e) {
						} catch(ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
						} catch(CancellationException e) {
						}
						conversionWorker = null;
						if(conversionWorkerResult == null) return null;
						convertedImage = (BufferedImage)conversionWorkerResult[1];
						conversionWorkerResult = null;
					} else if(this.bitDepth.equals("16 bits integers")) {
						convertedImage = (BufferedImage)this.images[1];
					}
				} else {
					// The user declined the dialog: it is released and this worker is cancelled,
					// so the check after the branches returns null.
					bitDepthAsker.release();
					bitDepthAsker = null;
					this.cancel(true);
				}
			} else if (imageDataType == DataBuffer.TYPE_INT | imageDataType == DataBuffer.TYPE_FLOAT) {
				//ask bit depth or use requested
				TiffBitDepthAsker bitDepthAsker = null;
				boolean outtaHereFlag = false;
				if(this.requestedBitDepth == null) {
					bitDepthAsker = new TiffBitDepthAsker(32);
					if(!bitDepthAsker.isConfirmed()) outtaHereFlag = true;
				}
				if(!outtaHereFlag) {
					if(this.requestedBitDepth == null) this.bitDepth = bitDepthAsker.getSelectedDepth();
					else this.bitDepth = this.requestedBitDepth;
					//bit depth known, if 8bit/16bit USHORT is needed convert
					if (this.bitDepth.equals("8 bits integers")) {
						ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : converting to 8bits INTEGERS...");
						ImageConversionWorker conversionWorker = new ImageConversionWorker(this.images, 0, 0.0, true);
						WorkerPools.executor.submit(conversionWorker);

						//monitor conversion conversionWorker
						while (!conversionWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch(InterruptedException e) {
							}
							if (this.isCancelled()) {
								conversionWorker.cancel(true);
								conversionWorker = null;
								return null;
							} else {
								setProgress(Math.min((int) (5 + 0.30 * conversionWorker.getProgress()), 100));
							}
						}

						//get result
						Object[] conversionWorkerResult = null;
						try {
							conversionWorkerResult = (Object[])conversionWorker.get();
						} catch(InterruptedException e) {
						} catch(ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
						} catch(CancellationException e) {
						}
						conversionWorker = null;
						if(conversionWorkerResult == null) return null;
						convertedImage = (BufferedImage)conversionWorkerResult[1];
						conversionWorkerResult = null;

					} else if(this.bitDepth.equals("16 bits integers")) {
						ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : converting to 16bits INTEGERS...");
						ImageConversionWorker conversionWorker = new ImageConversionWorker(this.images, 1, 0.0, true);
						WorkerPools.executor.submit(conversionWorker);

						//monitor conversion conversionWorker
						while (!conversionWorker.isDone()) {
							try {
								Thread.sleep(100);
							} catch(InterruptedException e) {
							}
							if (this.isCancelled()) {
								conversionWorker.cancel(true);
								conversionWorker = null;
								return null;
							} else {
								setProgress(Math.min((int) (5 + 0.30 * conversionWorker.getProgress()), 100));
							}
						}

						//get result
						Object[] conversionWorkerResult = null;
						try {
							conversionWorkerResult = (Object[])conversionWorker.get();
						} catch(InterruptedException e) {
						} catch(ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
						} catch(CancellationException e) {
						}
						conversionWorker = null;
						if(conversionWorkerResult == null) return null;
						convertedImage = (BufferedImage)conversionWorkerResult[1];
						conversionWorkerResult = null;

					} else if(this.bitDepth.equals("32 bits floats")) {
						// Float data is already 32-bit float and is written unchanged; only int
						// data goes through conversion.
						if (imageDataType == DataBuffer.TYPE_FLOAT) {
							convertedImage = (BufferedImage)this.images[1];
						} else if (imageDataType == DataBuffer.TYPE_INT) {
							ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : converting to 32bits floats...");
							// Unlike the integer targets, this call passes 1.0 and false for the
							// last two arguments.
							ImageConversionWorker conversionWorker = new ImageConversionWorker(this.images, 4, 1.0, false);
							WorkerPools.executor.submit(conversionWorker);

							//monitor conversion conversionWorker
							while (!conversionWorker.isDone()) {
								try {
									Thread.sleep(100);
								} catch(InterruptedException e) {
								}
								if (this.isCancelled()) {
									conversionWorker.cancel(true);
									conversionWorker = null;
									return null;
								} else {
									setProgress(Math.min((int) (5 + 0.30 * conversionWorker.getProgress()), 100));
								}
							}

							//get result
							Object[] conversionWorkerResult = null;
							try {
								conversionWorkerResult = (Object[])conversionWorker.get();
							} catch(InterruptedException e) {
							} catch(ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
							} catch(CancellationException e) {
							}
							conversionWorker = null;
							if(conversionWorkerResult == null) return null;
							convertedImage = (BufferedImage)conversionWorkerResult[1];
							conversionWorkerResult = null;
						}
					}

				} else {
					bitDepthAsker.release();
					bitDepthAsker = null;
					this.cancel(true);
				}
			}else {
				// Any other data type is written without conversion.
				convertedImage = (BufferedImage)this.images[1];
			}
		} else {
			convertedImage = (BufferedImage)this.images[1];
		}

		if(this.isCancelled()) return null;

		///////////////////////////////////////ICC Profile set//////////////////////
		this.images = null;
		// Converts the chosen image into the colour space of the named ICC profile; every later
		// step uses only this result.
		iccProfileImage = ColorSpaceConverter.convertColorSpace(convertedImage, this.iccProfile);
		convertedImage = null;
		ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : ICC profile applied");

		//progress info
		if(this.isCancelled()) return null;
		// Progress then steps through fixed values: 10 after the ICC profile, 15 after opening the
		// stream, 25 after the writer setup, 30 to 35 during metadata, 40 before writing and 95
		// after it.
		setProgress(Math.min(10, 100));

		ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : creating writer...");
		try {
			// The same specifier sets the writer's destination type and the default metadata, so
			// both describe the same colour model.
			imageTypeSpecifier = new ImageTypeSpecifier(iccProfileImage);

			//initialize streams
			stream = ImageIO.createImageOutputStream(file);

			//progress info
			if(this.isCancelled()) return null;
			setProgress(Math.min(15, 100));

			//get writer
			Iterator writers = ImageIO.getImageWritersByFormatName(formatName);
			writer = null;
			// Keeps the first TIFFImageWriter found among the registered TIFF writers; the cast of
			// its default param to TIFFImageWriteParam depends on that class.
			while (writers.hasNext()) {
				writer = (ImageWriter)writers.next();
				if (writer instanceof TIFFImageWriter) break;

			}

			//writing parameters
			param = (TIFFImageWriteParam)writer.getDefaultWriteParam();

			//set image type (colorspace and color model)
			param.setDestinationType(imageTypeSpecifier);

			//progress info
			if(this.isCancelled()) return null;
			setProgress(Math.min(25, 100));

			//metadata
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : creating metadata...");
			// Default metadata is turned into an editable TIFFDirectory below and converted back
			// with getAsMetadata before writing, so every tag change must happen in between.
			metadata = writer.getDefaultImageMetadata(imageTypeSpecifier,param);

			/////////////////////////metadata exif//////////////////////////

			//create root ifd from metadata
			TIFFDirectory RootIFD = TIFFDirectory.createFromMetadata(metadata);
			//get baseline tags
			BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
			if(this.isCancelled()) return null;
			setProgress(Math.min(30, 100));

			//if camera model given add it to RootIFD
			if(this.cameraModel != null) {
				// Stored as a single ASCII string field on the root directory.
				RootIFD.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_MODEL), TIFFTag.TIFF_ASCII, 1, new String[] {this.cameraModel}));
			}

			//EXIF parent (sub-)IFD
			TIFFTagSet exifParentTags = EXIFParentTIFFTagSet.getInstance();
			// Registering the parent tag set lets the root directory accept the EXIF IFD pointer
			// tag added below.
			RootIFD.addTagSet(exifParentTags);

			//EXIF camera
			if(this.exposureTime != 0.0 && this.isoSpeed != 0.0 && this.dateTimeOriginal != null) {
				// Reached only when exposure time and ISO are both non-zero and a capture date is
				// given; otherwise no EXIF sub-directory is written.
				ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : creating EXIF...");
				long exposureTimeRational[] = RationalConverter.toRationalArray(this.exposureTime);
				// The cast drops any fraction of the ISO value, so 400.0 stays 400 and 399.9
				// becomes 399.
				TIFFDirectory exifIFD = createExifDirectory((short)this.isoSpeed, exposureTimeRational, this.dateTimeOriginal);
				// The pointer field carries the whole sub-directory as its data; the writer places
				// that directory and records its offset.
				RootIFD.addTIFFField(new TIFFField(exifParentTags.getTag(EXIFParentTIFFTagSet.TAG_EXIF_IFD_POINTER), TIFFTag.TIFF_LONG, 1, exifIFD));
			}
			if(this.isCancelled()) return null;
			setProgress(Math.min(35, 100));

			//write software name
			RootIFD.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_SOFTWARE), TIFFTag.TIFF_ASCII, 1, new String[] {"Astro Pixel Processor by Northwind Labs - version 1.071-beta"}));

			//////////////////////////end of metadata exif///////////////////////

			//write time
			TimeZone timeZone = TimeZone.getTimeZone("UTC");
			// Both formatters use UTC, so the stored DateTime is UTC wall time. The 10-character
			// date and the 8-character time join with a space into a 19-character value.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

			dateFormat.setTimeZone(timeZone);
			timeFormat.setTimeZone(timeZone);

			Date date = new Date();
			String localDate = dateFormat.format(date).substring(0, 10);
			String localTime = timeFormat.format(date);
			String localDateTime = localDate + " " + localTime;
			RootIFD.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_DATE_TIME), TIFFTag.TIFF_ASCII, 1, new String[] {localDateTime}));

			/////////////////////////////////////////metadata tags///////////////////////

			//channel backgrounds
			if(this.channelBackgrounds != null) {
				// Index 0, 1 and 2 map to tags 10001, 10002 and 10003, named CBG-1 to CBG-3. With
				// four values, the fourth gets tagNumber -1 and is skipped.
				for(int i = 0; i < this.channelBackgrounds.length; ++i) {
					String tagName = "CBG-" + (i + 1);
					int tagNumber = -1;
					if(i == 0) tagNumber = 10001;
					else if(i == 1) tagNumber = 10002;
					else if(i == 2) tagNumber = 10003;
					if (tagNumber != -1) {
						// An ad-hoc tag not registered in any tag set, holding one double value.
						TIFFTag fieldTag = new TIFFTag(tagName, tagNumber, TIFFTag.TIFF_DOUBLE);
						RootIFD.addTIFFField(new TIFFField(fieldTag, TIFFTag.TIFF_DOUBLE, 1, new double[]{this.channelBackgrounds[i]}));
					}
				}
			}

			//update metadata from RootIFD
			metadata = RootIFD.getAsMetadata();

			//write image
			if(this.isCancelled()) return null;
			setProgress(Math.min(40, 100));
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : writing...");
			writer.setOutput(stream);
			// Written with no thumbnails and with the metadata rebuilt from RootIFD.
			writer.write(new IIOImage(iccProfileImage, null, metadata));

			//dispose stuff
			stream.close();
			// Nulling after closing keeps the finally block from closing the stream or disposing
			// the writer a second time.
			stream = null;
			writer.dispose();
			writer = null;
			metadata = null;
			imageTypeSpecifier = null;
			iccProfileImage = null;

			//progress info
			setProgress(Math.min(95, 100));

		} catch(IOException e) {
			// Cancelling after an I/O failure makes the final cancellation check return null
			// instead of the file.
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : encountered an IO Exception " + e);
			this.cancel(true);
		} finally {
			// Releases the writer and stream when the try block left early through a cancellation
			// return or an exception; close failures are ignored.
			if(writer != null) writer.dispose();
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
				}
			}
		}

		if(this.isCancelled()) return null;
		setProgress(Math.min(100, 100));

		return file;
	}

    @Override
    public void done() {
		try {
			// get() rethrows the outcome of doInBackground, so each catch branch logs one way the
			// save ended: interrupted, failed with a dialog, or cancelled.
			this.get(); //catch exceptions
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : finished successfully");
		} catch(InterruptedException e) {
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " : was interrupted");
		} catch(ExecutionException e) {
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " :  encountered an Execution Exception ");
			WorkerErrorDialog.showWorkerError(e, new String("TiffImageSaver"));
		} catch(CancellationException e) {
			ConsolePanel.writeLine("TIFF FRAME SAVER: " + this.outputPath + " :  was cancelled");
		}
		//nullify
		this.outputPath = null;
		// References are dropped once the outcome is logged; getBitDepth still works afterwards.
		this.images = null;
		this.dateTimeOriginal = null;
		this.cameraModel = null;
    }

	/**
	 * Creates an EXIF directory containing the supplied ISO Speed Rating,
	 * Exposure Time, and original date/time.
	 */
	private static TIFFDirectory createExifDirectory(short ISOSpeedRatings, long[] exposureTime, String dateTimeOriginal) {
		// Each EXIF field is added only when its value is present. ISO is written as TIFF_SHORT
		// through a char, which holds an unsigned 16-bit value. A date of "N/A" is treated as
		// absent.
		EXIFTIFFTagSet exifTagSet = EXIFTIFFTagSet.getInstance();
		List tagSets = new ArrayList();
		tagSets.add(exifTagSet);
		EXIFParentTIFFTagSet exifParentTagSet = EXIFParentTIFFTagSet.getInstance();
		// The directory is tied to the EXIF IFD pointer tag, matching the field that the root
		// directory uses to reference it.
		TIFFDirectory exifDirectory = new TIFFIFD(tagSets,exifParentTagSet.getTag(EXIFParentTIFFTagSet.TAG_EXIF_IFD_POINTER));
		//write exif tags
		if(ISOSpeedRatings != 0) exifDirectory.addTIFFField(new TIFFField(exifTagSet.getTag(EXIFTIFFTagSet.TAG_ISO_SPEED_RATINGS),TIFFTag.TIFF_SHORT,1,new char[]{(char)ISOSpeedRatings}));
		// The exposure is stored as one rational entry built from the array produced by
		// RationalConverter.
		if(exposureTime != null) exifDirectory.addTIFFField(new TIFFField(exifTagSet.getTag(EXIFTIFFTagSet.TAG_EXPOSURE_TIME),TIFFTag.TIFF_RATIONAL,1,new long[][]{exposureTime}));
		if(dateTimeOriginal != null) if(!dateTimeOriginal.equals("N/A")) exifDirectory.addTIFFField(new TIFFField(exifTagSet.getTag(EXIFTIFFTagSet.TAG_DATE_TIME_ORIGINAL),TIFFTag.TIFF_ASCII,1,new String[]{dateTimeOriginal}));
		//done
		tagSets = null;
		exifTagSet = null;
		exifParentTagSet = null;
		return exifDirectory;
	}

    /**
     * Runs saveTiff on the worker thread; its returned File or null is what get() yields in
     * done().
     */
    @Override
    protected Object doInBackground() {
		return saveTiff();
    }
}
