/*
 * Writes one image frame and its processing metadata to a FITS file on a Swing background thread.
 * The constructor stores the raster and the statistics arrays. After execute(), doInBackground
 * runs writeFitsFrame, which copies the raster into a primitive array whose type follows the
 * image's data buffer type and wraps it in an HDU. It then fills that HDU's header with
 * BSCALE/BZERO, dates, frame-kind keywords and each statistics array that is not null, and writes
 * the file. Progress moves from 1 to 100 through setProgress, and cancellation is checked between
 * stages. done() then logs the outcome through ConsolePanel and drops the stored data.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

/**
 * 
 * <p>
 * Saves frame data to a new FITS file using the nom.tam.fits library
 * <p/>
 * 
 *
 */
public class FitsFrameSaver extends SwingWorker {
	/**
	 * Used as BZERO for 16-bit output: 2^15 = 32768 moves the signed short storage range of
	 * -32768..32767 onto 0..65535 when a FITS reader adds it back.
	 */
	private static final int ushortOffset = (int)Math.pow(2, 15);
	/**
	 * 2^31 = 2147483648 does not fit in an int, so it is held as a long. It is subtracted from
	 * unsigned 32-bit samples and written as BZERO for int output.
	 */
	private static final long uintOffset = (long)Math.pow(2, 31);
	
	/**
	 * Read by position: element 1 must be the BufferedImage to write, and element 4 is a double[]
	 * whose first value becomes BSCALE, or null for a scale of 1. No other element is read here.
	 */
	private Object[] frameData;
	/**
	 * Matched against TalbeVik.frameTypes entries and CalibrationOptions.calibratedLight to choose
	 * frame-kind keywords, and also used in the DATE and DATE-OBS comments. writeFitsFrame calls
	 * equals on it, so it must not be null.
	 */
	private String frameType;
	/**
	 * Written as CFAIMAGE only when cfaPattern is the empty string.
	 */
	private String defaultCfaPattern;
	/**
	 * Must not be null, because writeFitsFrame calls equals on it. The empty string is the one
	 * value that selects defaultCfaPattern instead.
	 */
	private String cfaPattern;
	/**
	 * A null value leaves DATE-OBS out of the header.
	 */
	private String dateObs;
	private double gain;
	private String instrument;
	private double exposureTime;
	private double[] calibrationValues;
	private double[] locationValues;
	private double[] dispersionValues;  
	private double[] noiseLevels;
	private double[] snrValues;
    /**
     * One row per channel, each with at least four values, read as median, effective median,
     * reference and effective reference.
     */
    private double[][] noiseReductions;
	/**
	 * One row per channel. Indexes 0 to 3 are Double mean, median, sigma and noise, index 4 is the
	 * String appended to the keyword names, and index 5 of the first row is an Integer frame count
	 * that only some frame types read.
	 */
	private Object[][] channelStatistics;
	/**
	 * One row per channel. Indexes 0 to 2 are Double location, scale and noise, and index 3 is the
	 * keyword suffix String. Index 4 of the first row is an Integer frame count, which is written
	 * whenever this array is not null.
	 */
	private Object[][] flatStatistics;
	/**
	 * Fixed positions: Integers at 0, 2, 4, 6, 8, 11 and 12; Doubles at 1, 3, 5, 7, 9, 10, 14 and
	 * 15; and a Boolean at 13 that decides whether 14 and 15 are read.
	 */
	private Object[] badPixelStatistics;
	/**
	 * Holds the double[] of per-channel RMS values at index 0, the degree as a String at index 1
	 * and the Integer iteration count at index 2.
	 */
	private Object[] localNormalizationData;
	/**
	 * Row 0 holds the per-channel medians and row 1 the per-channel sigmas. Each row is looped
	 * over by its own length.
	 */
	private double[][] normalizationErrors;
	private double[] backgroundValues;
	/**
	 * Each name becomes a numbered FILTER keyword. A null array writes neither the names nor the
	 * count.
	 */
	private String[] filterNames;
	/**
	 * Each name becomes a numbered SESSIO keyword. A null array writes neither the names nor the
	 * count.
	 */
	private String[] sessionNames;
	
	/**
	 * Used as the output file path and as part of each ConsolePanel log line. done() does not
	 * clear it.
	 */
	private String filePath;
	
