/*
 * Saves one image frame to disk as FITS, TIFF or JPEG in the background while a progress dialog
 * tracks it. The constructor runs first and settles every choice up front. It asks the user,
 * through asker objects queried right after construction, for a missing file name, format, ICC
 * profile or JPEG quality, and cancels the worker when any prompt is declined. Once executed,
 * doInBackground runs saveFrame, which hands the data to a format-specific saver on a shared
 * executor and polls it. It maps that saver's progress onto this worker's progress and passes
 * cancellation in both directions. propertyChange feeds the progress into the dialog, and done
 * logs the outcome and releases the frame data, while the getters keep exposing the resolved
 * choices.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class FrameSaver extends SwingWorker implements PropertyChangeListener {
	
	/**
	 * Created in the constructor and stopped either in propertyChange once the worker is done or
	 * in done(); it is null after done().
	 */
	private ProgressDialog progressDialog;
	private Object[] frameData;
	private Object[] keywords;
	private Object[] keywordValues;
	private Object[][] tableData;
	private Object[][] tableHeaders;
	private String frameName;
	private double exposureTime;
	private double temperature;
	private double[] redChannel;
	private double[] greenChannel;
	private double[] blueChannel;
	private double[] minValues;
	private double[] maxValues;
	private double[][] transformMatrix;
	private double[] weights;
	private double[][] kernelData;
	private String telescope;
	private String observer;
	private String instrument;
	private String filter;
	private String dateObs;
	private String compression;
	private String format;
	private String iccProfile;
	/**
	 * The caller's format and ICC request, kept apart from format and iccProfile, which are filled
	 * in only after the name and image checks pass and may then be replaced by the user's answer.
	 */
	private String requestedFormat;
	private String requestedIcc;
	private boolean askFileName;
	private boolean writeMetadata;
	private boolean useCompression;
	/**
	 * The caller's JPEG quality, copied into jpegQuality on the same terms; a value of 0 there
	 * means the user is asked.
	 */
	private int quality;
	private int jpegQuality;
	/**
	 * Set only by the TIFF branch of saveFrame, from the saver's bit depth.
	 */
	private String tiffPath;
	/**
	 * Output file name resolved for the chosen extension; every console line also prints it, so
	 * done() clears it only after logging.
	 */
	private String outputName;
	/**
	 * Second name resolved for JPEG output from the frame name plus "temp", handed to
	 * JpegFrameSaver alongside outputName.
	 */
	private String tempJpegPath;
	
	private String[] keywordNames;
	private String[] keywordComments;
	
	/**
	 * Runs on the calling thread and can block on user prompts. Each declined prompt calls
	 * cancel(true) before the worker has ever been executed. Every later stage is guarded by
	 * isCancelled(), so a declined answer skips all remaining prompts and leaves the unresolved
	 * fields null.
	 */
	public FrameSaver(String format, int jpegQuality, String iccProfile, String compression, String frameName, boolean askFileName,
			Object[] frameData, String telescope, String observer, String instrument, String filter, double exposureTime, String dateObs,
			double temperature, double[] redChannel, double[] greenChannel, double[] blueChannel, double[] minValues, double[] maxValues,
			double[][] transformMatrix, boolean writeMetadata, boolean useCompression, Object[][] tableData, Object[][] tableHeaders,
			Object[] keywords, Object[] keywordValues, double[][] kernelData, double[] weights, String[] keywordNames, String[] keywordComments)
	{
		requestedFormat = format;
		quality = jpegQuality;
		requestedIcc = iccProfile;
		this.compression = compression;
		this.frameName = frameName;
		this.askFileName = askFileName;
		this.frameData = frameData;
		this.keywordNames = keywordNames;
		this.keywordComments = keywordComments;
		
		/* instantiate the progress dialog */
		String dialogTitle = "SAVING FRAME: "+this.frameName;
		progressDialog = new ProgressDialog(TalbeVik.mainFrame, dialogTitle, dialogTitle, false, false, TalbeVik.defaultTimeoutMillis);
		
		/* get file name as soon as possible */
		FileNameAskerPanel fileNameAsker = null;
		String fileName = this.frameName;
		// Asks for a name when told to or when none was given; if the user declines, frameName
		// keeps its old value, which may be null, and the worker is cancelled.
		if(this.askFileName | (this.frameName == null))
		{
			fileNameAsker = new FileNameAskerPanel(fileName);
			if(fileNameAsker.isConfirmed())
			{
				this.frameName = fileNameAsker.getFileName();
				fileNameAsker.clear();
				fileNameAsker = null;
			}
			else
			{
				fileNameAsker.clear();
				fileNameAsker = null;
				this.cancel(true);
			}
		}
		
		// Replaces whitespace and a fixed set of punctuation, including path separators, quotes
		// and wildcards, with underscores. Each character class gets its own pass, so neighbouring
		// replaced characters give neighbouring underscores: "M 31, v2/final" becomes
		// "M_31__v2_final". A null name cancels the worker instead.
		if(this.frameName != null)
		{
			String strRegEx = new String("\\s");
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "," ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "/" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = ":" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = ";" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\*" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\"" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\\\" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\[" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\]" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\|" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\=" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\`" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\~" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\'" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\<" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\>" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\?" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\{" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\}" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\!" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\@" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\#" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\$" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\%" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\^" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\&" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\(" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\)" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\+" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
			strRegEx = "\\=" ;
			this.frameName = this.frameName.replaceAll(strRegEx, "_");
		}
		else
		{
			this.frameName = null;
			this.cancel(true);
		}
		
		// Index 1 of frameData must hold the image as a BufferedImage; when it is null nothing can
		// be saved and the worker is cancelled.
		if(this.frameData[1] == null)
			this.cancel(true);
		// The number of bands in the image raster decides the colour handling below: a single band
		// is treated as an image that needs no ICC profile.
		if(! this.isCancelled())
		{
			/* get the number of bands/channels in the image */
			int nChannels = ((BufferedImage) this.frameData[1]).getRaster().getNumBands();
			
			// The metadata and auxiliary arrays are stored by reference, and only while the worker
			// is still live; a cancelled worker leaves them null.
			this.telescope = telescope;
			this.observer = observer;
			this.instrument = instrument;
			this.filter = filter;
			this.exposureTime = exposureTime;
			this.dateObs = dateObs;
			this.temperature = temperature;
			this.redChannel = redChannel;
			this.greenChannel = greenChannel;
			this.blueChannel = blueChannel;
			this.minValues = minValues;
			this.maxValues = maxValues;
			this.transformMatrix = transformMatrix;
			this.writeMetadata = writeMetadata;
			this.useCompression = useCompression;
			this.tableData = tableData;
			this.tableHeaders = tableHeaders;
			this.keywords = keywords;
			this.keywordValues = keywordValues;
			
			this.kernelData = kernelData;
			this.weights = weights;
			
			// Working copies of the requested settings; the prompts below may overwrite them, and
			// the getters report the final values.
			this.format = requestedFormat;
			this.jpegQuality = quality;
			this.iccProfile = requestedIcc;
			
			// A missing format, or any value other than the three exact upper-case names, is
			// settled by asking the user; for example, "fits" or "PNG" also brings up the prompt.
			if(this.format == null)
			{
				FileTypeAsker fileTypeAsker = new FileTypeAsker();
				if(fileTypeAsker.isConfirmed())
				{
					this.format = fileTypeAsker.getFileType();
					fileTypeAsker.release();
					fileTypeAsker = null;
				}
				else
				{
					fileTypeAsker.release();
					fileTypeAsker = null;
					cancel(true);
				}
			}
			else if((this.format != null)&!(this.format.equals("FITS")|this.format.equals("TIFF")|this.format.equals("JPEG")))
			{
				FileTypeAsker fileTypeAsker = new FileTypeAsker();
				if(fileTypeAsker.isConfirmed())
				{
					this.format = fileTypeAsker.getFileType();
					fileTypeAsker.release();
					fileTypeAsker = null;
				}
				else
				{
					fileTypeAsker.release();
					fileTypeAsker = null;
					cancel(true);
				}
			}
			
			if(! this.isCancelled())
			{
				// Each format branch resolves outputName through FileNameCreator with its own
				// extension, passing writeMetadata and useCompression along unchanged.
				if(this.format.equals("FITS"))
				{
					/* get filename */
					FileNameCreator fileNameCreator = new FileNameCreator();
					outputName = fileNameCreator.resolveFileName(this.frameName, ".fits", this.writeMetadata, this.useCompression);
					fileNameCreator.release();
					fileNameCreator = null;
				}
				else if(this.format.equals("TIFF"))
				{		
					// & binds more loosely than ==, so the test reads as "several bands and no
					// profile given", and only then is the user asked. A profile the caller
					// supplied for a colour image is kept. A single-band image always gets the
					// marker "noColorImage", which replaces any profile passed in.
					if((nChannels != 1)&this.iccProfile == null)
					{
						IccProfileAsker iccAsker = new IccProfileAsker();
						if(iccAsker.isConfirmed())
						{
							this.iccProfile = iccAsker.getSelectedProfile();
							iccAsker.releaseComponents();
							iccAsker = null;
						}
						else
						{
							iccAsker.releaseComponents();
							iccAsker = null;
							cancel(true);
						}

					}
					else if(nChannels == 1)
						this.iccProfile = "noColorImage";
					
					// Skipped when the profile prompt was declined, so outputName stays null for a
					// cancelled TIFF save.
					if(! this.isCancelled())
					{
						/* get filename */
						FileNameCreator fileNameCreator = new FileNameCreator();
						outputName = fileNameCreator.resolveFileName(this.frameName, ".tiff", this.writeMetadata, this.useCompression);
						fileNameCreator.release();
						fileNameCreator = null;
					}
				}
				else if(this.format.equals("JPEG"))
				{
					// A quality of 0 means none was chosen, so the user is asked; any other value
					// is used unchanged.
					if(this.jpegQuality == 0)
					{
						JpegQualityAsker qualityAsker = new JpegQualityAsker();
						if(qualityAsker.isConfirmed())
						{
							this.jpegQuality = qualityAsker.getQuality();
							qualityAsker.releaseComponents();
							qualityAsker = null;
						}
						else
						{
							qualityAsker.releaseComponents();
							qualityAsker = null;
							cancel(true);
						}
					}
					
					if(! this.isCancelled())
					{
						// Same profile rule as for TIFF: ask only for a multi-band image without a
						// profile, and use "noColorImage" for a single band.
						if((nChannels != 1)&this.iccProfile == null)
						{
							IccProfileAsker iccAsker = new IccProfileAsker();
							if(iccAsker.isConfirmed())
							{
								this.iccProfile = iccAsker.getSelectedProfile();
								iccAsker.releaseComponents();
								iccAsker = null;
							}
							else
							{
								iccAsker.releaseComponents();
								iccAsker = null;
								cancel(true);
							}
						}
						else if(nChannels == 1)
							this.iccProfile = "noColorImage";
						
						if(! this.isCancelled())
						{
							/* get filename */
							FileNameCreator fileNameCreator = new FileNameCreator();
							outputName = fileNameCreator.resolveFileName(this.frameName, ".jpg", this.writeMetadata, this.useCompression);
							fileNameCreator.release();
							fileNameCreator = null;
							
							// A second resolve builds the temporary JPEG path from the frame name
							// plus "temp", for example "M31temp" with ".jpg". It passes true and
							// false for the two flags that the other calls take from writeMetadata
							// and useCompression.
							FileNameCreator tempJpegNameCreator = new FileNameCreator();
							tempJpegPath = tempJpegNameCreator.resolveFileName((this.frameName+"temp"), ".jpg", true, false);
							tempJpegNameCreator.release();
							tempJpegNameCreator = null;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only "progress" events are handled, and they arrive on the event dispatch thread once this
	 * worker is registered as a listener. Each one copies the percentage into the dialog and then
	 * links the two cancellation states: a cancel pressed in the dialog cancels this worker, and a
	 * finished worker stops the dialog.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressDialog.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            progressDialog.setSubTask(message);
            message = null;
            if(progressDialog.isCancelled() | this.isDone())
            {
            	if(progressDialog.isCancelled())
            		this.cancel(true);
            	else if(this.isDone())
            	{
            		progressDialog.stop();
            	}
            }
        }
    }
	
	/**
	 * Runs on the worker thread. Posts progress 1 and 2, delegates to the saver for the format,
	 * scales that saver's 0..100 progress into 2..99, and posts 100 only when nothing was
	 * cancelled. Every exit through cancellation or failure returns null instead of a file.
	 */
	protected File saveFrame()
	{
		try {
			// A 10 ms pause before starting; an interrupt here, for example from cancel(true),
			// ends the save with null.
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			return null;
		}
		talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : starting...");
		progressDialog.startTask();
		if(this.isCancelled()) return null;
		
		setProgress(Math.min((1), 100));
		File outputFile = null;
		
		setProgress(Math.min((2), 100));
		
		if(this.isCancelled()) return null;
		
		// Each branch follows one pattern: build the saver from the stored fields, submit it to
		// WorkerPools.executor, check its state every 100 ms, then collect its result.
		if(format.equals("FITS"))
		{
			/* display info */
			progressDialog.postSubTask("GENERAL FRAME SAVER: "+outputName+" : starting FITS FRAME SAVER");
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : starting FITS FRAME SAVER");
			
			/* use FitsFrameSaver */
			FitsFrameSaver fitsImageSaver = new FitsFrameSaver(outputName, frameData, telescope, observer, instrument, filter, exposureTime, dateObs,
					temperature, redChannel, greenChannel, blueChannel, minValues, maxValues, transformMatrix, writeMetadata, useCompression,
					tableData, tableHeaders, keywords, keywordValues, kernelData, weights, keywordNames, keywordComments);
			
			/* submit the FITS image saver to the worker pool */
			WorkerPools.executor.submit(fitsImageSaver);
			
			/* poll until the FITS image saver is done */
			while(! fitsImageSaver.isDone())
			{
				// cancel(true) on this worker interrupts this thread, which makes sleep throw. The
				// exception is swallowed, and the isCancelled check just below turns it into an
				// exit that also cancels the saver.
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					/* Ignore */
				}
				
				// Checking the dialog here lets a cancel take effect even when no progress event
				// arrives.
				if(progressDialog.isCancelled())
					this.cancel(true);
				
				if(this.isCancelled())
				{
					fitsImageSaver.cancel(true);
					fitsImageSaver = null;
					return null;
				}
				else
				{
					// Maps the saver's progress p (0..100) to 2 + 0.97p, truncated. For example, p
					// = 50 gives 50.5, posted as 50, and p = 100 gives 99, which leaves 100 for
					// the final step.
					setProgress(Math.min((int) (2.0d+0.97d*fitsImageSaver.getProgress()), 100));
				}
			}
			
			/* get output file when finished */
			try
			{
				// The loop ended because the saver is done, so get returns at once. A failure
				// inside the saver arrives as ExecutionException, is shown to the user and cancels
				// this worker; a cancelled saver cancels this worker too.
				outputFile = (File) fitsImageSaver.get();
			} catch (InterruptedException ignore)
			{
				this.cancel(true);
			} catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("FitsImageSaver"));
				this.cancel(true);
			} catch (CancellationException e){
				this.cancel(true);
			}
			
			/* free memory */
			fitsImageSaver = null;
			// Drops the references to the frame data and metadata once the saver has finished;
			// format, iccProfile and jpegQuality are kept for the getters.
			requestedFormat = null;
			requestedIcc = null;
			frameData = null;
			telescope = null;
			observer = null;
			instrument = null;
			filter = null;
			dateObs = null;
			redChannel = null;
			greenChannel = null;
			blueChannel = null;
			minValues = null;
			maxValues = null;
			transformMatrix = null;
			tableData = null;
			tableHeaders = null;
			keywords = null;
			keywordValues = null;
			kernelData = null;
			weights = null;
			
			// A cancellation set by any of the catches above ends here with null, before progress
			// reaches 100.
			if(this.isCancelled()) return null;
		}
		else if(format.equals("TIFF"))
		{
			/* display info */
			progressDialog.postSubTask("GENERAL FRAME SAVER: "+outputName+" : starting TIFF FRAME SAVER");
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : starting TIFF FRAME SAVER");
			
			/* use TiffFrameSaver */
			TiffFrameSaver tiffImageSaver = new TiffFrameSaver(outputName, iccProfile, compression,
					frameData, telescope, observer, instrument, filter, exposureTime, dateObs, temperature,
					redChannel, greenChannel, blueChannel, minValues, maxValues, transformMatrix,
					writeMetadata, useCompression, weights);
			
			/* submit the TIFF image saver to the worker pool */
			WorkerPools.executor.submit(tiffImageSaver);
			
			/* poll until the TIFF image saver is done */
			while(! tiffImageSaver.isDone())
			{
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					/* Ignore */
				}
				
				if(progressDialog.isCancelled())
					this.cancel(true);
				
				// Same hand-off as in the FITS branch: a cancelled worker cancels the saver and
				// returns null at once.
				if(this.isCancelled())
				{
					tiffImageSaver.cancel(true);
					tiffImageSaver = null;
					return null;
				}
				else
				{
					setProgress(Math.min((int) (2.0d+0.97d*tiffImageSaver.getProgress()), 100));
				}
			}
			
			/* get output file when finished */
			try
			{
				// Result handling matches the FITS branch; only the name shown in the error dialog
				// differs.
				outputFile = (File) tiffImageSaver.get();
			} catch (InterruptedException ignore)
			{
				this.cancel(true);
			} catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("TiffImageSaver"));
				this.cancel(true);
			} catch (CancellationException e){
				this.cancel(true);
			}
			
			// Read even when the TIFF save failed; tiffPath holds the bit depth, not a path.
			// Callers pass getTiffPath() back as the next save's compression argument, which
			// TiffFrameSaver takes as the requested bit depth, so later frames are not asked again.
			tiffPath = tiffImageSaver.getBitDepth();
			
			/* free memory */
			tiffImageSaver = null;
			requestedFormat = null;
			requestedIcc = null;
			frameData = null;
			telescope = null;
			observer = null;
			instrument = null;
			filter = null;
			dateObs = null;
			redChannel = null;
			greenChannel = null;
			blueChannel = null;
			minValues = null;
			maxValues = null;
			transformMatrix = null;
			tableData = null;
			tableHeaders = null;
			keywords = null;
			keywordValues = null;
			kernelData = null;
			weights = null;
			
			if(this.isCancelled()) return null;
		}
		else if(format.equals("JPEG"))
		{
			/* display info */
			progressDialog.postSubTask("GENERAL FRAME SAVER: "+outputName+" : starting JPEG FRAME SAVER");
			// Besides the shared fields, the JPEG saver also receives the temporary path and the
			// quality settled in the constructor.
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : starting JPEG FRAME SAVER");
			
			/* use JpegFrameSaver */
			JpegFrameSaver jpegImageSaver = new JpegFrameSaver(outputName, tempJpegPath, jpegQuality, iccProfile,
					frameData, telescope, observer, instrument, filter, exposureTime, dateObs, temperature,
					redChannel, greenChannel, blueChannel, minValues, maxValues, transformMatrix,
					writeMetadata, useCompression);
			
			/* submit the JPEG image saver to the worker pool */
			WorkerPools.executor.submit(jpegImageSaver);
			
			/* poll until the JPEG image saver is done */
			while(! jpegImageSaver.isDone())
			{
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					/* Ignore */
				}
				
				if(progressDialog.isCancelled())
					this.cancel(true);
				
				if(this.isCancelled())
				{
					jpegImageSaver.cancel(true);
					jpegImageSaver = null;
					return null;
				}
				else
				{
					// Same 2 + 0.97p progress mapping as for FITS and TIFF.
					setProgress(Math.min((int) (2.0d+0.97d*jpegImageSaver.getProgress()), 100));
				}
			}
			
			/* get output file when finished */
			try
			{
				outputFile = (File) jpegImageSaver.get();
			} catch (InterruptedException ignore)
			{
				this.cancel(true);
			} catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("JPEGImageSaver"));
				this.cancel(true);
			} catch (CancellationException e){
				this.cancel(true);
			}
			
			/* free memory */
			jpegImageSaver = null;
			requestedFormat = null;
			requestedIcc = null;
			frameData = null;
			telescope = null;
			observer = null;
			instrument = null;
			filter = null;
			dateObs = null;
			redChannel = null;
			greenChannel = null;
			blueChannel = null;
			minValues = null;
			maxValues = null;
			transformMatrix = null;
			tableData = null;
			tableHeaders = null;
			keywords = null;
			keywordValues = null;
			kernelData = null;
			weights = null;
			
			if(this.isCancelled()) return null;
		}
		
		if(this.isCancelled()) return null;
		
		// Full progress is posted only after a save that was not cancelled; outputFile is the file
		// returned by the chosen saver.
		setProgress(Math.min((100), 100));
		return outputFile;
	}
	
	/**
	 * The getters report values settled by the constructor and the save. done() leaves format,
	 * jpegQuality, iccProfile and tiffPath in place, so they can still be read after the worker
	 * finishes.
	 */
	public String getFormat()
	{
		return format;
	}
	
	public int getQuality()
	{
		return jpegQuality;
	}
	
	public String getIccProfile()
	{
		return iccProfile;
	}
	
	public String getTiffPath()
	{
		return tiffPath;
	}
	
	/**
	 * Resets the format, profile and bit-depth results; jpegQuality is left unchanged.
	 */
	public void clearResults()
	{
		format = null;
		iccProfile = null;
		tiffPath = null;
	}
	
	/**
	 * Runs on the event dispatch thread after doInBackground ends or the worker is cancelled.
	 * get() rethrows the background outcome, which picks the console message: success,
	 * interruption, a failure that is also shown in an error dialog, or cancellation. Afterwards
	 * the inputs are released and the progress dialog is stopped and dropped, leaving
	 * progressDialog null.
	 */
	@Override
	public void done()
	{
		try
		{
			get();
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : finished successfully");
		} catch (InterruptedException e)
		{
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : was interrupted");
		} catch (ExecutionException e)
		{
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : encountered an execution exception");
			WorkerErrorDialog.showWorkerError(e, new String("GeneralImageSaver"));
		} catch (CancellationException e){
			talbeVik.ConsolePanel.writeLine("GENERAL FRAME SAVER: "+outputName+" : was cancelled");
		}
		outputName = null;
		requestedFormat = null;
		requestedIcc = null;
		frameName = null;
		frameData = null;
		telescope = null;
		observer = null;
		instrument = null;
		filter = null;
		dateObs = null;
		redChannel = null;
		greenChannel = null;
		blueChannel = null;
		minValues = null;
		maxValues = null;
		transformMatrix = null;
		tableData = null;
		tableHeaders = null;
		keywords = null;
		keywordValues = null;
		kernelData = null;
		weights = null;
		progressDialog.stop();
		progressDialog = null;
	}
	
	/**
	 * Worker entry point; the File it returns, or null, is what get() yields.
	 */
	@Override
	protected Object doInBackground()
	{
		return saveFrame();
	}
}
