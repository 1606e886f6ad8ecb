/*
 * Loads one FITS file into the inherited extraData array: a BufferedImage in slot 1 plus header
 * metadata in other numbered slots. It reads every HDU, then either converts the first image HDU
 * or merges three 2-D planes into one RGB image. The file is then sent down one of two pipelines:
 * plain images go through calibration and normalization, while CFA data is first packed into a
 * three-band raster and finally passed through CfaHoleFixer and CFAImageCreator. Each heavy step
 * is a worker submitted to a WorkerPools pool and polled until done, with its progress mapped into
 * a fixed band of this task's 0 to 100 scale. Several workers receive extraData itself and some
 * return a replacement array, which then becomes extraData for the following steps. Failures show
 * a dialog and cancel the task, and the next cancellation check makes loadData return null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBufferDouble;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.ImageHDU;
import nom.tam.fits.PaddingException;
import nom.tam.image.compression.hdu.CompressedImageHDU;
import nom.tam.util.Cursor;

/**
 * All work happens in loadData, reached through doInBackground. The constructor only stores
 * settings, and isCfa is recomputed at the start of every run.
 */
final class FitsLoader extends ImageLoaderTask {

	/**
	 * Decides which of the two pipelines runs after conversion. It starts from forceCfa and is
	 * then switched on or off by header keywords and by the shape of the image HDUs.
	 */
	private boolean isCfa;

	/**
	 * Maps the index of a pixel inside its 2x2 cell, (y % 2) * 2 + (x % 2), to the band 0, 1 or 2
	 * of the packed RGB raster it is written to. For rggbPattern, (0,0) gives band 0, (1,0) and
	 * (0,1) give band 1, and (1,1) gives band 2. loadData builds arrays with the same contents
	 * inline rather than reading these fields.
	 */
	public static final int[] rggbPattern = { 0, 1, 1, 2 };
	public static final int[] gbrgPattern = { 1, 2, 0, 1 };
	public static final int[] bggrPattern = { 2, 1, 1, 0 };
	public static final int[] grbgPattern = { 1, 0, 2, 1 };

	/**
	 * 255, 65535 and 4294967295. The CFA branches store them in slot 23 as the top of the sample
	 * range for 8-bit, 16-bit and 32-bit integer data. The 32-bit value exceeds int, hence the
	 * long.
	 */
	private static final short MAX_8BIT = (short) (Math.pow(2.0, 8.0) - 1.0);
	private static final int MAX_16BIT = (int) (Math.pow(2.0, 16.0) - 1.0);
	private static final long MAX_32BIT = (long) (Math.pow(2.0, 32.0) - 1.0);

	// The settings under the names that loadData reads them by, taken from the inherited fields
	// that hold the callers' values.
	private boolean adaptivePedestal;
	private File biasFile;
	private String biasImageType;
	private File darkFile;
	private String darkImageType;
	private File flatFile;
	private String flatImageType;
	private File badPixelMapFile;
	private String badPixelMapImageType;
	private boolean scaleDark;
	private double[] darkScaleFactors;
	private String demosaicAlgorithm;
	private Object[] normalizationData;
	private int frameIndex;
	private String normalizationMethod;
	private String cfaPatternName;