    /**
     * 
     * <p>
     * Stores the values to be written and cancels the worker if the frame holds no image.
     * <p/>
     * 
     * @param filePath		the complete path of the file to be saved
     * @param frameData		frame data to be saved in FITS format
     * @param frameType		type of frame to be saved
     * @param defaultCfaPattern		default Color Filter Array pattern of instrument that captures a frame
     * @param cfaPattern	if the algorithm/user defines a specific CFA pattern		
     * @param dateObs		raw observation date of the data frame
     * @param gain			gain or ISO depending on instrument
     * @param instrument	instrument name
     * @param exposureTime	exposure time of data frame in seconds
     * @param calibrationValues		calibration values of all channels of this frame				
     * @param locationValues		location values of all channels of this frame
     * @param dispersionValues		dispersion values (scale) of all channels of this frame
     * @param noiseLevels		noise levels of all channels of this frame	
     * @param snrValues			SNR values of all channels of this frame
     * @param noiseReductions		computed noise reduction and effective noise reduction values per channel [median, effective median, reference, effective reference]
     * @param medianNrs		not used
     * @param referenceNrs	not used
     * @param channelStatistics		statistics such as mean, median, sigma and MRS noise estimate for all channels
     * @param flatStatistics		statistics such as location, dispersion and MRS noise estimate for all channels of a flat
     * @param badPixelStatistics	statistics such as number of hot/cold/linear pixels and kappa values used in BPM generation
     * @param localNormalizationData   local normalization correction RMS of all channels, degree and iterations
     * @param normalizationErrors	medians of normalization errors for all normalized channels and their sigma
     * @param backgroundValues		calibrated background values of all channels of this frame
     * @param filterNames		names of all filters the data applies to
     * @param sessionNames		names of all sessions the data applies to
     */
    public FitsFrameSaver(String filePath, Object[] frameData, String frameType, String defaultCfaPattern, String cfaPattern, String dateObs, double gain, String instrument, double exposureTime, double[] calibrationValues, double[] locationValues, double[] dispersionValues, double[] noiseLevels, double[] snrValues, double[][] noiseReductions, boolean medianNrs, boolean referenceNrs, Object[][] channelStatistics, Object[][] flatStatistics, Object[] badPixelStatistics, Object[] localNormalizationData, double[][] normalizationErrors, double[] backgroundValues, String[] filterNames, String[] sessionNames) {
    	this.filePath = filePath;
    	this.frameData = frameData;
    	// A missing image in element 1 cancels the worker at once. frameData itself must be
    	// non-null and hold at least two elements, or this line throws.
    	if (this.frameData[1] == null)
    		cancel(true);
    	this.frameType = frameType;
    	this.defaultCfaPattern = defaultCfaPattern;
    	this.cfaPattern = cfaPattern;
    	this.dateObs = dateObs;
    	this.filterNames = filterNames;
    	this.sessionNames = sessionNames;
    	this.gain = gain;
    	this.instrument = instrument;
    	this.exposureTime = exposureTime;
    	this.calibrationValues = calibrationValues;
    	this.locationValues = locationValues;
    	this.dispersionValues = dispersionValues;
    	this.noiseLevels = noiseLevels;
    	this.snrValues = snrValues;
    	this.noiseReductions = noiseReductions;
    	this.channelStatistics = channelStatistics;
    	this.flatStatistics = flatStatistics;
    	this.badPixelStatistics = badPixelStatistics;
    	this.localNormalizationData = localNormalizationData;
    	this.normalizationErrors = normalizationErrors;
    	this.backgroundValues = backgroundValues;
    }
    
