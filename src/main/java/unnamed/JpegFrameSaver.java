/*
 * Saves one frame as a JPEG on a SwingWorker thread: the image at frameData[1] is brought to 8-bit
 * integers if needed, colour-converted with the ICC profile, encoded by ImageIO into a temp file,
 * then copied with rewritten EXIF and TIFF tags to the output path before the temp file is
 * deleted. doInBackground runs saveFrame, which checks isCancelled between stages and returns null
 * on cancellation or on any handled failure, and otherwise returns the output File. Progress
 * climbs from 1 to 100 in fixed steps, with the range 5 to 35 tracking the conversion worker. done
 * logs the outcome and drops the field references.
 */
package unnamed;

import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import talbeVik.ConsolePanel;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Raw SwingWorker, so doInBackground returns Object and get() yields the saved File or null.
 */
public class JpegFrameSaver extends SwingWorker{
	
	private String iccProfile;
	private String outputPath;
	private String tempFilePath;
	private String dateTime;
	private String model;
	/**
	 * Only index 1 is read, and it must hold a BufferedImage whose raster data type picks the save
	 * path.
	 */
	private Object[] frameData;
	/**
	 * Zero for iso or exposureTime means that EXIF tag is left out.
	 */
	private double iso;
	private double exposureTime;
	/**
	 * Percent quality; saveFrame divides it by 100 for ImageIO, so 75 becomes 0.75.
	 */
	private int quality;
	
	/**
	 * Stores the values saveFrame needs; nothing is read or written on disk until the worker is
	 * executed.
	 */
	public JpegFrameSaver(String outputPath, String tempFilePath, int quality, String iccProfile,
			Object[] frameData, String software, String projectName, String cameraName, String dateTime,
			double iso, String model, double exposureTime, double[] redResponse, double[] greenResponse, double[] blueResponse,
			double[] widthValues, double[]heightValues, double[][] gridPositions, boolean redPixel, boolean vario) {
		this.outputPath = outputPath;
		this.tempFilePath = tempFilePath;
		this.quality = quality;
    	this.iccProfile = iccProfile;
    	this.frameData = frameData;
    	// A null image would make saveFrame throw at the raster lookup, so the worker is cancelled
    	// before it runs and produces no file.
    	if(this.frameData[1] == null) {
    		this.cancel(true);
    	}
    	this.dateTime = dateTime;
    	this.iso = iso;
    	this.model = model;
    	this.exposureTime = exposureTime;
	}
	
	/**
	 * Runs every stage in order on the worker thread; each early return yields null to done()
	 * through get(), and the temp file is the hand-off between the ImageIO write and the EXIF
	 * rewrite.
	 */
	protected File saveFrame() {
		
		//check for cancellation
		if(isCancelled() == true) {
			return null;
		}
		
		this.setProgress(Math.min(1, 100));
		
		ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : starting...");
			
        File jpegFrameFile = new File(outputPath);
        
        File tempFile = new File(tempFilePath);
		   
        // The raster's storage type picks the path below: TYPE_BYTE is written as is, USHORT,
        // SHORT and FLOAT are converted first, and any other type ends the save.
        int dataType = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();
        
        //check for cancellation
  		if(isCancelled() == true) {
  			return null;
  		}
		
		this.setProgress(Math.min(5, 100));
        
        BufferedImage image = null;
        Object[] imageData = null;
        
        if(dataType == DataBuffer.TYPE_BYTE) {
        	
        	image = (BufferedImage)(frameData[1]);
        	
        }else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT | dataType == DataBuffer.TYPE_FLOAT) {
        	
        	ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : converting to 8bits INTEGERS...");
			
			// The conversion runs as its own worker on WorkerPools.taskPool; its result array
			// carries the 8-bit image at index 1, the same slot frameData uses.
			ImageConversionWorker imageObjectConverterWorker = new ImageConversionWorker(frameData, 0, 0.0, true);
			WorkerPools.taskPool.submit(imageObjectConverterWorker);
			
			// Polls every 100 ms instead of blocking on get(), so this worker can react to its own
			// cancellation and pass the converter's progress on.
			while(imageObjectConverterWorker.isDone() == false) {
				
				try {
					Thread.sleep(100l);
				} catch (InterruptedException interruptedException) {
					//
				}
				
				//check for cancellation
				if(isCancelled() == true) {
					// Cancelling the converter as well stops it from finishing work whose result
					// would be dropped.
					imageObjectConverterWorker.cancel(true);
					imageObjectConverterWorker = null;
					return null;
				}
				
				// Maps converter progress 0..100 onto 5..35; at 50 this gives 5 + 0.3 * 50 = 20.
				this.setProgress(Math.min((int)(5.0+(0.3*imageObjectConverterWorker.getProgress())), 100));
				
			}
			
			imageData = null;
			try {
				// Each caught exception leaves imageData null, so the check below ends the save;
				// only an ExecutionException also opens an error dialog.
				imageData = (Object[])imageObjectConverterWorker.get();
			} catch (InterruptedException e) {
				//
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
			} catch(CancellationException e){
				//
			}
			
			imageObjectConverterWorker = null;
			
			if(imageData == null) {
				return null;
			}
			
			image = ((BufferedImage)imageData[1]);
			imageData = null;
			
        }else {
    		ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : not supported data type "+dataType);
    		return null;
        }
		