	/**
	 * Passes every setting to ImageLoaderTask unchanged and then keeps private copies of the ones
	 * loadData hands to the calibration and normalization workers. No file is read here.
	 */
	public FitsLoader(File file, double blackPoint, double whitePoint, double gamma,
			boolean autoStretch, String demosaicAlgorithm, String cfaPatternName, boolean forceCfa, boolean showProgress,
			boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap, File badPixelMapFile,
			String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat, File flatFile,
			String flatImageType, boolean applyRegistration, Object[][][] registrationTable, int frameIndex,
			Object[] normalizationData, String normalizationMethod, String keywordF, boolean normalize, boolean drizzle,
			boolean bayerDrizzle, double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH,
			String blendMode, String resamplerName, String compositionType, String compositionOperation, boolean blendEnabled, double blendWeight,
			String frameType, boolean scaleDark, double[] darkScaleFactors, boolean flagO) {
		super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm,
				cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap,
				badPixelMapFile, badPixelMapImageType, useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration,
				registrationTable, frameIndex, normalizationData, normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle,
				pixelScale, drizzleScale, dropShape, multiBandBlend, keywordH, blendMode, resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType,
				scaleDark, darkScaleFactors, flagO);
		// autoStretch is what every LightFrameCalibrator receives as its adaptive pedestal flag.
		this.adaptivePedestal = autoStretch;
		this.biasFile = biasFile;
		this.biasImageType = biasImageType;
		this.darkFile = darkFile;
		this.darkImageType = darkImageType;
		this.flatFile = flatFile;
		this.flatImageType = flatImageType;
		this.badPixelMapFile = badPixelMapFile;
		this.badPixelMapImageType = badPixelMapImageType;
		this.scaleDark = scaleDark;
		this.darkScaleFactors = darkScaleFactors;
		this.demosaicAlgorithm = demosaicAlgorithm;
		this.normalizationData = normalizationData;
		this.frameIndex = frameIndex;
		this.normalizationMethod = normalizationMethod;
		this.cfaPatternName = cfaPatternName;
	}

	/**
	 * Runs the whole load on the worker thread and returns the filled extraData array, or null as
	 * soon as a cancellation check sees the task cancelled. Progress climbs through fixed
	 * milestones (19, 22, 25, then 65 to 100), so every later step assumes the earlier ones have
	 * already filled their slots.
	 */
	@Override
	public Object[] loadData() {
		if (isCancelled()) {
			return null;
		}
		// Nothing later in this method writes slot 2.
		this.extraData[2] = 1; 

		// The forceCfa flag is the starting CFA state. CFAIMAGE can
		// switch it on, and axis counts, the STACK or INTEGRAT keywords, or an autodetected
		// calibration frame can switch it off.
		this.isCfa = this.forceCfa;

		BasicHDU[] hdu = null;
		if (isCancelled()) {
			return null;
		}
		// These are static settings of the FITS library, so they stay in force for every later
		// Fits read in the process, not just this file. One lets malformed header cards be
		// repaired, the other lets trailing bytes after the last HDU be ignored.
		FitsFactory.setAllowHeaderRepairs(true);
		FitsFactory.setAllowTerminalJunk(true);
		Fits fitstest = null;
		try {
			// A 1 MiB (2^20 byte) buffer sits in front of the file stream while the library reads
			// it.
			InputStream in = new BufferedInputStream(new FileInputStream(this.file), 1048576);
			fitstest = new Fits(in);
			// read() returns every HDU in the file at once, primary first, so all later loops
			// index this same array.
			hdu = fitstest.read();
			fitstest.close();
			fitstest = null;
			in.close();
			in = null;
		} catch (PaddingException pe) {
			// A PaddingException means the last HDU ended before its padding. The truncated HDU it
			// carries is added and the HDU array read again, so a file short only of its final
			// padding still loads.
			try {
				fitstest.addHDU(pe.getTruncatedHDU());
				hdu = fitstest.read();
			} catch (FitsException e) {
				FitsErrorDialog.showFitsError(e, this.file);
				// Errors never leave loadData as exceptions. Each handler reports through a
				// dialog, calls cancel(true), and the isCancelled check that follows turns this
				// into a null result.
				cancel(true);
			}
		} catch (FitsException e) {
			FitsErrorDialog.showFitsError(e, this.file);
			cancel(true);
		} catch (IOException e) {
			IOErrorDialog.showIOError(e, this.file);
			cancel(true);
		}

		fitstest = null;
		if (isCancelled()) {
			return null;
		}
		// These three arrays run parallel to hdu. isValidHDU starts all false, so only HDUs the
		// loop below accepts are ever converted.
		boolean[] isCompressed = new boolean[hdu.length];
		boolean[] isValidHDU = new boolean[hdu.length];
		int[][] axes = new int[hdu.length][];
		int countZImages = 0;
		int countXImages = 0;
		int imageMode = -1;
		boolean imageHDUFound = false;
		boolean hdusNotCompatible = false;
		try {
			// An HDU with no axes is skipped. A compressed HDU counts toward countZImages, the
			// primary HDU toward countXImages, and a later uncompressed HDU counts only if its
			// XTENSION value contains "IMAGE".
			for (int i = 0; i < hdu.length; i++) {
				isCompressed[i] = false;
				axes[i] = hdu[i].getAxes();
				if (axes[i] != null) {
					// ZIMAGE marks a tile-compressed image stored in a table extension. When it is
					// true the HDU is counted once, as compressed, and the uncompressed test below
					// is skipped.
					if (hdu[i].getHeader().containsKey("ZIMAGE")) {
						isCompressed[i] = hdu[i].getHeader().getBooleanValue("ZIMAGE");
						if (isCompressed[i]) {
							countZImages++;
							isValidHDU[i] = true;
							imageHDUFound = true;
						}
					}
					if (!isCompressed[i]) {
						// The primary HDU has no XTENSION keyword, so it is accepted without that
						// test.
						if (i != 0) {
							if (hdu[i].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
								countXImages++;
								isValidHDU[i] = true;
								imageHDUFound = true;
							}
						} else {
							countXImages++;
							isValidHDU[i] = true;
							imageHDUFound = true;
						}
					}
				}
			}
		} catch (FitsException e) {
			FitsErrorDialog.showFitsError(e, this.file);
			cancel(true);
		}

		// With no accepted HDU there is nothing to convert, so the user is warned and the task
		// cancelled.
		if (!imageHDUFound) {
			JTextArea area = new JTextArea();
			area.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
			area.append("or is locked by another process" + System.lineSeparator());
			WarningDialog warningD = new WarningDialog();
			warningD.showFileWarning(area, this.file);
			area = null;
			cancel(true);
		}

		if (isCancelled()) {
			return null;
		}

		// Three HDUs of one kind, all 2-D, are kept for RGB merging. Three HDUs where any has
		// another axis count, or one, two or more than three of a kind, mark the file
		// incompatible. For example, countXImages of 2 forces single-image mode, and only the
		// first valid HDU is loaded.
		if ((countZImages == 3) | (countXImages == 3)) {
			boolean rgb = true;
			for (int i = 0; i < axes.length; i++) {
				if (axes[i] != null) {
					if (axes[i].length != 2) {
						rgb = false;
					}
				}
			}
			if (!rgb) {
				hdusNotCompatible = true;
			}
		} else {
			if ((countZImages > 3) | (countXImages > 3)) {
				hdusNotCompatible = true;
			} else if ((countZImages == 1) | (countXImages == 1)) {
				hdusNotCompatible = true;
			} else if ((countZImages == 2) | (countXImages == 2)) {
				hdusNotCompatible = true;
			}

		}
		// Compressed counts take precedence: a file with any compressed image takes its mode from
		// countZImages.
		if (countZImages > 0) {
			imageMode = countZImages;
		} else if (countXImages > 0) {
			imageMode = countXImages;
		}
		// Incompatible files are always loaded as a single image, whatever the counts were.
		if (hdusNotCompatible) {
			imageMode = 1;
		}

		// Slot 0 becomes a text dump: the HDU count, then every header card on its own line
		// prefixed "HDU<n> - ". The cancellation check inside the loop lets a huge header be
		// abandoned early.
		this.extraData[0] = "FITS HDUs: " + hdu.length;
		for (int i = 0; i < hdu.length; i++) {
			Cursor c = hdu[i].getHeader().iterator();
			// HDU numbers in the dump are 1-based, so the primary appears as HDU1.
			int all = i + 1;
			while (c.hasNext()) {
				if (isCancelled()) {
					return null;
				}
				this.extraData[0] = this.extraData[0] + System.getProperty("line.separator") + "HDU" + (all) + " - "
						+ c.next().toString();
			}
		}

		// Invalid HDUs keep these defaults: -1 for bit depth and axis count, and a scale of 1 with
		// zero offset.
		int[] bitpix = new int[hdu.length];
		int[] naxis = new int[hdu.length];
		double[] bscale = new double[hdu.length];
		double[] bzero = new double[hdu.length];
		for (int i = 0; i < hdu.length; i++) {
			bitpix[i] = -1;
			naxis[i] = -1;
			bscale[i] = 1.0d;
			bzero[i] = 0.0d;
		}

		// After this loop, header refers to the last valid HDU. Every keyword read below
		// (CFAIMAGE, statistics, CALFRAME, FLIPSTAT and the rest) comes from that one header.
		Header header = null;
		int modeToConvert = 0;
		for (int i = 0; i < hdu.length; i++) {
			if (isValidHDU[i]) {
				header = hdu[i].getHeader();
				if (!isCompressed[i]) {
					// Uncompressed HDUs describe themselves with BITPIX and NAXIS, while
					// compressed ones hold the image's values in ZBITPIX and ZNAXIS. BSCALE and
					// BZERO are read under the same names in both cases.
					bitpix[i] = header.getIntValue("BITPIX", 0);
					naxis[i] = header.getIntValue("NAXIS", 0);
					bscale[i] = header.getDoubleValue("BSCALE", 1.0d);
					bzero[i] = header.getDoubleValue("BZERO", 0.0d);
				} else {
					bitpix[i] = header.getIntValue("ZBITPIX", 0);
					naxis[i] = header.getIntValue("ZNAXIS", 0);
					bscale[i] = header.getDoubleValue("BSCALE", 1.0d);
					bzero[i] = header.getDoubleValue("BZERO", 0.0d);
				}

				// Positive bit depths that fall between the standard sizes are rounded up, with
				// modeToConvert recording that this happened. For example 12 becomes 16, 24
				// becomes 32 and 48 becomes 64. 8, 16, 32, 64 and the negative floating-point
				// depths are left as they are.
				if (bitpix[i] > 8) {
					if (bitpix[i] < 16) {
						bitpix[i] = 16;
						modeToConvert = 1;
					} else if (bitpix[i] > 16) {
						if (bitpix[i] < 32) {
							bitpix[i] = 32;
							modeToConvert = 1;
						} else if (bitpix[i] > 32) {
							if (bitpix[i] < 64) {
								bitpix[i] = 64;
								modeToConvert = 1;
							}
						}
					}
				}
			}
		}
		// ImageInfo reads the file separately and fills slots 17 to 22 and 45. Slots 17 and 18 are
		// later cast to Double for the calibrator, and slot 21 is replaced by the measured width
		// and height in the CFA branches.
		ImageInfo iInfo = new ImageInfo();
		iInfo.loadImage(this.file, "FITS image");
		this.extraData[17] = iInfo.getIso();
		this.extraData[18] = iInfo.getExposureTime();
		this.extraData[19] = iInfo.getCameraModel();
		this.extraData[20] = iInfo.getDateTaken();
		this.extraData[21] = iInfo.getDimensions();
		this.extraData[22] = iInfo.getCfaPresence();
		this.extraData[45] = iInfo.getFrameType();
		iInfo.clear();
		iInfo = null;
		this.setProgress(19);
		if (isCancelled()) {
			return null;
		}
		// RGGB is the default pattern when neither the header nor the caller names one.
		int[] cfaPattern = { 0, 1, 1, 2 };
		String cfaString = "RGGB";
		String cfavalid = header.getStringValue("CFAIMAGE");
		if (cfavalid != null) {
			// The value "yes" turns CFA on but keeps whatever pattern is current, which is RGGB at
			// this point. Any value other than "yes" or the four pattern names leaves isCfa and
			// the pattern untouched.
			if (cfavalid.equals("yes")) {
				this.isCfa = true;
			} else if (cfavalid.equals("RGGB")) {
				this.isCfa = true;
				cfaPattern = new int[] { 0, 1, 1, 2 };
				cfaString = "RGGB";
			} else if (cfavalid.equals("GBRG")) {
				this.isCfa = true;
				cfaPattern = new int[] { 1, 2, 0, 1 };
				cfaString = "GBRG";
			} else if (cfavalid.equals("BGGR")) {
				this.isCfa = true;
				cfaPattern = new int[] { 2, 1, 1, 0 };
				cfaString = "BGGR";
			} else if (cfavalid.equals("GRBG")) {
				this.isCfa = true;
				cfaPattern = new int[] { 1, 0, 2, 1 };
				cfaString = "GRBG";
			}
		}
		this.setProgress(22);
		cfavalid = null;
		if (isCancelled()) {
			return null;
		}
		// The caller's pattern name overrides the header's whenever it is one of the four known
		// names; any other value keeps the header or default pattern. cfaPatternName must not be
		// null here.
		if (this.cfaPatternName.equals("RGGB")) {
			cfaPattern = new int[] { 0, 1, 1, 2 };
			cfaString = "RGGB";
		} else if (this.cfaPatternName.equals("GBRG")) {
			cfaPattern = new int[] { 1, 2, 0, 1 };
			cfaString = "GBRG";
		} else if (this.cfaPatternName.equals("BGGR")) {
			cfaPattern = new int[] { 2, 1, 1, 0 };
			cfaString = "BGGR";
		} else if (this.cfaPatternName.equals("GRBG")) {
			cfaPattern = new int[] { 1, 0, 2, 1 };
			cfaString = "GRBG";
		}

		// In single-image files, any HDU whose axes are not 2-D turns CFA off, since a mosaic is
		// read from band 0 of a flat frame. For example, a 3-D cube in the primary HDU is never
		// unpacked.
		if ((countZImages == 1) | (countXImages == 1)) {
			for (int i = 0; i < axes.length; i++) {
				if (axes[i] != null) {
					if (axes[i].length != 2) {
						this.isCfa = false;
					}
				}
			}
		}

		String[] list;
		// An absent FILTNUM reads as 0 and leaves slot 43 alone. Otherwise the names FILTER-1 to
		// FILTER-n fill slot 43 in order.
		if (header.getIntValue("FILTNUM") != 0) {
			int nfilt = header.getIntValue("FILTNUM");
			list = new String[nfilt];

			for (int n = 0; n < nfilt; n++) {
				list[n] = header.getStringValue("FILTER-" + (n + 1));
			}

			this.extraData[43] = list;
			list = null;
		}
		// SESSIO-1 to SESSIO-n fill slot 44 in the same way, sized by SESSNUM.
		if (header.getIntValue("SESSNUM") != 0) {
			int nsess = header.getIntValue("SESSNUM");
			list = new String[nsess];

			for (int n = 0; n < nsess; n++) {
				list[n] = header.getStringValue("SESSIO-" + (n + 1));
			}

			this.extraData[44] = list;
			list = null;
		}

		// Slot 5 holds one value from CALIB, or three values from CALIB-1 to CALIB-3. The
		// three-value form is checked second, so it wins when both are present.
		if (header.getDoubleValue("CALIB") != 0.0d) {
			double[] calibs = new double[1];
			calibs[0] = header.getDoubleValue("CALIB");
			this.extraData[5] = calibs;
			calibs = null;
		}
		if (header.getDoubleValue("CALIB-1") != 0.0d) {
			double[] calibs = new double[3];
			calibs[0] = header.getDoubleValue("CALIB-1");
			calibs[1] = header.getDoubleValue("CALIB-2");
			calibs[2] = header.getDoubleValue("CALIB-3");
			this.extraData[5] = calibs;
			calibs = null;
		}

		// A numeric value of exactly zero is treated as absent, so a stored zero never reaches
		// slot 38. Each later form overwrites the earlier one: the 3-value R, G, B form replaces
		// the single value, and the 4-value R, G1, G2, B form replaces both.
		if (header.getDoubleValue("MEAN") != 0.0d) {
			double[] medians = new double[1];
			medians[0] = header.getDoubleValue("MEAN");
			this.extraData[38] = medians;
			medians = null;
		}
		if (header.getDoubleValue("MEAN-G") != 0.0d) {
			double[] medians = new double[3];
			medians[0] = header.getDoubleValue("MEAN-R");
			medians[1] = header.getDoubleValue("MEAN-G");
			medians[2] = header.getDoubleValue("MEAN-B");
			this.extraData[38] = medians;
			medians = null;
		}
		if (header.getDoubleValue("MEAN-G1") != 0.0d) {
			double[] medians = new double[4];
			medians[0] = header.getDoubleValue("MEAN-R");
			medians[1] = header.getDoubleValue("MEAN-G1");
			medians[2] = header.getDoubleValue("MEAN-G2");
			medians[3] = header.getDoubleValue("MEAN-B");
			this.extraData[38] = medians;
			medians = null;
		}

		// String-valued forms are checked after the numeric ones and replace them where present.
		// Commas become dots before parsing, so a value written as "12,5" parses as 12.5.
		if (header.getStringValue("MEAN") != null) {
			double[] medians = new double[1];
			medians[0] = Double.valueOf(header.getStringValue("MEAN").replaceAll(",", "."));
			this.extraData[38] = medians;
			medians = null;
		}
		if (header.getStringValue("MEAN-G") != null) {
			double[] medians = new double[3];
			medians[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
			medians[1] = Double.valueOf(header.getStringValue("MEAN-G").replaceAll(",", "."));
			medians[2] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
			this.extraData[38] = medians;
			medians = null;
		}
		if (header.getStringValue("MEAN-G1") != null) {
			double[] medians = new double[4];
			medians[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
			medians[1] = Double.valueOf(header.getStringValue("MEAN-G1").replaceAll(",", "."));
			medians[2] = Double.valueOf(header.getStringValue("MEAN-G2").replaceAll(",", "."));
			medians[3] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
			this.extraData[38] = medians;
			medians = null;
		}

		// MED keywords fill slot 39 with the same single, 3-value and 4-value precedence as slot
		// 38.
		if (header.getDoubleValue("MED") != 0.0d) {
			double[] medians = new double[1];
			medians[0] = header.getDoubleValue("MED");
			this.extraData[39] = medians;
			medians = null;
		}
		if (header.getDoubleValue("MED-G") != 0.0d) {
			double[] medians = new double[3];
			medians[0] = header.getDoubleValue("MED-R");
			medians[1] = header.getDoubleValue("MED-G");
			medians[2] = header.getDoubleValue("MED-B");
			this.extraData[39] = medians;
			medians = null;
		}
		if (header.getDoubleValue("MED-G1") != 0.0d) {
			double[] medians = new double[4];
			medians[0] = header.getDoubleValue("MED-R");
			medians[1] = header.getDoubleValue("MED-G1");
			medians[2] = header.getDoubleValue("MED-G2");
			medians[3] = header.getDoubleValue("MED-B");
			this.extraData[39] = medians;
			medians = null;
		}

		// As with slot 38, the string readings come last and take precedence. The companion R, G
		// and B keywords are read whenever the G or G1 key is present.
		if (header.getStringValue("MED") != null) {
			double[] medians = new double[1];
			medians[0] = Double.valueOf(header.getStringValue("MED").replaceAll(",", "."));
			this.extraData[39] = medians;
			medians = null;
		}
		if (header.getStringValue("MED-G") != null) {
			double[] medians = new double[3];
			medians[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
			medians[1] = Double.valueOf(header.getStringValue("MED-G").replaceAll(",", "."));
			medians[2] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
			this.extraData[39] = medians;
			medians = null;
		}
		if (header.getStringValue("MED-G1") != null) {
			double[] medians = new double[4];
			medians[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
			medians[1] = Double.valueOf(header.getStringValue("MED-G1").replaceAll(",", "."));
			medians[2] = Double.valueOf(header.getStringValue("MED-G2").replaceAll(",", "."));
			medians[3] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
			this.extraData[39] = medians;
			medians = null;
		}

		// SIGMA keywords fill slot 40 by the same rules.
		if (header.getDoubleValue("SIGMA") != 0.0d) {
			double[] deviations = new double[1];
			deviations[0] = header.getDoubleValue("SIGMA");
			this.extraData[40] = deviations;
			deviations = null;
		}
		if (header.getDoubleValue("SIGMA-G") != 0.0d) {
			double[] deviations = new double[3];
			deviations[0] = header.getDoubleValue("SIGMA-R");
			deviations[1] = header.getDoubleValue("SIGMA-G");
			deviations[2] = header.getDoubleValue("SIGMA-B");
			this.extraData[40] = deviations;
			deviations = null;
		}
		if (header.getDoubleValue("SIGMA-G1") != 0.0d) {
			double[] deviations = new double[4];
			deviations[0] = header.getDoubleValue("SIGMA-R");
			deviations[1] = header.getDoubleValue("SIGMA-G1");
			deviations[2] = header.getDoubleValue("SIGMA-G2");
			deviations[3] = header.getDoubleValue("SIGMA-B");
			this.extraData[40] = deviations;
			deviations = null;
		}

		// The string forms again override the numeric ones, with comma decimals accepted.
		if (header.getStringValue("SIGMA") != null) {
			double[] deviations = new double[1];
			deviations[0] = Double.valueOf(header.getStringValue("SIGMA").replaceAll(",", "."));
			this.extraData[40] = deviations;
			deviations = null;
		}
		if (header.getStringValue("SIGMA-G") != null) {
			double[] deviations = new double[3];
			deviations[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
			deviations[1] = Double.valueOf(header.getStringValue("SIGMA-G").replaceAll(",", "."));
			deviations[2] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
			this.extraData[40] = deviations;
			deviations = null;
		}
		if (header.getStringValue("SIGMA-G1") != null) {
			double[] deviations = new double[4];
			deviations[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
			deviations[1] = Double.valueOf(header.getStringValue("SIGMA-G1").replaceAll(",", "."));
			deviations[2] = Double.valueOf(header.getStringValue("SIGMA-G2").replaceAll(",", "."));
			deviations[3] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
			this.extraData[40] = deviations;
			deviations = null;
		}

		// NOISE keywords fill slot 41 by the same rules.
		if (header.getDoubleValue("NOISE") != 0.0d) {
			double[] deviations = new double[1];
			deviations[0] = header.getDoubleValue("NOISE");
			this.extraData[41] = deviations;
			deviations = null;
		}
		if (header.getDoubleValue("NOISE-G") != 0.0d) {
			double[] deviations = new double[3];
			deviations[0] = header.getDoubleValue("NOISE-R");
			deviations[1] = header.getDoubleValue("NOISE-G");
			deviations[2] = header.getDoubleValue("NOISE-B");
			this.extraData[41] = deviations;
			deviations = null;
		}
		if (header.getDoubleValue("NOISE-G1") != 0.0d) {
			double[] deviations = new double[4];
			deviations[0] = header.getDoubleValue("NOISE-R");
			deviations[1] = header.getDoubleValue("NOISE-G1");
			deviations[2] = header.getDoubleValue("NOISE-G2");
			deviations[3] = header.getDoubleValue("NOISE-B");
			this.extraData[41] = deviations;
			deviations = null;
		}

		// These are the last statistic reads, so a string-valued NOISE set is what slot 41 finally
		// holds.
		if (header.getStringValue("NOISE") != null) {
			double[] deviations = new double[1];
			deviations[0] = Double.valueOf(header.getStringValue("NOISE").replaceAll(",", "."));
			this.extraData[41] = deviations;
			deviations = null;
		}
		if (header.getStringValue("NOISE-G") != null) {
			double[] deviations = new double[3];
			deviations[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
			deviations[1] = Double.valueOf(header.getStringValue("NOISE-G").replaceAll(",", "."));
			deviations[2] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
			this.extraData[41] = deviations;
			deviations = null;
		}
		if (header.getStringValue("NOISE-G1") != null) {
			double[] deviations = new double[4];
			deviations[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
			deviations[1] = Double.valueOf(header.getStringValue("NOISE-G1").replaceAll(",", "."));
			deviations[2] = Double.valueOf(header.getStringValue("NOISE-G2").replaceAll(",", "."));
			deviations[3] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
			this.extraData[41] = deviations;
			deviations = null;
		}

		// Set only when CALFRAME equals entry 6 of TalbeVik.NAMES. It is used below to turn CFA
		// processing off.
		boolean autodetectedDef = false;
		if (header.getStringValue("CALFRAME") != null) {
			if (header.getStringValue("CALFRAME").equals(TalbeVik.NAMES[6])) {
				autodetectedDef = true;
			}
		}
		// NUMFRAME is routed to slot 31, 32 or 33 depending on the CALFRAME type. This step is
		// skipped when CALFRAME is absent.
		if (header.getIntValue("NUMFRAME") != 0 && header.getStringValue("CALFRAME") != null) {
			if (header.getStringValue("CALFRAME").equals(TalbeVik.NAMES[9])) {
				this.extraData[31] = header.getIntValue("NUMFRAME");
			} else if (header.getStringValue("CALFRAME").equals(TalbeVik.NAMES[8])
					| header.getStringValue("CALFRAME").equals(TalbeVik.NAMES[12])) {
				// CALFRAME values matching either entry 8 or entry 12 both route to slot 32.
				this.extraData[32] = header.getIntValue("NUMFRAME");
			} else if (header.getStringValue("CALFRAME").equals(TalbeVik.NAMES[7])) {
				this.extraData[33] = header.getIntValue("NUMFRAME");
			}
		}

		// Slot 46 is always written, and is true only for FLIPSTAT "flip/mirror" in any letter
		// case, e.g. "FLIP/MIRROR". The same flag triggers a 180-degree rotation once the image
		// has been converted.
		boolean mirrorRotation = false;
		if (header.getStringValue("FLIPSTAT") != null) {
			if (header.getStringValue("FLIPSTAT").toLowerCase().equals("flip/mirror")) {
				mirrorRotation = true;
				this.extraData[46] = true;
			} else {
				this.extraData[46] = false;
			}
		} else {
			this.extraData[46] = false;
		}
		if (isCancelled()) {
			return null;
		}
		this.setProgress(25);
		// These checks can only turn CFA off: a STACK or INTEGRAT value equal to entry 10 of
		// TalbeVik.NAMES, or an autodetected CALFRAME, each force the plain pipeline.
		if (this.isCfa) {
			if (header.getStringValue("STACK") != null) {
				if (header.getStringValue("STACK").equals(TalbeVik.NAMES[10])) {
					this.isCfa = false;
				}
			}
			if (header.getStringValue("INTEGRAT") != null) {
				if (header.getStringValue("INTEGRAT").equals(TalbeVik.NAMES[10])) {
					this.isCfa = false;
				}
			}
			if (autodetectedDef) {
				this.isCfa = false;
			}
		}

		if (isCancelled()) {
			return null;
		}

		// Holds the bit depth of the image that was converted. It steers the widening step and
		// picks the CFA branch; it stays -1 when neither loading branch runs.
		int nChannel = -1;
		// Single-image mode converts only the first valid HDU, in file order, and ignores the
		// rest.
		if (imageMode == 1) {

			for (int i = 0; i < hdu.length; i++) {
				if (isValidHDU[i]) {
					Object kernel = null;
					// Compressed HDUs are decompressed to an ImageHDU first, so FitsConverter
					// always receives a plain data kernel.
					if (isCompressed[i]) {
						CompressedImageHDU compressedHDU = (CompressedImageHDU) hdu[i];
						ImageHDU imageHDU = null;
						try {
							imageHDU = compressedHDU.asImageHDU();
						} catch (FitsException e) {
							FitsErrorDialog.showFitsError(e, this.file);
							cancel(true);
						}

						if (isCancelled()) {
							return null;
						}
						kernel = imageHDU.getKernel();
						imageHDU = null;
					} else {
						kernel = hdu[i].getKernel();
					}
					// Depth, offset, scale and axis count all come from the same HDU whose kernel
					// is converted.
					nChannel = bitpix[i];
					FitsConverter imageConverter = new FitsConverter(kernel, bzero[i], bscale[i], naxis[i],
							bitpix[i], true);
					kernel = null;
					// Every worker in this method is polled the same way. The loop sleeps 50 ms
					// per round and maps the worker's 0 to 100 progress into this task's 25 to 65
					// band, so a converter at 50 shows as 25 + 0.4 * 50 = 45.
					WorkerPools.fitsConverterPool.submit(imageConverter);
					while (!imageConverter.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							// An interrupt here cancels the converter and returns at once, without
							// going through cancel(true) on this task.
							imageConverter.cancel(true);
							return null;
						}
						this.setProgress((int) (25 + 0.4 * imageConverter.getProgress()));
					}
					try {
						// The converter's result holds the image at index 0, stored in slot 1, and
						// a double at index 1, stored in slot 23.
						Object[] loadData = (Object[]) imageConverter.get();
						this.extraData[1] = (BufferedImage) loadData[0];
						this.extraData[23] = (double) loadData[1];
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("FitsConverter"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					imageConverter = null;
					if (isCancelled()) {
						return null;
					}

					// NAXIS 2 labels slot 3 GRAY and NAXIS 3 labels it RGB. Any other axis count
					// leaves slot 3 as it was.
					if (naxis[i] == 2) {
						this.extraData[3] = "GRAY";
					} else if (naxis[i] == 3) {
						this.extraData[3] = "RGB";
					}
					break;
				}
			}

		} else if (imageMode == 3) {

			// RGB mode gathers one kernel per valid HDU in file order, so the first becomes band 0
			// of the merged image.
			Object[] kernels = new Object[3];
			int fc = 0;

			double bz = 0d;
			double bs = 1d;
			for (int i = 0; i < hdu.length; i++) {
				if (isValidHDU[i]) {
					// Only the last valid plane's offset, scale and depth survive the loop, so all
					// three planes are converted with those values.
					bz = bzero[i];
					bs = bscale[i];
					nChannel = bitpix[i];
					if (isCompressed[i]) {
						CompressedImageHDU compressedHDU = (CompressedImageHDU) hdu[i];
						ImageHDU imageHDU = null;
						try {
							imageHDU = compressedHDU.asImageHDU();
						} catch (FitsException e) {
							FitsErrorDialog.showFitsError(e, this.file);
							cancel(true);
						}

						if (isCancelled()) {
							return null;
						}
						kernels[fc] = imageHDU.getKernel();
						imageHDU = null;
						fc++;
					} else {
						kernels[fc] = hdu[i].getKernel();
						fc++;
					}
				}
			}

			// PlaneMerger combines the three planes into one kernel of the given depth.
			// FitsConverter then receives it with an axis count of 3, the same value a single 3-D
			// HDU would give.
			Object kernel = PlaneMerger.merge(nChannel, kernels);
			kernels = null;

			FitsConverter imageConverter = new FitsConverter(kernel, bz, bs, 3, nChannel, true);
			kernel = null;
			WorkerPools.fitsConverterPool.submit(imageConverter);
			while (!imageConverter.isDone()) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException ie) {
					imageConverter.cancel(true);
					return null;
				}
				this.setProgress((int) (25 + 0.4 * imageConverter.getProgress()));
			}
			try {
				Object[] loadData = (Object[]) imageConverter.get();
				this.extraData[1] = (BufferedImage) loadData[0];
				this.extraData[23] = (double) loadData[1];
			} catch (InterruptedException ie) {
				cancel(true);
			} catch (ExecutionException ee) {
				WorkerErrorDialog.showWorkerError(ee, new String("FitsConverter"));
				cancel(true);
			} catch (CancellationException ce) {
				cancel(true);
			}
			imageConverter = null;
			if (isCancelled()) {
				return null;
			}

			// A merged image is always labelled RGB, regardless of what the converter produced.
			this.extraData[3] = "RGB";
		}

		// Widening runs only when a depth was rounded up. Rounded 16-bit data uses conversion mode
		// 0 and rounded 32-bit data uses mode 1; a depth rounded to 64 gets no conversion here.
		if (modeToConvert != 0) {

			Object[] converted = null;
			if (nChannel == 16) {
				ImageConversionWorker imageObjectWorker = new ImageConversionWorker(this.extraData, 0, 0d, false);
				WorkerPools.imageConverterPool.submit(imageObjectWorker);
				// The 100 ms polling loops below swallow interrupts and rely on the isCancelled
				// check after each sleep to stop the worker.
				while (!imageObjectWorker.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						imageObjectWorker.cancel(true);
						imageObjectWorker = null;
						return null;
					}
				}
				try {
					converted = (Object[]) imageObjectWorker.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectConverterWorker"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				imageObjectWorker = null;
				if (isCancelled()) {
					return null;
				} else {
					// The conversion worker returns a whole new array, which replaces extraData.
					// Everything stored so far must therefore be carried over by that worker.
					this.extraData = converted;
					converted = null;
				}
			} else if (nChannel == 32) {

				ImageConversionWorker imageObjectWorker = new ImageConversionWorker(this.extraData, 1, 0d, false);
				WorkerPools.imageConverterPool.submit(imageObjectWorker);
				while (!imageObjectWorker.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						imageObjectWorker.cancel(true);
						imageObjectWorker = null;
						return null;
					}
				}
				try {
					converted = (Object[]) imageObjectWorker.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("ImageObjectConverterWorker"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}

				imageObjectWorker = null;
				if (isCancelled()) {
					return null;
				} else {
					this.extraData = converted;
					converted = null;
				}
			}
		}

		// Rotation happens after conversion and before calibration and CFA packing, so every later
		// step works on the rotated image.
		if (mirrorRotation) {
			BufferedImage buffImage = ImageTransforms.rotate180((BufferedImage) this.extraData[1], true);
			this.extraData[1] = null;
			this.extraData[1] = buffImage;
			buffImage = null;
		}

		// Plain pipeline: optional calibration (65 to 83), then either normalization against
		// caller data or background neutralization (83 to 88).
		if (!this.isCfa) {
			if (isCancelled()) {
				return null;
			}
			// Stored in slot 15 whether or not calibration runs, so slot 15 holds all zeros when
			// it is skipped. When it does run, the calibrator receives this same array.
			int[] coordOut = new int[4];
			coordOut[0] = 0;
			coordOut[1] = 0;
			coordOut[2] = 0;
			coordOut[3] = 0;
			// Calibration runs only if a bias, dark, flat or bad pixel map is assigned.
			if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
				
				// Slots 18 and 17, filled earlier from ImageInfo, are unboxed here as Double, so
				// they must hold Double values or null when calibration is enabled.
				LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData, this.biasFile,
						this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType, this.badPixelMapFile,
						this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm, (Double) this.extraData[18],
						(Double) this.extraData[17], this.adaptivePedestal, coordOut);
				WorkerPools.calibrationPool.submit(calibrateWorker);
				// 0.18 of the calibrator's progress covers the 65 to 83 band; at 50 it shows 65 +
				// 9 = 74.
				while (!calibrateWorker.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						calibrateWorker.cancel(true);
						calibrateWorker = null;
						return null;
					}
					this.setProgress((int) (calibrateWorker.getProgress() * 0.18 + 65));
				}
				try {
					// get() is called to wait and to surface a worker exception. Its return value
					// is not used, so the calibrator's work must land in the shared extraData
					// array it was given.
					calibrateWorker.get();
					// The calibrator's curve goes to slot 42 only when scaleDark is set.
					if (this.scaleDark) {
						this.extraData[42] = calibrateWorker.getCurve();
					}
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				calibrateWorker = null;
				if (isCancelled()) {
					return null;
				}
			}

			if (isCancelled()) {
				return null;
			}

			this.setProgress(83);
			this.extraData[15] = coordOut;

			// Caller-supplied normalization data takes priority, even when the normalize flag is
			// false. The flag is passed to the normalizer instead, and element 0 must be an
			// Object[][].
			if(this.normalizationData != null) {
				ImageNormalizer normalize = new ImageNormalizer(this.extraData,
						(Object[][]) this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false, null, null,
						0, 0, 0d);
				WorkerPools.normalizerPool.submit(normalize);

				while (!normalize.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						normalize.cancel(true);
						normalize = null;
						return null;
					}
					this.setProgress((int) (normalize.getProgress() * 0.05 + 83));
				}
				try {
					// The normalizer returns a new array, which becomes extraData for the rest of
					// the method.
					Object[] normData = (Object[]) normalize.get();
					this.extraData = normData;
					normData = null;
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				normalize = null;
				if (isCancelled()) {
					return null;
				}
			} else if ((this.normalizationData == null) & this.normalize) {
				BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
				WorkerPools.neutralizerPool.submit(normColor);

				while (!normColor.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if (isCancelled()) {
						normColor.cancel(true);
						normColor = null;
						return null;
					}
					this.setProgress((int) (normColor.getProgress() * 0.05 + 83));
				}
				try {
					// Like the normalizer, the neutralizer returns the replacement extraData
					// array.
					this.extraData = (Object[]) normColor.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				normColor = null;
				if (isCancelled()) {
					return null;
				}
			}

			if (isCancelled()) {
				return null;
			}

			this.setProgress(88);

		} else if (this.isCfa) {

			// The CFA branches unpack band 0 of the converted image into a three-band raster, with
			// one pipeline for each depth: 8, 16, 32, -32 and -64. A CFA image of any other depth,
			// such as one rounded to 64, skips them all and is returned unchanged.
			if (nChannel == 8) {

				int width = ((BufferedImage) this.extraData[1]).getWidth();
				int height = ((BufferedImage) this.extraData[1]).getHeight();
				// Width and height are cut to even numbers so that every 2x2 cell is complete. For
				// example, 4001 x 3001 becomes 4000 x 3000 and the last column and row are
				// dropped.
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				int wSize = width * height;
				int[] srcPos = { 0, 1, 2 };
				int packedChannels = srcPos.length;
				int scanLenPacked = packedChannels * width;

				// Three samples per pixel. Each mosaic sample is written to one band chosen by the
				// pattern, and the other two bands of that pixel stay 0.
				byte[] cfaPixels = new byte[wSize * packedChannels];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int cfaPixelIndex = y * width + x;
						int packedPixelIndex = y * scanLenPacked + x * packedChannels;
						// For a 4-pixel-wide image, pixel x=1, y=0 gives color 1 and
						// packedPixelIndex 3. Under RGGB it lands in band 1, at array index 4.
						int color = (y % 2) * 2 + (x % 2);
						// The cast keeps only the low 8 bits. A sample of 200 is stored as the
						// byte -56 and DataBufferByte reads it back unsigned as 200.
						cfaPixels[packedPixelIndex + 
						          cfaPattern[color]] = (byte) ((BufferedImage)this.extraData[1]).getRaster().getSample(x, y, 0);
						if (isCancelled()) {
							return null;
						}
						// Progress moves from 65 to 75 across the pixel loop, one update per
						// pixel.
						this.setProgress((int) ((double) cfaPixelIndex / wSize * 10.0 + 65));
					}
				}

				this.extraData[1] = null;

				// The byte array backs the new raster directly.
				DataBufferByte dBuff = new DataBufferByte(cfaPixels, wSize);
				// Data type 0 is DataBuffer.TYPE_BYTE. Pixel stride 3 and band offsets 0, 1 and 2
				// match the packing loop, so band b of pixel (x, y) sits at y * scanLenPacked + x
				// * 3 + b.
				WritableRaster rgb = WritableRaster.createWritableRaster(
						new PixelInterleavedSampleModel(0, width, height, packedChannels, scanLenPacked, srcPos),
						dBuff, null);
				this.extraData[1] = ImageFactory.rgbImageFromRaster(rgb);
				cfaPixels = null;
				dBuff = null;
				this.extraData[3] = "RGB";
				// Slot 23 receives the full 8-bit range, 255, rather than a measured maximum.
				this.extraData[23] = (double) MAX_8BIT;
				srcPos = null;
				rgb = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(75);

				int[] coordOut = new int[4];
				coordOut[0] = 0;
				coordOut[1] = 0;
				coordOut[2] = 0;
				coordOut[3] = 0;
				// CFA calibration runs on the packed three-band image and fills the 75 to 83
				// progress band, 0.08 of the worker's progress.
				if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
					
					LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData,
							this.biasFile, this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType,
							this.badPixelMapFile, this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm,
							(Double) this.extraData[18], (Double) this.extraData[17], this.adaptivePedestal, coordOut);
					WorkerPools.calibrationPool.submit(calibrateWorker);
					while (!calibrateWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							calibrateWorker.cancel(true);
							calibrateWorker = null;
							return null;
						}
						this.setProgress((int) (calibrateWorker.getProgress() * 0.08 + 75));
					}
					try {
						calibrateWorker.get();
						if (this.scaleDark) {
							this.extraData[42] = calibrateWorker.getCurve();
						}
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					calibrateWorker = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(83);
				this.extraData[15] = coordOut;

				// Slot 21 is overwritten with the dimensions read after calibration, replacing the
				// ImageInfo value. For odd-sized input these are the trimmed even dimensions.
				int width2 = ((BufferedImage) this.extraData[1]).getWidth();
				int height2 = ((BufferedImage) this.extraData[1]).getHeight();
				int[] geometry = { width2, height2 };
				this.extraData[21] = geometry;

				// The same normalization choice as the plain pipeline, with its progress squeezed
				// into 83 to 87.
				if(this.normalizationData != null) {
					ImageNormalizer normalize = new ImageNormalizer(this.extraData,
							(Object[][])this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false,
							null, null, 0, 0, 0d);
					WorkerPools.normalizerPool.submit(normalize);

					while (!normalize.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							normalize.cancel(true);
							normalize = null;
							return null;
						}
						this.setProgress((int) (normalize.getProgress() * 0.04 + 83));
					}
					try {
						Object[] normData = (Object[]) normalize.get();
						this.extraData = normData;
						normData = null;
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normalize = null;
					if (isCancelled()) {
						return null;
					}

				} else if ((this.normalizationData == null) & this.normalize) {
					BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
					WorkerPools.neutralizerPool.submit(normColor);

					while (!normColor.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							normColor.cancel(true);
							normColor = null;
							return null;
						}
						this.setProgress((int) (normColor.getProgress() * 0.04 + 83));
					}
					try {
						this.extraData = (Object[]) normColor.get();
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normColor = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(87);
				// CfaHoleFixer receives the pattern name chosen above, after the caller's
				// override, and the band count of 3. Its result replaces slot 1.
				CfaHoleFixer fixer = new CfaHoleFixer(cfaString, (BufferedImage) this.extraData[1],
						packedChannels);
				WorkerPools.holeFixerPool.submit(fixer);
				while (!fixer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						fixer.cancel(true);
						return null;
					}
					// 0.03 of the worker's progress maps it into the 87 to 90 band.
					this.setProgress((int) (87 + 0.03 * fixer.getProgress()));
				}
				try {
					this.extraData[1] = fixer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				fixer = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(90);
				// CFAImageCreator works on the image CfaHoleFixer returned, reports into 90 to 98,
				// and its result is the final image in slot 1.
				CFAImageCreator creator = new CFAImageCreator((BufferedImage) this.extraData[1]);
				WorkerPools.cfaCreatorPool.submit(creator);
				while (!creator.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						creator.cancel(true);
						return null;
					}
					this.setProgress((int) (90 + creator.getProgress() * 0.08));
				}
				try {
					this.extraData[1] = creator.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				creator = null;
				if (isCancelled()) {
					return null;
				}
			} else if (nChannel == 16) {

				// The 16-bit pipeline repeats the 8-bit steps with short samples and a USHORT
				// raster.
				int width = ((BufferedImage) this.extraData[1]).getWidth();
				int height = ((BufferedImage) this.extraData[1]).getHeight();
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				int wSize = width * height;
				int[] srcPos = { 0, 1, 2 };
				int packedChannels = srcPos.length;
				int scanLenPacked = packedChannels * width;

				short[] cfaPixels = new short[wSize * packedChannels];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int cfaPixelIndex = y * width + x;
						int packedPixelIndex = y * scanLenPacked + x * packedChannels;
						int color = (y % 2) * 2 + (x % 2);
						// Samples above 32767 become negative shorts, but DataBufferUShort reads
						// them unsigned, so 40000 comes back as 40000.
						cfaPixels[packedPixelIndex + 
						          cfaPattern[color]] = (short) ((BufferedImage)this.extraData[1]).getRaster().getSample(x, y,
									0);
						if (isCancelled()) {
							return null;
						}
						this.setProgress((int) ((double) cfaPixelIndex / wSize * 10.0 + 65));
					}
				}

				// The array must be wrapped before the sample model is built, since the raster
				// reads straight from it.
				DataBufferUShort dBuff = new DataBufferUShort(cfaPixels, wSize);
				// Data type 1 is DataBuffer.TYPE_USHORT, with the same stride and band offsets as
				// the byte raster.
				WritableRaster rgb = WritableRaster.createWritableRaster(
						new PixelInterleavedSampleModel(1, width, height, packedChannels, scanLenPacked, srcPos),
						dBuff, null);

				this.extraData[1] = ImageFactory.rgbImageFromRaster(rgb);
				this.extraData[3] = "RGB";
				// Slot 23 receives 65535, the full unsigned 16-bit range.
				this.extraData[23] = (double) MAX_16BIT;
				cfaPixels = null;
				dBuff = null;
				srcPos = null;
				rgb = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(75);

				int[] coordOut = new int[4];
				coordOut[0] = 0;
				coordOut[1] = 0;
				coordOut[2] = 0;
				coordOut[3] = 0;
				// Calibration, geometry, normalization and the two CFA workers follow in the same
				// order and progress bands as in the 8-bit branch.
				if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
					
					LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData,
							this.biasFile, this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType,
							this.badPixelMapFile, this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm,
							(Double) this.extraData[18], (Double) this.extraData[17], this.adaptivePedestal, coordOut);
					WorkerPools.calibrationPool.submit(calibrateWorker);
					while (!calibrateWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							calibrateWorker.cancel(true);
							calibrateWorker = null;
							return null;
						}
						this.setProgress((int) (calibrateWorker.getProgress() * 0.08 + 75));
					}
					try {
						calibrateWorker.get();
						if (this.scaleDark) {
							this.extraData[42] = calibrateWorker.getCurve();
						}
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					calibrateWorker = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(83);
				this.extraData[15] = coordOut;

				// Slot 21 again takes the post-calibration width and height.
				int width2 = ((BufferedImage) this.extraData[1]).getWidth();
				int height2 = ((BufferedImage) this.extraData[1]).getHeight();
				int[] geometry = { width2, height2 };
				this.extraData[21] = geometry;

				if(this.normalizationData != null) {
					ImageNormalizer normalize = new ImageNormalizer(this.extraData,
							(Object[][])this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false,
							null, null, 0, 0, 0d);
					WorkerPools.normalizerPool.submit(normalize);

					while (!normalize.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							normalize.cancel(true);
							normalize = null;
							return null;
						}
						this.setProgress((int) (normalize.getProgress() * 0.04 + 83));
					}
					try {
						Object[] normData = (Object[]) normalize.get();
						this.extraData = normData;
						normData = null;
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normalize = null;
					if (isCancelled()) {
						return null;
					}

				} else if ((this.normalizationData == null) & this.normalize) {
					BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
					WorkerPools.neutralizerPool.submit(normColor);

					while (!normColor.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							normColor.cancel(true);
							normColor = null;
							return null;
						}
						this.setProgress((int) (normColor.getProgress() * 0.04 + 83));
					}
					try {
						this.extraData = (Object[]) normColor.get();
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normColor = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}
				this.setProgress(87);

				// CfaHoleFixer again receives the chosen pattern name and 3 bands.
				CfaHoleFixer fixer = new CfaHoleFixer(cfaString, (BufferedImage) this.extraData[1],
						packedChannels);
				WorkerPools.holeFixerPool.submit(fixer);
				while (!fixer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						fixer.cancel(true);
						return null;
					}
					this.setProgress((int) (87 + 0.03 * fixer.getProgress()));
				}
				try {
					this.extraData[1] = fixer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				fixer = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(90);
				// The final CFA image for 16-bit data replaces slot 1.
				CFAImageCreator creator = new CFAImageCreator((BufferedImage) this.extraData[1]);
				WorkerPools.cfaCreatorPool.submit(creator);
				while (!creator.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						creator.cancel(true);
						return null;
					}
					this.setProgress((int) (90 + creator.getProgress() * 0.08));
				}
				try {
					this.extraData[1] = creator.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				creator = null;
				if (isCancelled()) {
					return null;
				}
			} else if (nChannel == 32) {
				// The 32-bit integer pipeline packs int samples without any cast.
				int width = ((BufferedImage) this.extraData[1]).getWidth();
				int height = ((BufferedImage) this.extraData[1]).getHeight();
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				int wSize = width * height;
				int[] srcPos = { 0, 1, 2 };
				int planes = srcPos.length;
				int scanlineStride = planes * width;

				int[] cfaPixels = new int[wSize * planes];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int cfaPixelIndex = y * width + x;
						int packedPixelIndex = y * scanlineStride + x * planes;
						int color = (y % 2) * 2 + (x % 2);
						// getSample already returns an int, so each value is copied as read.
						cfaPixels[packedPixelIndex + 
						          cfaPattern[color]] = ((BufferedImage) this.extraData[1]).getRaster().getSample(x, y,
									0);
						if (isCancelled()) {
							return null;
						}
						this.setProgress((int) ((double) cfaPixelIndex / wSize * 10.0 + 65));
					}
				}

				this.extraData[1] = null;

				// Data type 3 is DataBuffer.TYPE_INT.
				DataBufferInt dBuff = new DataBufferInt(cfaPixels, wSize);
				WritableRaster rgb = WritableRaster.createWritableRaster(
						new PixelInterleavedSampleModel(3, width, height, planes, scanlineStride, srcPos),
						dBuff, null);
				this.extraData[1] = ImageFactory.rgbImageFromRaster(rgb);
				cfaPixels = null;
				dBuff = null;
				this.extraData[3] = "RGB";
				// The long 4294967295 widens to a double without loss, giving slot 23 the full
				// unsigned 32-bit range.
				this.extraData[23] = (double) MAX_32BIT;
				srcPos = null;
				rgb = null;

				if (isCancelled()) {
					return null;
				}

				this.setProgress(75);

				int[] coordOut = new int[4];
				coordOut[0] = 0;
				coordOut[1] = 0;
				coordOut[2] = 0;
				coordOut[3] = 0;

				// Skipped unless at least one calibration input is enabled, in which case slot 15
				// keeps its zeros.
				if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
					
					LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData,
							this.biasFile, this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType,
							this.badPixelMapFile, this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm,
							(Double) this.extraData[18], (Double) this.extraData[17], this.adaptivePedestal, coordOut);
					WorkerPools.calibrationPool.submit(calibrateWorker);
					while (!calibrateWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							calibrateWorker.cancel(true);
							calibrateWorker = null;
							return null;
						}
						this.setProgress((int) (calibrateWorker.getProgress() * 0.08 + 75));
					}
					try {
						calibrateWorker.get();
						if (this.scaleDark) {
							this.extraData[42] = calibrateWorker.getCurve();
						}
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					calibrateWorker = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(83);
				this.extraData[15] = coordOut;

				// Slot 21 is measured after calibration so that it matches the image the later
				// workers receive.
				int width2 = ((BufferedImage) this.extraData[1]).getWidth();
				int height2 = ((BufferedImage) this.extraData[1]).getHeight();
				int[] geometry = { width2, height2 };
				this.extraData[21] = geometry;

				if(this.normalizationData != null) {
					ImageNormalizer normalize = new ImageNormalizer(this.extraData,
							(Object[][])this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false,
							null, null, 0, 0, 0d);
					WorkerPools.normalizerPool.submit(normalize);

					while (!normalize.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							normalize.cancel(true);
							normalize = null;
							return null;
						}
						this.setProgress((int) (normalize.getProgress() * 0.04 + 83));
					}
					try {
						Object[] normData = (Object[]) normalize.get();
						this.extraData = normData;
						normData = null;
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normalize = null;
					if (isCancelled()) {
						return null;
					}

				} else if ((this.normalizationData == null) & this.normalize) {
					BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
					WorkerPools.neutralizerPool.submit(normColor);

					while (!normColor.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							normColor.cancel(true);
							normColor = null;
							return null;
						}
						this.setProgress((int) (normColor.getProgress() * 0.04 + 83));
					}
					try {
						this.extraData = (Object[]) normColor.get();
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normColor = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}
				this.setProgress(87);

				// Same hole-fixer step as in the integer branches, fed the packed int image.
				CfaHoleFixer fixer = new CfaHoleFixer(cfaString, (BufferedImage) this.extraData[1],
						planes);
				WorkerPools.holeFixerPool.submit(fixer);
				while (!fixer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						fixer.cancel(true);
						return null;
					}
					this.setProgress((int) (87 + 0.03 * fixer.getProgress()));
				}
				try {
					this.extraData[1] = fixer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				fixer = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(90);
				// The creator's output is the image returned for 32-bit integer data.
				CFAImageCreator creator = new CFAImageCreator((BufferedImage) this.extraData[1]);
				WorkerPools.cfaCreatorPool.submit(creator);
				while (!creator.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						creator.cancel(true);
						return null;
					}
					this.setProgress((int) (90 + creator.getProgress() * 0.08));
				}
				try {
					this.extraData[1] = creator.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				creator = null;
				if (isCancelled()) {
					return null;
				}
			} else if (nChannel == -32) {
				// The float pipeline also measures the largest sample, since floating-point data
				// has no fixed range to put in slot 23.
				int width = ((BufferedImage) this.extraData[1]).getWidth();
				int height = ((BufferedImage) this.extraData[1]).getHeight();
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				int wSize = width * height;
				int[] srcPos = { 0, 1, 2 };
				int planes = srcPos.length;
				int scanlineStride = planes * width;

				float[] cfaPixels = new float[wSize * planes];
				// Starts at 0, so negative samples never raise the maximum.
				double max32bit = 0d;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int cfaPixelIndex = y * width + x;
						int packedPixelIndex = y * scanlineStride + x * planes;
						int color = (y % 2) * 2 + (x % 2);
						// getSampleFloat keeps fractional values that getSample would truncate.
						float pixelVal = ((BufferedImage) this.extraData[1]).getRaster().getSampleFloat(x, y, 0);
						if (pixelVal > max32bit) {
							max32bit = (double) pixelVal;
						}
						cfaPixels[packedPixelIndex + 
						          cfaPattern[color]] = pixelVal;
						if (isCancelled()) {
							return null;
						}
						this.setProgress((int) ((double) cfaPixelIndex / wSize * 10.0 + 65));
					}
				}
				// A maximum below 1 is raised to 1. Data peaking at 0.8, or entirely negative,
				// reports 1.0, while data peaking at 3.2 reports 3.2.
				if (max32bit < 1.0d) {
					max32bit = 1.0d;
				}

				this.extraData[1] = null;
				// Data type 4 is DataBuffer.TYPE_FLOAT.
				DataBufferFloat dBuff = new DataBufferFloat(cfaPixels, wSize);
				WritableRaster rgb = WritableRaster.createWritableRaster(
						new PixelInterleavedSampleModel(4, width, height, planes, scanlineStride, srcPos),
						dBuff, null);

				this.extraData[1] = ImageFactory.rgbImageFromRaster(rgb);
				this.extraData[3] = "RGB";
				// Slot 23 gets the measured maximum, with its floor of 1.0, rather than a type
				// limit.
				this.extraData[23] = max32bit;

				cfaPixels = null;
				dBuff = null;
				srcPos = null;
				rgb = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(75);

				int[] coordOut = new int[4];
				coordOut[0] = 0;
				coordOut[1] = 0;
				coordOut[2] = 0;
				coordOut[3] = 0;

				// Calibration of float data follows the same rules and progress band as the
				// integer branches.
				if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
					
					LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData,
							this.biasFile, this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType,
							this.badPixelMapFile, this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm,
							(Double) this.extraData[18], (Double) this.extraData[17], this.adaptivePedestal, coordOut);
					WorkerPools.calibrationPool.submit(calibrateWorker);
					while (!calibrateWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							calibrateWorker.cancel(true);
							calibrateWorker = null;
							return null;
						}
						this.setProgress((int) (calibrateWorker.getProgress() * 0.08 + 75));
					}
					try {
						calibrateWorker.get();
						if (this.scaleDark) {
							this.extraData[42] = calibrateWorker.getCurve();
						}
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					calibrateWorker = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(83);
				this.extraData[15] = coordOut;

				// Width and height are read from slot 1 as the calibrator left it.
				int width2 = ((BufferedImage) this.extraData[1]).getWidth();
				int height2 = ((BufferedImage) this.extraData[1]).getHeight();
				int[] geometry = { width2, height2 };
				this.extraData[21] = geometry;

				if(this.normalizationData != null) {
					ImageNormalizer normalize = new ImageNormalizer(this.extraData,
							(Object[][])this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false,
							null, null, 0, 0, 0d);
					WorkerPools.normalizerPool.submit(normalize);

					while (!normalize.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							normalize.cancel(true);
							normalize = null;
							return null;
						}
						this.setProgress((int) (normalize.getProgress() * 0.04 + 83));
					}
					try {
						Object[] normData = (Object[]) normalize.get();
						this.extraData = normData;
						normData = null;
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normalize = null;
					if (isCancelled()) {
						return null;
					}

				} else if ((this.normalizationData == null) & this.normalize) {
					BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
					WorkerPools.neutralizerPool.submit(normColor);

					while (!normColor.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							normColor.cancel(true);
							normColor = null;
							return null;
						}
						this.setProgress((int) (normColor.getProgress() * 0.04 + 83));
					}
					try {
						this.extraData = (Object[]) normColor.get();
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normColor = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}
				this.setProgress(87);

				// CfaHoleFixer runs on the normalized float image.
				CfaHoleFixer fixer = new CfaHoleFixer(cfaString, (BufferedImage) this.extraData[1],
						planes);
				WorkerPools.holeFixerPool.submit(fixer);
				while (!fixer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						fixer.cancel(true);
						return null;
					}
					this.setProgress((int) (87 + 0.03 * fixer.getProgress()));
				}
				try {
					this.extraData[1] = fixer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				fixer = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(90);
				// The creator's result becomes the float image this method returns.
				CFAImageCreator creator = new CFAImageCreator((BufferedImage) this.extraData[1]);
				WorkerPools.cfaCreatorPool.submit(creator);
				while (!creator.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						creator.cancel(true);
						return null;
					}
					this.setProgress((int) (90 + creator.getProgress() * 0.08));
				}
				try {
					this.extraData[1] = creator.get();

				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				creator = null;
				if (isCancelled()) {
					return null;
				}
			} else if (nChannel == -64) {
				// The double pipeline mirrors the float one at double precision.
				int width = ((BufferedImage) this.extraData[1]).getWidth();
				int height = ((BufferedImage) this.extraData[1]).getHeight();
				if ((width & 1) != 0) {
					width--;
				}
				if ((height & 1) != 0) {
					height--;
				}
				int wSize = width * height;
				int[] srcPos = { 0, 1, 2 };
				int planes = srcPos.length;
				int scanlineStride = planes * width;

				double[] cfaPixels = new double[wSize * planes];
				// Tracks the largest sample for slot 23, starting from 0 as in the float branch.
				double max64bit = 0d;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int cfaPixelIndex = y * width + x;
						int packedPixelIndex = y * scanlineStride + x * planes;
						int color = (y % 2) * 2 + (x % 2);
						// getSampleDouble keeps the full precision of 64-bit data.
						double pixelVal = ((BufferedImage) this.extraData[1]).getRaster().getSampleDouble(x, y, 0);
						if (pixelVal > max64bit) {
							max64bit = pixelVal;
						}
						cfaPixels[packedPixelIndex + 
						          cfaPattern[color]] = pixelVal;
						if (isCancelled()) {
							return null;
						}
						this.setProgress((int) ((double) cfaPixelIndex / wSize * 10.0 + 65));
					}
				}
				// The same floor: a peak below 1.0 reports 1.0.
				if (max64bit < 1.0d) {
					max64bit = 1.0d;
				}

				this.extraData[1] = null;

				// Data type 5 is DataBuffer.TYPE_DOUBLE, backed by the DataBufferDouble created
				// here.
				DataBufferDouble dBuff = new DataBufferDouble(cfaPixels, wSize);
				WritableRaster rgb = WritableRaster.createWritableRaster(
						new PixelInterleavedSampleModel(5, width, height, planes, scanlineStride, srcPos),
						dBuff, null);

				this.extraData[1] = ImageFactory.rgbImageFromRaster(rgb);
				this.extraData[3] = "RGB";
				// Slot 23 holds the measured double maximum.
				this.extraData[23] = max64bit;

				cfaPixels = null;
				dBuff = null;
				srcPos = null;
				rgb = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(75);

				int[] coordOut = new int[4];
				coordOut[0] = 0;
				coordOut[1] = 0;
				coordOut[2] = 0;
				coordOut[3] = 0;

				// Calibration again reports into the 75 to 83 band when any input is enabled.
				if (useBias | this.useDark | useFlat | this.useBadPixelMap) {
					
					LightFrameCalibrator calibrateWorker = new LightFrameCalibrator(this.extraData,
							this.biasFile, this.biasImageType, this.darkFile, this.darkImageType, this.flatFile, this.flatImageType,
							this.badPixelMapFile, this.badPixelMapImageType, this.scaleDark, this.darkScaleFactors, this.demosaicAlgorithm,
							(Double) this.extraData[18], (Double) this.extraData[17], this.adaptivePedestal, coordOut);
					WorkerPools.calibrationPool.submit(calibrateWorker);
					while (!calibrateWorker.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							calibrateWorker.cancel(true);
							calibrateWorker = null;
							return null;
						}
						this.setProgress((int) (calibrateWorker.getProgress() * 0.08 + 75));
					}
					try {
						calibrateWorker.get();
						if (this.scaleDark) {
							this.extraData[42] = calibrateWorker.getCurve();
						}
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("LightFrameCalibration"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					calibrateWorker = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}

				this.setProgress(83);
				this.extraData[15] = coordOut;

				// Slot 21 takes the calibrated image's size.
				int width2 = ((BufferedImage) this.extraData[1]).getWidth();
				int height2 = ((BufferedImage) this.extraData[1]).getHeight();
				int[] geometry = { width2, height2 };
				this.extraData[21] = geometry;

				if(this.normalizationData != null) {
					ImageNormalizer normalize = new ImageNormalizer(this.extraData,
							(Object[][])this.normalizationData[0], this.frameIndex, this.normalizationMethod, this.normalize, false,
							null, null, 0, 0, 0d);
					WorkerPools.normalizerPool.submit(normalize);

					while (!normalize.isDone()) {
						try {
							Thread.sleep(50L);
						} catch (InterruptedException ie) {
							normalize.cancel(true);
							normalize = null;
							return null;
						}
						this.setProgress((int) (normalize.getProgress() * 0.04 + 83));
					}
					try {
						Object[] normData = (Object[]) normalize.get();
						this.extraData = normData;
						normData = null;
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("ImageNormalizer"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normalize = null;
					if (isCancelled()) {
						return null;
					}

				} else if ((this.normalizationData == null) & this.normalize) {
					BackgroundNeutralizer normColor = new BackgroundNeutralizer(this.extraData);
					WorkerPools.neutralizerPool.submit(normColor);

					while (!normColor.isDone()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						if (isCancelled()) {
							normColor.cancel(true);
							normColor = null;
							return null;
						}
						this.setProgress((int) (normColor.getProgress() * 0.04 + 83));
					}
					try {
						this.extraData = (Object[]) normColor.get();
					} catch (InterruptedException ie) {
						cancel(true);
					} catch (ExecutionException ee) {
						WorkerErrorDialog.showWorkerError(ee, new String("BackgroundNeutralizerWorker"));
						cancel(true);
					} catch (CancellationException ce) {
						cancel(true);
					}
					normColor = null;
					if (isCancelled()) {
						return null;
					}
				}

				if (isCancelled()) {
					return null;
				}
				this.setProgress(87);

				// CfaHoleFixer receives the double image and 3 bands.
				CfaHoleFixer fixer = new CfaHoleFixer(cfaString, (BufferedImage) this.extraData[1],
						planes);
				WorkerPools.holeFixerPool.submit(fixer);
				while (!fixer.isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						fixer.cancel(true);
						return null;
					}
					this.setProgress((int) (87 + 0.03 * fixer.getProgress()));
				}
				try {
					this.extraData[1] = fixer.get();
				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAHoleFixxer"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				fixer = null;
				if (isCancelled()) {
					return null;
				}

				this.setProgress(90);
				// The last worker of the double pipeline; its output is the returned image.
				CFAImageCreator creator = new CFAImageCreator((BufferedImage) this.extraData[1]);
				WorkerPools.cfaCreatorPool.submit(creator);
				while (!creator.isDone()) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException ie) {
						creator.cancel(true);
						return null;
					}
					this.setProgress((int) (90 + creator.getProgress() * 0.08));
				}
				try {
					this.extraData[1] = creator.get();

				} catch (InterruptedException ie) {
					cancel(true);
				} catch (ExecutionException ee) {
					WorkerErrorDialog.showWorkerError(ee, new String("CFAImageCreator"));
					cancel(true);
				} catch (CancellationException ce) {
					cancel(true);
				}
				creator = null;
				if (isCancelled()) {
					return null;
				}
			}
		}
		// Every path that is not cancelled reaches this point, including CFA images whose depth
		// matched no branch. Slot 16 always ends up holding the source file.
		this.extraData[16] = this.file;

		// Progress is set to 100 only on a complete load; cancelled runs stop at their last
		// milestone.
		this.setProgress(100);
		
		// Either the array built in place or a replacement returned by a conversion, normalization
		// or neutralization worker.
		return this.extraData;

	}

	/**
	 * The background entry point. It returns exactly what loadData returns, including null for a
	 * cancelled load.
	 */
	@Override
	public Object doInBackground() {
		return loadData();
	}

}