    /**
     * 
     * <p>
     * Writes the frame data to a disk file in the location (complete path) specified by filePath.
     * <p/>
     * 
     * @return		the written FITS file, or null if the worker was cancelled
     */
    protected File writeFitsFrame() {
    	// Repeats the constructor's check, so the method returns null instead of failing on the
    	// BufferedImage cast below.
    	if (frameData[1] == null)
    		cancel(true);
    	if (isCancelled())
    		return null; 	
    	// First progress report. The pixel copy below reports 5 through 70, and header building
    	// reports 70 through 80.
    	setProgress(Math.min(1, 100));
		
		ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : starting...");
		
		// The raster's buffer data type, not the image type, picks the primitive array and the
		// BSCALE/BZERO pair. Byte, short, ushort, int, float and double each have a branch below.
		int dataType = ((BufferedImage)frameData[1]).getRaster().getDataBuffer().getDataType();	
		
		// A null array or a zero first value gives scale 1. For example, {0.0} gives 1 and {2.0}
		// gives 2. The result is later written as BSCALE.
		double[] scaleFactor = (double[])frameData[4];
		double scale = 1;
		if (scaleFactor != null) {
			scale = scaleFactor[0];
			if (scale == 0) {
				scale = 1;
			}
		}
		// The offset stays 0 for byte, float and double output, so their BZERO is 0.
		double offset = 0;
		String offsetComment = "";
		String scaleComment = "";
		Fits data = null;
		int width = ((BufferedImage)frameData[1]).getWidth();
		int height = ((BufferedImage)frameData[1]).getHeight();
		// One band is copied into a 2-D [height][width] array. More bands go into a 3-D
		// [band][height][width] array, so each band becomes one plane of the image HDU.
		int channels = ((BufferedImage)frameData[1]).getRaster().getNumBands();
		if (isCancelled())
    		return null; 
		setProgress(Math.min(5, 100));
		if ((dataType == DataBuffer.TYPE_BYTE)) {
			offset = 0;
			offsetComment = "offset data range to that of unsigned byte";
			scaleComment = "scaling to 8bit";
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : constructing 8-bits INTEGER databuffer..");
			// create IHDU and store frame
			if (channels == 1) {
				byte[][] dataBytes = new byte[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// The cast keeps the low 8 bits, so a sample of 200 is stored as byte -56.
						// FITS 8-bit data is unsigned, so readers see 200 again without any BZERO
						// shift.
						dataBytes[y][x] = (byte)(((BufferedImage)frameData[1]).getRaster().getSample(x, y, 0));
					}
					// Progress rises with the rows from 5 to 70. For height 1000, after row y=499
					// it is (int)(5+65*0.5) = 37, and after the last row it is 70.
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					// hduFactory wraps the array in an image HDU whose element type follows the
					// array's Java type. A FitsException is only printed, and the method carries
					// on.
					data.addHDU(FitsFactory.hduFactory(dataBytes));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
				dataBytes = null;
			}
			else {
				byte[][][] dataBytes = new byte[channels][height][width];
				// Rows form the outer loop, so progress can be reported once per row across all
				// bands.
				for (int y = 0; y < height; y++) {
					for (int ch = 0; ch < channels; ch++) {
						for (int x = 0; x < width; x++) {
							dataBytes[ch][y][x] = (byte)(((BufferedImage)frameData[1]).getRaster().getSample(x, y, ch));
						}
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(dataBytes));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
				dataBytes = null;
			}
		}
		else if ((dataType == DataBuffer.TYPE_SHORT) || (dataType == DataBuffer.TYPE_USHORT)) {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : constructing 16-bits INTEGER databuffer..");
			offset = ushortOffset;
			offsetComment = "offset data range to that of unsigned short";
			scaleComment = "scaling to 16bit";
			// create IHDU and store frame
			if (channels == 1) {
				short[][] shortFrame = new short[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// With scale 1, a sample of 40000 becomes 40000-32768 = 7232 and a sample
						// of 0 becomes -32768. A reader adding BZERO 32768 gets the samples back.
						// With another scale the offset is divided by it: scale 2 and sample 40000
						// give (80000-32768)/2 = 23616.
						shortFrame[y][x] = (short)((scale*((BufferedImage)frameData[1]).getRaster().getSample(x, y, 0)-ushortOffset)/scale);
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(shortFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
				shortFrame = null;
			}
			else {
				short[][][] shortFrame = new short[channels][height][width];
				for (int y = 0; y < height; y++) {
					for (int ch = 0; ch < channels; ch++) {
						for (int x = 0; x < width; x++) {
							shortFrame[ch][y][x] = (short)((scale*((BufferedImage)frameData[1]).getRaster().getSample(x, y, ch)-ushortOffset)/scale);
						}
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(shortFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
				shortFrame = null;
			}
		}
		else if (dataType == DataBuffer.TYPE_INT) {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : constructing 32-bits INTEGER databuffer..");
			offset = uintOffset;
			offsetComment = "offset data range to that of unsigned int";
			scaleComment = "scaling to 32bit";
			if (channels == 1) {
				// Sample 0 is stored as 0-2147483648 = -2147483648, the lowest int, and maps back
				// to 0 through BZERO 2147483648.
				int[][] intFrame = new int[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// the sample is read as unsigned before the 2^31 offset is taken off, so
						// int storage plus BZERO 2147483648 can represent unsigned 32-bit values.
						intFrame[y][x] = (int)((scale*(((BufferedImage)frameData[1]).getRaster().getSample(x, y, 0) & 0xFFFFFFFFL)-uintOffset)/scale);
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(intFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}
			else {
				int[][][] intFrame = new int[channels][height][width];
				for (int y = 0; y < height; y++) {
					for (int ch = 0; ch < channels; ch++) {
						for (int x = 0; x < width; x++) {
							intFrame[ch][y][x] = (int)((scale*(((BufferedImage)frameData[1]).getRaster().getSample(x, y, ch) & 0xFFFFFFFFL)-uintOffset)/scale);
						}
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(intFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_FLOAT) {
			// Float samples are copied unchanged. BSCALE still carries the scale factor, and BZERO
			// is 0.
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : constructing 32-bits FLOAT databuffer..");
			offsetComment = "no offset";
			scaleComment = "scale factor";
			// create IHDU and store frame
			if (channels == 1) {
				float[][] floatFrame = new float[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						floatFrame[y][x] = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, 0);
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(floatFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}
			else {
				float[][][] floatFrame = new float[channels][height][width];
				for (int y = 0; y < height; y++) {
					for (int ch = 0; ch < channels; ch++) {
						for (int x = 0; x < width; x++) {
							floatFrame[ch][y][x] = ((BufferedImage)frameData[1]).getRaster().getSampleFloat(x, y, ch);
						}
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(floatFrame));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}
		}
		else if (dataType == DataBuffer.TYPE_DOUBLE) {
			// Double samples are copied unchanged through getSampleDouble. BSCALE carries the
			// scale factor, and BZERO is 0.
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : constructing 64-bits DOUBLE databuffer..");
			offsetComment = "no offset";
			scaleComment = "scale factor";
			// create IHDU and store frame
			if (channels == 1) {
				double[][] dataSamples = new double[height][width];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						dataSamples[y][x] = ((BufferedImage)frameData[1]).getRaster().getSampleDouble(x, y, 0);
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(dataSamples));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}
			else {
				double[][][] dataSamples = new double[channels][height][width];
				for (int y = 0; y < height; y++) {
					for (int ch = 0; ch < channels; ch++) {
						for (int x = 0; x < width; x++) {
							dataSamples[ch][y][x] = ((BufferedImage)frameData[1]).getRaster().getSampleDouble(x, y, ch);
						}
					}
					setProgress(Math.min((int)(5+65*(y+1.0)/height), 100));
				}
				data = new Fits();
				try {
					data.addHDU(FitsFactory.hduFactory(dataSamples));
				}
				catch (FitsException e) {
					e.printStackTrace();
				}
			}			
		}
		// A cancellation during the pixel copy returns here, before any file is opened.
		if (isCancelled())
    		return null; 
		setProgress(Math.min(70, 100));
		// modify FITS header and save frame
		try {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : creating FITS HEADER...");
			
			// The header edited is the one of the first HDU held by data, so each keyword added
			// below lands in the header that is written at the end.
			Header header = data.read()[0].getHeader();						
			// add scaling values for fits
			if (!(frameType.equals(TalbeVik.frameTypes[6]))) {
	            header.addValue("BSCALE", scale, scaleComment);
	            header.addValue("BZERO", offset, offsetComment);
			}
				
			// add creation date and time in UTC
			String dateDesc = "creation date of "+frameType;
			// DATE is the moment of writing in UTC, as yyyy-MM-dd, a T and HH:mm:ss. Both
			// formatters are set to the UTC zone, so the local zone does not affect the value.
			TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
			DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat utcTimeFormat = new SimpleDateFormat("HH:mm:ss");
			utcDateFormat.setTimeZone(utcTimeZone);
			utcTimeFormat.setTimeZone(utcTimeZone);
			Date nowUtc = new Date();
			String dateString = utcDateFormat.format(nowUtc).substring(0, 10);
			String timeString = utcTimeFormat.format(nowUtc);
			dateString = dateString+"T"+timeString;
			header.addValue("DATE", dateString, dateDesc);
			// DATE-OBS is written only when a raw observation date was given.
			if (dateObs != null) {
				String dateObsDesc = "observation date of "+frameType;
				// A longer dateObs is read as "yyyy:MM:dd HH:mm:ss". The colons in the date part
				// become dashes and the time is taken from characters 11..18, so "2020:01:02
				// 03:04:05" becomes "2020-01-02T03:04:05". A shorter value is written unchanged. A
				// value of 12 to 18 characters keeps only the time characters it has.
				if (dateObs.length() > 11) {
					dateString = dateObs.substring(0, 10).replace(":","-");
					timeString = dateObs.substring(11, Math.min(19, dateObs.length()));
					dateString = dateString+"T"+timeString;
					header.addValue("DATE-OBS", dateString, dateObsDesc);
				}
				else {
					header.addValue("DATE-OBS", dateObs, dateObsDesc);
				}
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(71, 100));
			// processing software
			header.addValue("SOFTWARE", "Astro Pixel Processor by Northwind Imaging", "software");
			header.addValue("VERSION", "1.071-beta", "Astro Pixel Processor version");
						
			// add frame type
			if(frameType.equals(CalibrationOptions.calibratedLight)) {
				header.addValue("CALLIGHT", frameType, "calibrated light frame");
			}
			// Only the first match in this chain adds CALFRAME or INTEGRAT. Indexes 7, 8, 12, 9,
			// 10 and 6 are tested in that order.
			if (frameType.equals(TalbeVik.frameTypes[7])) {
				//flat frame created by TalbeVik
				header.addValue("CALFRAME", frameType, "master flat frame");
			}
			else if (frameType.equals(TalbeVik.frameTypes[8])) {
				//dark frame created by TalbeVik
				header.addValue("CALFRAME", frameType, "master dark frame");
			}
			else if (frameType.equals(TalbeVik.frameTypes[12])) {
				//dark flat frame created by TalbeVik
				header.addValue("CALFRAME", frameType, "master dark flat frame");
			}
			else if (frameType.equals(TalbeVik.frameTypes[9])) {
				//bias frame created by TalbeVik
				header.addValue("CALFRAME", frameType, "master bias frame");
			}
			else if (frameType.equals(TalbeVik.frameTypes[10])) {
				//integration of light frames created by TalbeVik
				header.addValue("INTEGRAT", frameType, "integration of light frames");
			}
			else if (frameType.equals(TalbeVik.frameTypes[6])) {
				//bad pixel map created by TalbeVik
				String bpmDsc = "bad pixel map for instrument "+this.instrument;
				header.addValue("CALFRAME", frameType, bpmDsc);
			}
			// Indexes 4, 13, 14 and 15 are tested independently, and each adds its own keyword on
			// a match.
			if (frameType.equals(TalbeVik.frameTypes[4])) {
				//processed frame created by TalbeVik
				header.addValue("FRAME", frameType, "frame was processed by Astro Pixel Processor");
			}
			if (frameType.equals(TalbeVik.frameTypes[13])) {
				//rejection map created by Astro Pixel Processor
				header.addValue("REJ-MAP", frameType, "rejection map of integration process");
			}
			if (frameType.equals(TalbeVik.frameTypes[14])) {
				//normalization map created by Astro Pixel Processor
				header.addValue("NOR-MAP", frameType, "normalization map of integration process");
			}
			if (frameType.equals(TalbeVik.frameTypes[15])) {
				//weight map created by Astro Pixel Processor
				header.addValue("WEI-MAP", frameType, "weight map of integration process");
			}
			// add instrument name
			if (instrument != null)
				header.addValue("INSTRUME", instrument, "instrument name");
			// determine and add Color Filter Array pattern
			String cfaDesc = "Color Filter Array pattern";
			// cfaPattern must be non-null. Only the empty string falls back to defaultCfaPattern,
			// and that default is written whatever its value.
			if (!cfaPattern.equals("")) {
				header.addValue("CFAIMAGE", cfaPattern, cfaDesc);
			}
			else {
				header.addValue("CFAIMAGE", defaultCfaPattern, cfaDesc);
			}
			// add gain or ISO related value
			header.addValue("GAIN", (Math.round(gain*100000d)/100000d), "gain or ISO depending on instrument");
			// add exposure time in seconds
			double expoTime = Math.round(exposureTime*100000d)/100000d;
			if (expoTime != 0)
				header.addValue("EXPTIME", expoTime, "exposure time (s)");
			// add filter names
			if (isCancelled())
	    		return null; 
			// FILTNUM gives the count, and FILTER-1..FILTER-n follow in array order. An empty
			// array writes FILTNUM 0 and no names.
			if (filterNames != null) {
				int filterNumber = filterNames.length;
				header.addValue("FILTNUM", filterNumber, "data applicable to "+filterNumber+" filters");
				for (int f = 0; f < filterNumber; f++) {
					header.addValue("FILTER-"+(f+1), filterNames[f], "indicates which filter was used to capture this data");
				}
			}
			// add session names
			if (sessionNames != null) {
				int sessionNumber = sessionNames.length;
				header.addValue("SESSNUM", sessionNumber, "data applicable to "+sessionNumber+" sessions");
				for (int s = 0; s < sessionNames.length; s++) {
					header.addValue("SESSIO-"+(s+1), sessionNames[s], "indicates in/for which session this data was captured");
				}
			}
			setProgress(Math.min(72, 100));
			// add calibration, location, background, scale values and noise level
			String channelDescription = null;
			// A single value is written as CALIB with no suffix. Two or more become CALIB-1,
			// CALIB-2 and so on, so readers must handle both forms.
			if (calibrationValues != null) {
				if (calibrationValues.length == 1)
					header.addValue("CALIB", calibrationValues[0], "calibration value");
				else {
					for (int cal = 0; cal < calibrationValues.length; cal++) {
						channelDescription = "calibration value of channel "+(cal+1);
						header.addValue("CALIB-"+(cal+1), calibrationValues[cal], channelDescription);
						channelDescription = null;
					}
				}				
			}	
			// LOK-n, SCALE-n, NOISE-n and SNR-n get the text returned by
			// ScientificFormatter.formatScientific with 9, written as string values. CBG-n below
			// is written as a plain double.
			if (locationValues != null) {
				for (int loc = 0; loc < locationValues.length; loc++) {
					channelDescription = "lokation of channel "+(loc+1);
					header.addValue("LOK-"+(loc+1), ScientificFormatter.formatScientific(locationValues[loc], 9), channelDescription);
					channelDescription = null;
				}	
			}	
			if (backgroundValues != null) {
				for (int bgroundval = 0; bgroundval < backgroundValues.length; bgroundval++) {
					channelDescription = "calibrated background of channel "+(bgroundval+1);
					header.addValue("CBG-"+(bgroundval+1), backgroundValues[bgroundval], channelDescription);
					channelDescription = null;
				}	
			}	
			if (dispersionValues != null) {
				for (int disp = 0; disp < dispersionValues.length; disp++) {
					channelDescription = "dispersion of channel "+(disp+1);
					header.addValue("SCALE-"+(disp+1), ScientificFormatter.formatScientific(dispersionValues[disp], 9), channelDescription);
					channelDescription = null;
				}	
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(73, 100));
			if (noiseLevels != null) {
				for (int noise = 0; noise < noiseLevels.length; noise++) {
					channelDescription = "noise level of channel "+(noise+1);
					header.addValue("NOISE-"+(noise+1), ScientificFormatter.formatScientific(noiseLevels[noise], 9), channelDescription);
					channelDescription = null;
				}	
			}
			if (snrValues != null) {
				for (int snr = 0; snr < snrValues.length; snr++) {
					channelDescription = "Signal to Noise Ratio of channel "+(snr+1);
					header.addValue("SNR-"+(snr+1), ScientificFormatter.formatScientific(snrValues[snr], 9), channelDescription);
					channelDescription = null;
				}	
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(75, 100));
			// Keywords are grouped by kind: first every medNR-n, then medENR-n, refNR-n and
			// refENR-n. Each row must have at least four values.
			if (noiseReductions != null) {
				for (int nr = 0; nr < noiseReductions.length; nr++) {
					channelDescription = "median noise reduction, channel "+(nr+1);
					header.addValue("medNR-"+(nr+1), ScientificFormatter.formatScientific(noiseReductions[nr][0], 9), channelDescription);
					channelDescription = null;
				}
				for (int enr = 0; enr < noiseReductions.length; enr++) {
					channelDescription = "effective median noise reduction, channel "+(enr+1);
					header.addValue("medENR-"+(enr+1), ScientificFormatter.formatScientific(noiseReductions[enr][1], 9), channelDescription);
					channelDescription = null;
				}
				for (int rnr = 0; rnr < noiseReductions.length; rnr++) {
					channelDescription = "reference noise reduction, channel "+(rnr+1);
					header.addValue("refNR-"+(rnr+1), ScientificFormatter.formatScientific(noiseReductions[rnr][2], 9), channelDescription);
					channelDescription = null;
				}
				for (int erh = 0; erh < noiseReductions.length; erh++) {
					channelDescription = "effective reference noise reduction, channel "+(erh+1);
					header.addValue("refENR-"+(erh+1), ScientificFormatter.formatScientific(noiseReductions[erh][3], 9), channelDescription);
					channelDescription = null;
				}
			}	
			// Keywords are MEAN, MED, SIGMA and NOISE, each followed directly by the row's index-4
			// string with no dash. The comment text appends the same string with no space.
			if (channelStatistics != null) {
				for (int c = 0; c < channelStatistics.length; c++) {
					channelDescription = "mean of channel"+((String)channelStatistics[c][4]);
					header.addValue("MEAN"+((String)channelStatistics[c][4]), ScientificFormatter.formatScientific(((Double)channelStatistics[c][0]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				for (int c = 0; c < channelStatistics.length; c++) {
					channelDescription = "median of channel"+((String)channelStatistics[c][4]);
					header.addValue("MED"+((String)channelStatistics[c][4]), ScientificFormatter.formatScientific(((Double)channelStatistics[c][1]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				for (int c = 0; c < channelStatistics.length; c++) {
					channelDescription = "standard deviation of channel"+((String)channelStatistics[c][4]);
					header.addValue("SIGMA"+((String)channelStatistics[c][4]), ScientificFormatter.formatScientific(((Double)channelStatistics[c][2]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				for (int c = 0; c < channelStatistics.length; c++) {
					channelDescription = "MRS gaussian noise estimate of channel"+((String)channelStatistics[c][4]);
					header.addValue("NOISE"+((String)channelStatistics[c][4]), ScientificFormatter.formatScientific(((Double)channelStatistics[c][3]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				// NUMFRAME is taken from channelStatistics[0][5] only for frameTypes[8], [9] and
				// [12], so other frame types do not need index 5.
				if (frameType.equals(TalbeVik.frameTypes[8]))
					header.addValue("NUMFRAME", ((Integer)channelStatistics[0][5]).intValue(), "# number of frames used in MasterDark creation");
				else if (frameType.equals(TalbeVik.frameTypes[9]))
					header.addValue("NUMFRAME", ((Integer)channelStatistics[0][5]).intValue(), "# number of frames used in MasterBias creation");
				else if (frameType.equals(TalbeVik.frameTypes[12]))
					header.addValue("NUMFRAME", ((Integer)channelStatistics[0][5]).intValue(), "# number of frames used in MasterDarkFlat creation");
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(76, 100));
			// LOK, SCALE and NOISE are each followed directly by the row's index-3 string.
			// NUMFRAME is always read from flatStatistics[0][4], so the array needs at least one
			// row.
			if (flatStatistics != null) {
				for (int f = 0; f < flatStatistics.length; f++) {
					channelDescription = "lokation of channel"+((String)flatStatistics[f][3]);
					header.addValue("LOK"+((String)flatStatistics[f][3]), ScientificFormatter.formatScientific(((Double)flatStatistics[f][0]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				for (int f = 0; f < flatStatistics.length; f++) {
					channelDescription = "dispersion/scale of channel"+((String)flatStatistics[f][3]);
					header.addValue("SCALE"+((String)flatStatistics[f][3]), ScientificFormatter.formatScientific(((Double)flatStatistics[f][1]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				for (int f = 0; f < flatStatistics.length; f++) {
					channelDescription = "MRS gaussian noise estimate of channel"+((String)flatStatistics[f][3]);
					header.addValue("NOISE"+((String)flatStatistics[f][3]), ScientificFormatter.formatScientific(((Double)flatStatistics[f][2]).doubleValue(), 9), channelDescription);
					channelDescription = null;
				}
				header.addValue("NUMFRAME", ((Integer)flatStatistics[0][4]).intValue(), "# number of frames used in MasterFlat creation");
			}
			// Counts are written as integers. Kappa values and percentages are turned into text
			// with the formatters held by TalbeVik, so those keywords carry string values.
			if (badPixelStatistics != null) {
				header.addValue("NPIX", ((Integer)badPixelStatistics[8]).intValue(), "raw number of pixels");
				header.addValue("HOTKAPPA", TalbeVik.kappaFormat.format(((Double)badPixelStatistics[9]).doubleValue()), "kappa value used for hot pixel determination");
				header.addValue("COLDFRAC", TalbeVik.kappaFormat.format(((Double)badPixelStatistics[10]).doubleValue()), "percentage used for cold pixel determination");
				// When index 13 is true, the column kappas at 14 and 15 are written. When it is
				// false, BADCLM is set to disabled and those two positions are never read.
				if (((Boolean)badPixelStatistics[13]).booleanValue() == true) {
					header.addValue("BADCLM", "enabled", "bad column detection was enabled");
					header.addValue("COLCLMKP", TalbeVik.columnKappaFormat.format(((Double)badPixelStatistics[14]).doubleValue()), "kappa value used for cold column detection");
                    header.addValue("HOTCLMKP", TalbeVik.columnKappaFormat.format(((Double)badPixelStatistics[15]).doubleValue()), "kappa value used for hot column detection"); 
				}
				else
					header.addValue("BADCLM", "disabled", "bad column detection was not enabled");
				header.addValue("NBADPIX", ((Integer)badPixelStatistics[0]).intValue(), "number of bad pixels");
				header.addValue("PBADPIX", TalbeVik.percentFormat.format(((Double)badPixelStatistics[1]).doubleValue()), "percentage of bad pixels");
				header.addValue("NHOTPIX", ((Integer)badPixelStatistics[2]).intValue(), "number of hot pixels");
				header.addValue("PHOTPIX", TalbeVik.percentFormat.format(((Double)badPixelStatistics[3]).doubleValue()), "percentage of hot pixels");
				header.addValue("NCOLDPIX", ((Integer)badPixelStatistics[4]).intValue(), "number of cold pixels");
				header.addValue("PCOLDPIX", TalbeVik.percentFormat.format(((Double)badPixelStatistics[5]).doubleValue()), "percentage of cold pixels");
				header.addValue("NLINPIX", ((Integer)badPixelStatistics[6]).intValue(), "number of linear pixels");
				header.addValue("PLINPIX", TalbeVik.percentFormat.format(((Double)badPixelStatistics[7]).doubleValue()), "percentage of linear pixels");
				header.addValue("NUMDARKS", ((Integer)badPixelStatistics[11]).intValue(), "# of dark frames used in creation of the BPM");
				header.addValue("NUMFLATS", ((Integer)badPixelStatistics[12]).intValue(), "# of flat frames used in creation of the BPM");
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(77, 100));
			// Writes LNC-DEG as the given string, then one LNCRMS-n per RMS value, then LNC-ITER.
			if (localNormalizationData != null) {
				double[] lncRMS = (double[])localNormalizationData[0];
				String numCoefficients = (String)localNormalizationData[1];
				int numIterations = ((Integer)localNormalizationData[2]).intValue();
					header.addValue("LNC-DEG", numCoefficients, "Local Normalization Correction degree");
					for (int i = 0; i < lncRMS.length; i++) {
						channelDescription = "Local Normalization Correction RMS of channel "+(i+1);
						header.addValue("LNCRMS-"+(i+1), ScientificFormatter.formatScientific(lncRMS[i], 9), channelDescription);
						channelDescription = null;
					}
					header.addValue("LNC-ITER", numIterations, "Local Normalization Correction iterations");
				lncRMS = null;
				numCoefficients = null;
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(78, 100));
			// Needs at least two rows. N-MED-n keywords come first, then N-SIG-n, and each loop
			// runs over its own row's length.
			if (normalizationErrors != null) {
				double [] normalizationMedians = normalizationErrors[0];
				double [] normalizationSigmas = normalizationErrors[1];
				for (int j = 0; j < normalizationMedians.length; j++) {
					channelDescription = "median of normalization errors of channel "+(j+1);
					header.addValue("N-MED-"+(j+1), ScientificFormatter.formatScientific(normalizationMedians[j], 9), channelDescription);
					channelDescription = null;
				}
				for (int j = 0; j < normalizationSigmas.length; j++) {
					channelDescription = "st. dev. of normalization errors of channel "+(j+1);
					header.addValue("N-SIG-"+(j+1), ScientificFormatter.formatScientific(normalizationSigmas[j], 9), channelDescription);
					channelDescription = null;
				}
				normalizationMedians = null;
				normalizationSigmas = null;
			}
			if (isCancelled())
	    		return null; 
			setProgress(Math.min(80, 100));
			
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : writing to disc...");
			
			// The file is opened read-write and the HDU is written from its start. IOException and
			// FitsException are rethrown, so done() reports the failure instead of success.
			BufferedFile bf = new BufferedFile(filePath, "rw");
			data.write(bf);
			bf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			// Wrapping the exception makes doInBackground fail. SwingWorker keeps the failure, and
			// get() in done() rethrows it as an ExecutionException, which opens the error dialog.
			throw new RuntimeException(e);
		}
		catch (FitsException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// A cancellation that arrives after writing still returns null here, while the written
		// file stays on disk.
		if (isCancelled())
    		return null; 
		setProgress(Math.min(100, 100));
		
		// This File becomes the worker's result, which get() returns.
		return new File(filePath);
    }

	/**
	 * Runs on the event dispatch thread once doInBackground has finished or the worker has been
	 * cancelled. get() rethrows the outcome, and exactly one of the four branches logs it.
	 */
	@Override
	public void done() {
		try {
			get();
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : finished successfully");
		} catch (InterruptedException e) {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : was interrupted");
		} catch (ExecutionException e) {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : encountered an execution exception");
			// Only an execution failure, such as a wrapped IO or FITS error, opens the dialog.
			// Interruption and cancellation are only logged.
			WorkerErrorDialog.showWorkerError(e, new String("FitsImageSaver"));
		} catch (CancellationException e) {
			ConsolePanel.writeLine("FITS FRAME SAVER: "+filePath+" : was cancelled");
		}
		// release memory
		frameData = null;
		// The references are cleared only after the outcome has been logged. filePath, filterNames
		// and sessionNames stay set.
		frameType = null;
		defaultCfaPattern = null;
		cfaPattern = null;
		dateObs = null;
		instrument = null;
		calibrationValues = null;
		locationValues = null;
		dispersionValues = null;  
		noiseLevels = null;
		snrValues = null;
		noiseReductions = null;
		channelStatistics = null;
		flatStatistics = null;
		badPixelStatistics = null;
		localNormalizationData = null;
		normalizationErrors = null;
		backgroundValues = null;
	}

	/**
	 * Runs on a SwingWorker background thread. The File it returns, or null after cancellation, is
	 * what get() yields in done().
	 */
	@Override
	protected Object doInBackground() {
		return writeFitsFrame();
	}
}