		//check for cancellation
		if(isCancelled() == true) {
			image = null;
			return null;
		}
		
		this.setProgress(Math.min(35, 100));
		
		//apply color icc profile
		BufferedImage conversionImage = ColorSpaceConverter.convertColorSpace(image, iccProfile);
		image = null;
		
		ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : ICC profile applied");
				
		//check for cancellation
		if(isCancelled() == true) {
			return null;
		}
		
		this.setProgress(Math.min(40, 100));
		
		//create writer and write to file
		//-varaibles and objects for jpeg image writer
		ImageTypeSpecifier typeSpecifier = null;
		ImageWriter writer = null;
		ImageOutputStream imageOutputStream = null;
		IIOMetadata imageMetadata = null;
		JPEGImageWriteParam jpegParams = null;
				
		try {
			
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : creating writer...");
			
			// Built from the converted image so the default metadata below matches its colour
			// model and sample layout.
			typeSpecifier = new ImageTypeSpecifier(conversionImage);
			
	        // Encoding goes to the temp file; the output file is produced only later by the EXIF
	        // rewrite, which reads this file back.
	        imageOutputStream = ImageIO.createImageOutputStream(tempFile);
	        		
			Iterator<ImageWriter> writerIterator = ImageIO.getImageWritersByFormatName("JPEG");
			
			// Takes the first JPEGImageWriter offered; if none matches, writer keeps the last one
			// the iterator returned.
			while (writerIterator.hasNext()) {
			    
				writer = writerIterator.next();
				
			    if (writer instanceof JPEGImageWriter) {
			        break;
			    }
			    
			}
			
			//check for cancellation
			if(isCancelled() == true) {
				conversionImage = null;
				writerIterator = null;
				typeSpecifier = null;
				return null;
			}
			
			this.setProgress(Math.min(50, 100));
			
			writerIterator = null;
			
			jpegParams = (JPEGImageWriteParam)(writer.getDefaultWriteParam());
			
			//set compression level
			jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// MODE_EXPLICIT must be set before setCompressionQuality, which otherwise throws
			// IllegalStateException; quality 90 becomes 0.9 on ImageIO's 0..1 scale.
			jpegParams.setCompressionQuality(quality/100f);
			
			//get default metadata
			imageMetadata = writer.getDefaultImageMetadata(typeSpecifier, jpegParams);
        	
			typeSpecifier = null;
		  
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : writing...");
			
			//actual writing to file
			writer.setOutput(imageOutputStream);
			// A null stream metadata argument leaves that choice to the writer; the image metadata
			// is the writer's default for this type and these params.
			writer.write(null, new IIOImage(conversionImage, null, imageMetadata), jpegParams);
			
			imageMetadata = null;
			jpegParams = null;
			
			// Closing flushes the encoded bytes to the temp file; nulling writer and stream
			// afterwards makes the finally block skip them on success.
			imageOutputStream.close();
			writer.dispose();
			writer = null;
			imageOutputStream = null;
			
		} catch (IOException ioException1) {
			
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : encountered IO exception "+ioException1);
			return null;
			
		} finally {
			// Acts on the IOException and cancellation returns, where writer and stream are still
			// set; a failing close here is ignored.
			if(writer != null) writer.dispose();
			if(imageOutputStream != null) {
				try {
					imageOutputStream.close();
				} catch(IOException e) {
				}
			}
		}
		
		conversionImage = null;
		
		//check for cancellation
		if(isCancelled() == true) {
			return null;
		}
		
		this.setProgress(Math.min(65, 100));
		
		//--set exif metadata
  		ImageMetadata metaData = null;
  		JpegImageMetadata jpegMetadata = null;
  		TiffOutputSet outputSet = null;
  		TiffOutputDirectory exifDirectory = null;
  		TiffOutputDirectory rootDirectory = null;
  		
  		try {
  			
  			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : creating metadata...");
  			
  			//retrieve existing metadata)
  			metaData = Imaging.getMetadata(tempFile);
  			
  			jpegMetadata = null;
  			if (null != metaData) {
  				// The temp file is the JPEG just written, so its metadata is taken as
  				// JpegImageMetadata.
  				jpegMetadata = (JpegImageMetadata) metaData;
  			}
  			
  			metaData = null;
  			
  			TiffImageMetadata exif = null;
  		    if (null != jpegMetadata) {
  		        exif = jpegMetadata.getExif();

  		        if (null != exif) {
  		        	outputSet = exif.getOutputSet();
  		        }
  		        
  		        exif = null;
  		    } 
  		    
  		    jpegMetadata = null;

  		    // Without existing EXIF an empty set is started, so the directory lookups below always
  		    // have a set to create into.
  		    if (null == outputSet) {
  		    	outputSet = new TiffOutputSet();
  		    }
  		    
  		    //check for cancellation
  			if(isCancelled() == true) {
  				outputSet = null;
  				return null;
  			}
  			
  			this.setProgress(Math.min(70, 100));
  		    
  		  //get exif directory
  		  exifDirectory = outputSet.getOrCreateExifDirectory();
  		    
  		  //add iso metadata
  		  if(iso != 0d) {
  			  // The cast drops any fraction, so ISO 1600.0 is stored as 1600.
  			  exifDirectory.add(ExifTagConstants.EXIF_TAG_ISO, (short)iso);
  		  }
  		  
  		  //add exposure time metadata
  		  if(exposureTime != 0d) {
  			  // RationalConverter turns the double into the RationalNumber the exposure-time tag
  			  // takes.
  			  RationalNumber time = RationalConverter.toRationalNumber(exposureTime);
  			  exifDirectory.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, time);
  			  time = null;
  		  }
  		  
  		//check for cancellation
  		if(isCancelled() == true) {
  			exifDirectory = null;
  			return null;
  		}
  		
  		this.setProgress(Math.min(75, 100));
  		    
  		  //add date time original metadata
  		  if(dateTime != null) {
  			  // N/A marks a missing date and is cleared; strings longer than 20 characters are
  			  // skipped, so only short strings reach DateTimeOriginal.
  			  if(dateTime.equals("N/A")) {
  				  dateTime = null;
  			  }else if((dateTime.length()) <= 20) {
  				  exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTime);
  			  }
  		  }
  		    
  		  //check for cancellation
  		  if(isCancelled() == true) {
  			  exifDirectory = null;
  			  return null;
  		  }
  		  
  		  this.setProgress(Math.min(80, 100));
  		  
  		  //get root directory
  		  rootDirectory = outputSet.getOrCreateRootDirectory();
  		    
  		  //add camera name metadata
  		  if(model != null) {
  			  rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, model);
  		  }
  		  
  		  //add software metadata
  		  rootDirectory.add(TiffTagConstants.TIFF_TAG_SOFTWARE, "Astro Pixel Processor by Example Works - version 1.071-beta");
  		  
  		  //get utc format for date time metadata
  		  TimeZone tz = TimeZone.getTimeZone("UTC");
  		  DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  		  DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
  		  dateFormat.setTimeZone(tz);
  		  timeFormat.setTimeZone(tz);
  		  
  		  //add date time metadata
  		  Date date = new Date();
  		  // yyyy-MM-dd yields ten characters for four-digit years, so substring(0, 10) keeps the
  		  // whole date; joined with HH:mm:ss the value is 19 characters long.
  		  String dateString = dateFormat.format(date).substring(0, 10);
  		  String timeString = timeFormat.format(date);

  		  dateFormat = null;
  		  timeFormat = null;
  		  tz = null;
  		  date = null;
  		  
  		  String utcDateTime = dateString+" "+timeString;
  		  dateString = null;
  		  timeString = null;
  		  rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, utcDateTime);
  		  utcDateTime = null;
  		    
  		  //check for cancellation
  		  if(isCancelled() == true) {
  			  exifDirectory = null;
  			  rootDirectory = null;
  			  return null;
  		  }
  		  
  		  this.setProgress(Math.min(85, 100));
  		  
  		  // Opening the output truncates any file at outputPath; the rewrite copies the temp
  		  // JPEG's image data unchanged and replaces its EXIF with outputSet.
  		  FileOutputStream fos = new FileOutputStream(jpegFrameFile);
  		  OutputStream os = new BufferedOutputStream(fos);
  		  ExifRewriter exifRewriter = new ExifRewriter();
  		  exifRewriter.updateExifMetadataLossless(tempFile, os, outputSet);
  		  fos = null;
  		  
  		  //check for cancellation
  		  if(isCancelled() == true) {
  			  os = null;
  			  exifRewriter = null;
  			  exifDirectory = null;
  			  rootDirectory = null;
  			  return null;
  		  }
  		  
  		  this.setProgress(Math.min(90, 100));
  		  
  		  // Closing the buffered stream flushes it and closes fos beneath it, which completes the
  		  // output file.
  		  os.close();
  		    
  		  os = null;
  		  exifRewriter = null;
  		  exifDirectory = null;
  		  rootDirectory = null;
  		    
  		} catch (ImageReadException imageReadException) {
  			
  			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : ImageReadException");
  			return null;
  		    
  		} catch (IOException ioException2) {
  			
  			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : IOException");
  			return null;
  			
  		} catch (ImageWriteException imageWriteException) {
  			
  			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : ImageWriteException");
  			return null;
  			
  		}
  		
  		//check for cancellation
		if(isCancelled() == true) {
			return null;
		}
		
		this.setProgress(Math.min(95, 100));
  		  
  		//delete temp file
  		if(tempFile != null) {
  			
  			// Retries every 100 ms until the delete succeeds, for example while another program
  			// still holds the file open. Every failed write returns above, so the file exists here.
  			while(tempFile.delete() != true) {
  				try {
  					Thread.sleep(100l);
  				} catch (InterruptedException e) {
  					//
  				}
  			}

  			tempFile = null;
  			 
  		}
  		
  		//check for cancellation
		if(isCancelled() == true) {
			return null;
		}
		
		this.setProgress(Math.min(100, 100));
    	
    	return jpegFrameFile;
		
	}
	
	/**
	 * Runs on the event thread after doInBackground ends or the worker is cancelled; get()
	 * rethrows the outcome, so exactly one console line reports it.
	 */
	@Override
	public void done() {
		try {
			// get() throws only for failure or cancellation, so a null returned by an early exit
			// in saveFrame also reaches the success line.
			this.get();
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : finished successfully");
		} catch (InterruptedException interruptedException) {
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" : was interrupted");
		} catch (ExecutionException executionException) {
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" :  encountered an Execution Exception ");
			WorkerErrorDialog.showWorkerError(executionException, new String("JPEGImageSaver"));
		} catch(CancellationException e){
			ConsolePanel.writeLine("JPEG FRAME SAVER: "+outputPath+" :  was cancelled");
		}
		
		// Dropping these references after the outcome is logged lets the frame and strings be
		// collected while the worker object lives on.
		outputPath = null;
		tempFilePath = null;
		frameData = null;
		dateTime = null;
		model = null;
	}

	/**
	 * Called once on a worker thread after execute(); its value is what get() returns in done().
	 */
	@Override
	protected Object doInBackground() {
		return saveFrame();
	}

}
