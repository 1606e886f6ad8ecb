/*
 * Reads a FITS file with the nom.tam library and turns its image data into a BufferedImage, which
 * loadData stores in the inherited extraData array together with header cards, header statistics
 * and capture metadata. loadData first sorts the HDUs into plain and tile-compressed images and
 * decides whether to decode one HDU or merge three colour planes. The pixels are then converted by
 * a FitsConverter task. Each later stage (calibration, channel scaling, demosaicing,
 * normalization, hole filling, registration) is a task submitted to an IPCProcessingFrame executor
 * and polled until done; it either works on the extraData it was handed or returns a replacement.
 * Non-CFA data takes a short path, while CFA data is spread into three bands by its 2x2 tile,
 * demosaiced and cropped by margins. Between stages isCancelled is checked and null is returned,
 * and every error dialog also cancels the task.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBufferDouble;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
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
 * Runs as an ImageLoaderTask. Fields such as file, extraData, demosaicAlgorithm, autoStretch, the
 * calibration flags, files and image types, and darkScaleFactors are not declared here, so
 * loadData reads them from the superclass. cancel, isCancelled and setProgress come from the same
 * superclass. doInBackground is the entry point and returns whatever loadData returns.
 */
final class FitsImageWorker extends ImageLoaderTask {

  /**
   * Loads a FITS image and, for CFA data, calibrates and demosaics it.
   */

  public static final int[] rggbIndices = {0, 1, 1, 2};
  /**
   * Each table maps a position in the 2x2 CFA tile, indexed as 2*(y%2)+(x%2), to a band of the
   * three-band raster built later: 0, 1 or 2. For GBRG the top row of a tile gives bands 1 then 2
   * and the bottom row gives 0 then 1, so (0,0)→1, (1,0)→2, (0,1)→0 and (1,1)→1. RGGB is the
   * fallback when nothing else names a pattern.
   */
  public static final int[] gbrgIndices = {1, 2, 0, 1};
  public static final int[] bggrIndices = {2, 1, 1, 0};
  public static final int[] grbgIndices = {1, 0, 2, 1};
  /**
   * Decides which of the two main paths loadData takes. It starts from forceCfa and is set by any
   * CFA value in the header. It is cleared for a single image with other than two axes, for STACK
   * or INTEGRAT equal to frameTypes[10], and for a CALFRAME matching frameTypes[6].
   */
  private boolean isBayer;
  /**
   * 2^8-1 = 255. The 8-bit CFA branch writes it to slot 23 as the maximum sample value once the
   * mosaic has been spread into RGB.
   */
  private static final short max8BitValue = (short) (Math.pow(2, 8) - 1);
  /**
   * 2^16-1 = 65535, written to slot 23 by the 16-bit CFA branch.
   */
  private static final int max16BitValue = (int) (Math.pow(2, 16) - 1);
  /**
   * 2^32-1 = 4294967295 is larger than Integer.MAX_VALUE, so it needs a long; the 32-bit CFA
   * branch writes it to slot 23 as a double.
   */
  private static final long max32BitValue = (long) (Math.pow(2, 32) - 1);

  // The settings under the names that loadData reads them by, taken from the inherited fields
  // that hold the callers' values.
  private double blackPoint;
  private double whitePoint;
  private double gamma;
  private String cfaPatternName;
  private boolean forceCfa;
  private boolean scaleDark;
  private boolean drizzle;
  private Object[] normalizationData;
  private int frameIndex;
  private Object[][][] registrationTable;
  private String dropShape;
  private String compositionOperation;
  private boolean applyRegistration;
  private double drizzleScale;
  private double pixelScale;
  private boolean blendEnabled;
  private String resamplerName;
  private String compositionType;
  private boolean multiBandBlend;
  private double blendWeight;
  private String normalizationMethod;
  private boolean normalize;
  private String blendMode;
  private boolean bayerDrizzle;

  /**
   * Hands every argument to the superclass and keeps copies of the ones that the pipeline later
   * passes to workers. No file is opened and nothing is checked here. A null cfaPatternName only
   * fails once loadData calls equals on it.
   */
  public FitsImageWorker(File file, double blackPoint, double whitePoint, double gamma, boolean autoStretch, String demosaicAlgorithm, String cfaPatternName,
                         boolean forceCfa, boolean showProgress, boolean useDark, File darkFile, String darkImageType, boolean useBadPixelMap,
                         File badPixelMapFile, String badPixelMapImageType, boolean useBias, File biasFile, String biasImageType, boolean useFlat,
                         File flatFile, String flatImageType, boolean applyRegistration, Object[][][] registrationTable, int frameIndex, Object[] normalizationData,
                         String normalizationMethod, String keywordF, boolean normalize, boolean drizzle, boolean bayerDrizzle,
                         double pixelScale, double drizzleScale, String dropShape, boolean multiBandBlend, String keywordH, String blendMode, String resamplerName,
                         String compositionType, String compositionOperation, boolean blendEnabled, double blendWeight, String frameType, boolean scaleDark,
                         double[] darkScaleFactors, boolean flagO) {
    super(file, blackPoint, whitePoint, gamma, autoStretch, demosaicAlgorithm, cfaPatternName, forceCfa, showProgress, useDark, darkFile, darkImageType, useBadPixelMap,
            badPixelMapFile, badPixelMapImageType, useBias, biasFile, biasImageType, useFlat, flatFile, flatImageType, applyRegistration, registrationTable, frameIndex, normalizationData,
            normalizationMethod, keywordF, normalize, drizzle, bayerDrizzle, pixelScale, drizzleScale, dropShape, multiBandBlend, keywordH, blendMode,
            resamplerName, compositionType, compositionOperation, blendEnabled, blendWeight, frameType, scaleDark, darkScaleFactors, flagO);
    this.blackPoint = blackPoint;
    this.whitePoint = whitePoint;
    this.gamma = gamma;
    this.cfaPatternName = cfaPatternName;
    this.forceCfa = forceCfa;
    this.scaleDark = scaleDark;
    this.drizzle = drizzle;
    this.normalizationData = normalizationData;
    this.frameIndex = frameIndex;
    this.registrationTable = registrationTable;
    this.dropShape = dropShape;
    this.compositionOperation = compositionOperation;
    this.applyRegistration = applyRegistration;
    this.drizzleScale = drizzleScale;
    this.pixelScale = pixelScale;
    this.blendEnabled = blendEnabled;
    this.resamplerName = resamplerName;
    this.compositionType = compositionType;
    this.multiBandBlend = multiBandBlend;
    this.blendWeight = blendWeight;
    this.normalizationMethod = normalizationMethod;
    this.normalize = normalize;
    this.blendMode = blendMode;
    this.bayerDrizzle = bayerDrizzle;
  }

  /**
   * Runs the whole load on the calling thread and returns extraData, or null once the task has
   * been cancelled. Results sit in fixed slots: 0 the header text, 1 the image, 3 the "GRAY" or
   * "RGB" label, 15 the margins, 16 the file, 21 the dimensions and 23 the maximum sample value.
   * Slots 17–22 and 45 hold metadata from ImageInfo, and most other slots hold header statistics.
   * Several stages replace extraData with a new array, so any slot must be read from the array
   * current at that point.
   */
  @Override
  public Object[] loadData() {
    if (isCancelled()) {
      return null;
    }
    extraData[2] = 1;
    // Starting from forceCfa lets a header without a CFA card still be demosaiced, but the header
    // checks below can still switch CFA handling off.
    isBayer = forceCfa;
    BasicHDU[] hdus = null;
    if (isCancelled()) {
      return null;
    }
    // These are static FitsFactory switches, so they stay on for every FITS read in the process.
    // Header repairs let slightly malformed cards through, and terminal junk lets the read ignore
    // trailing bytes after the last HDU instead of failing.
    FitsFactory.setAllowHeaderRepairs(true);
    FitsFactory.setAllowTerminalJunk(true);
    Fits fits = null;
    InputStream stream;
    try {
      // A buffer of 1024 × 1024 = 1,048,576 bytes wraps the file. fits.read() loads every HDU into
      // the hdus array before the Fits object and the stream are closed, so all later steps work
      // from memory and the file is no longer held open.
      stream = new BufferedInputStream(new FileInputStream(file), 1024 * 1024);
      fits = new Fits(stream);
      hdus = fits.read();
      fits.close();
      fits = null;
      stream.close();
      stream = null;
    } catch (PaddingException e1) {
      try {
        fits.addHDU(e1.getTruncatedHDU());
        hdus = fits.read();
      } catch (FitsException ex) {
        FitsErrorDialog.showFitsError(ex, file);
        cancel(true);
      }
    } catch (FitsException e2) {
      FitsErrorDialog.showFitsError(e2, file);
      cancel(true);
    } catch (IOException e) {
      IOErrorDialog.showIOError(e, file);
      cancel(true);
    }
    stream = null;
    if (isCancelled()) {
      return null;
    }

    int checkImages;
    // -1 means not yet decided. Below it becomes the compressed count or the plain count, or 1
    // whenever apSession is set.
    int numberOfImages = -1;
    int numberOfCompressedImages = 0;
    int numberOfPlainImages = 0;
    boolean hasImageHDU = false;
    // apSession means load just one HDU. It stays false only when there are exactly three images
    // that are all 2-D, which are then merged as colour planes.
    boolean apSession = false;

    // Per-HDU results of the scan: isImage marks the HDUs to decode, isComp marks the
    // tile-compressed ones, and dimAr keeps every axis array for the 2-D checks made later.
    boolean[] isImage = new boolean[hdus.length];
    boolean[] isComp = new boolean[hdus.length];
    int[][] dimAr = new int[hdus.length][];
    try {
      for (int i = 0; i < hdus.length; i++) {
        isComp[i] = false;
        dimAr[i] = hdus[i].getAxes();
        // An HDU without axes is neither counted nor marked, so it is skipped by every later loop
        // that tests isImage.
        if (dimAr[i] != null) {
          // A ZIMAGE card set to true marks a compressed image stored in a binary table. Such an
          // HDU counts only as compressed and is never counted again as a plain image.
          if (hdus[i].getHeader().containsKey("ZIMAGE")) {
            isComp[i] = hdus[i].getHeader().getBooleanValue("ZIMAGE");
            if (isComp[i]) {
              numberOfCompressedImages++;
              isImage[i] = true;
              hasImageHDU = true;
            }
          }
          if (!isComp[i]) {
            // The primary HDU at index 0 counts as a plain image whenever it has axes. An
            // extension counts only if its XTENSION value contains "IMAGE", so binary tables
            // without ZIMAGE are left out.
            if (i != 0) {
              if (hdus[i].getHeader().getStringValue("XTENSION").contains("IMAGE")) {
                numberOfPlainImages++;
                isImage[i] = true;
                hasImageHDU = true;
              }
            } else {
              numberOfPlainImages++;
              isImage[i] = true;
              hasImageHDU = true;
            }
          }
        }
      }
    } catch (FitsException e) {
      // If a header cannot be read, the loop stops at that HDU, so the HDUs after it stay
      // unmarked; the task is cancelled and returns at the next check.
      FitsErrorDialog.showFitsError(e, file);
      cancel(true);
    }

    // With no image HDU the user sees a warning naming the file and the task is cancelled. The
    // check that follows returns null before any header value is read from a null header.
    if (!hasImageHDU) {
      JTextArea ta = new JTextArea();
      ta.append(System.lineSeparator() + "This Fits file doesn't seem to have an imageHDU" + System.lineSeparator());
      ta.append("or is locked by another process" + System.lineSeparator());
      new WarningDialog().showFileWarning(ta, file);
      ta = null;
      cancel(true);
    }

    if (isCancelled()) {
      return null;
    }

    // The non-short-circuit | evaluates both counts. Three images that are all 2-D keep apSession
    // false and are merged as RGB planes. If any HDU has other than two axes, for example a 3-D
    // cube, the file becomes a single-HDU load. One, two or more than three images also load just
    // one HDU, so two compressed images decode only the first.
    if (numberOfCompressedImages == 3 | numberOfPlainImages == 3) {
      checkImages = 1;
      for (int k = 0; k < dimAr.length; k++) {
        // dimAr holds the axes of every HDU that has any, not just of the images, so a non-image
        // HDU with other than two axes also sets checkImages to 0.
        if ((dimAr[k] != null) && (dimAr[k].length != 2)) {
          checkImages = 0;
        }
      }
      if (checkImages == 0) {
        apSession = true;
      }
    } else if (numberOfCompressedImages > 3 | numberOfPlainImages > 3) {
      apSession = true;
    } else if (numberOfCompressedImages == 1 | numberOfPlainImages == 1) {
      apSession = true;
    } else if (numberOfCompressedImages == 2 | numberOfPlainImages == 2) {
      apSession = true;
    }

    // Compressed images take priority, so a file that has both kinds uses the compressed count.
    if (numberOfCompressedImages > 0) {
      numberOfImages = numberOfCompressedImages;
    } else if (numberOfPlainImages > 0) {
      numberOfImages = numberOfPlainImages;
    }

    // Each apSession case forces the single-HDU branch, whatever the counts were.
    if (apSession) numberOfImages = 1;

    // Slot 0 collects every header card of every HDU as text, one card per line, each prefixed
    // with "HDU1 - ", "HDU2 - " and so on in 1-based order. A cancel during a long header stops
    // both the dump and the load.
    extraData[0] = "FITS HDUs: " + hdus.length;
    for (int i = 0; i < hdus.length; i++) {
      Cursor iter = hdus[i].getHeader().iterator();
      int j = 1 + i;
      while (iter.hasNext()) {
        if (isCancelled()) {
          return null;
        }
        extraData[0] = extraData[0] + System.getProperty("line.separator") + "HDU" + j + " - " + iter.next().toString();
      }
    }

    // Defaults for HDUs that are not images: -1 for BITPIX and NAXIS, and the identity scaling
    // BSCALE 1 and BZERO 0. Under the FITS rule value = BZERO + BSCALE × stored, these defaults
    // pass stored values through unchanged.
    int[] bitpix = new int[hdus.length];
    int[] naxis = new int[hdus.length];
    double[] bscale = new double[hdus.length];
    double[] bzero = new double[hdus.length];
    for (int i = 0; i < hdus.length; i++) {
      bitpix[i] = -1;
      naxis[i] = -1;
      bscale[i] = 1.0;
      bzero[i] = 0.0;
    }

    Header header = null;
    boolean is16s32Int = false;
    // After this loop, header holds the last image HDU's header. All metadata, statistics and CFA
    // checks below read that one header, even when an earlier HDU is the one decoded.
    for (int i = 0; i < hdus.length; i++) {
      if (isImage[i]) {
        header = hdus[i].getHeader();
        // For a compressed HDU, the image's own BITPIX and NAXIS are stored as ZBITPIX and ZNAXIS;
        // its plain BITPIX describes the table that holds the tiles. BSCALE and BZERO are read
        // from the same header in both cases.
        if (!isComp[i]) {
          bitpix[i] = header.getIntValue("BITPIX", 0);
          naxis[i] = header.getIntValue("NAXIS", 0);
          bscale[i] = header.getDoubleValue("BSCALE", 1.0);
          bzero[i] = header.getDoubleValue("BZERO", 0.0);
        } else {
          bitpix[i] = header.getIntValue("ZBITPIX", 0);
          naxis[i] = header.getIntValue("ZNAXIS", 0);
          bscale[i] = header.getDoubleValue("BSCALE", 1.0);
          bzero[i] = header.getDoubleValue("BZERO", 0.0);
        }

        // A non-standard depth is rounded up to the next container size: 12 becomes 16, 24 becomes
        // 32 and 48 becomes 64. is16s32Int then triggers an ImageConversionWorker pass after
        // decoding, but that pass exists only for 16 and 32.
        if (bitpix[i] > 8 && bitpix[i] < 16) {
          bitpix[i] = 16;
          is16s32Int = true;
        } else if (bitpix[i] > 16 && bitpix[i] < 32) {
          bitpix[i] = 32;
          is16s32Int = true;
        } else if (bitpix[i] > 32 && bitpix[i] < 64) {
          bitpix[i] = 64;
          is16s32Int = true;
        }
      }
    }

    if (isCancelled()) {
      return null;
    }
    // Progress goes from 5 to 25 during the header steps and from 25 to 65 during decoding; the
    // later stages then carry it towards 99 and finally 100.
    setProgress(5);

    // ImageInfo reads the file a second time to get capture metadata. Its values land in slots
    // 17–22 and 45, and slot 22 drives the CFA decision below.
    ImageInfo imageInformation = new ImageInfo();
    imageInformation.loadImage(file, "FITS image");

    extraData[17] = imageInformation.getIso();
    extraData[18] = imageInformation.getExposureTime();
    extraData[19] = imageInformation.getCameraModel();
    extraData[20] = imageInformation.getDateTaken();
    extraData[21] = imageInformation.getDimensions();
    extraData[22] = imageInformation.getCfaPresence();
    extraData[45] = imageInformation.getFrameType();
    imageInformation.clear();
    imageInformation = null;

    // RGGB is kept when neither the header nor cfaPatternName names a layout, which includes a
    // header that only says "yes".
    int[] bayerIndices = rggbIndices;
    String bayerPattern = "RGGB";

    setProgress(11);

    if (isCancelled()) {
      return null;
    }

    // Slot 22 holds either "yes" or one of four layout names. Any other value leaves isBayer at
    // forceCfa and the layout at RGGB.
    String fitsBayerPattern = (String) extraData[22];

    if (fitsBayerPattern.equals("yes")) {
      isBayer = true;
    } else if (fitsBayerPattern.equals("RGGB")) {
      isBayer = true;
      bayerIndices = rggbIndices;
      bayerPattern = "RGGB";
    } else if (fitsBayerPattern.equals("GBRG")) {
      isBayer = true;
      bayerIndices = gbrgIndices;
      bayerPattern = "GBRG";
    } else if (fitsBayerPattern.equals("BGGR")) {
      isBayer = true;
      bayerIndices = bggrIndices;
      bayerPattern = "BGGR";
    } else if (fitsBayerPattern.equals("GRBG")) {
      isBayer = true;
      bayerIndices = grbgIndices;
      bayerPattern = "GRBG";
    }

    setProgress(13);

    if (isCancelled()) {
      return null;
    }

    // A layout chosen by the caller overrides the header's layout, but it only changes the tile
    // mapping and never turns CFA processing on by itself. A name other than the four listed
    // leaves the header's layout or the default in place.
    if (cfaPatternName.equals("RGGB")) {
      bayerIndices = rggbIndices;
      bayerPattern = "RGGB";
    } else if (cfaPatternName.equals("GBRG")) {
      bayerIndices = gbrgIndices;
      bayerPattern = "GBRG";
    } else if (cfaPatternName.equals("BGGR")) {
      bayerIndices = bggrIndices;
      bayerPattern = "BGGR";
    } else if (cfaPatternName.equals("GRBG")) {
      bayerIndices = grbgIndices;
      bayerPattern = "GRBG";
    }

    // With a single image, any HDU with other than two axes turns CFA processing off, even if
    // forceCfa or the header asked for it. The data is then handled as already being colour or
    // grey.
    if (numberOfCompressedImages == 1 | numberOfPlainImages == 1) {
      for (int k = 0; k < dimAr.length; k++) {
        if ((dimAr[k] != null) && (dimAr[k].length != 2)) {
          isBayer = false;
        }
      }
    }

    setProgress(15);
    if (isCancelled()) {
      return null;
    }

    // FILTNUM gives a count n, and the names are read from FILTER-1 to FILTER-n. With FILTNUM = 3,
    // slot 43 gets the values of FILTER-1, FILTER-2 and FILTER-3 in that order.
    if (header.getIntValue("FILTNUM") != 0) {
      int nFilters = header.getIntValue("FILTNUM");
      String[] filterList = new String[nFilters];
      for (int i = 0; i < nFilters; i++) {
        filterList[i] = header.getStringValue("FILTER-" + (i + 1));
      }
      extraData[43] = filterList;
      filterList = null;
    }

    // The same scheme applies to SESSNUM with SESSIO-1 to SESSIO-n, and the list goes to slot 44.
    if (header.getIntValue("SESSNUM") != 0) {
      int nIntegrations = header.getIntValue("SESSNUM");
      String[] integrationList = new String[nIntegrations];
      for (int i = 0; i < nIntegrations; i++) {
        integrationList[i] = header.getStringValue("SESSIO-" + (i + 1));
      }
      extraData[44] = integrationList;
      integrationList = null;
    }

    // Slot 5 first takes a single CALIB value. The CALIB-1 check after it replaces this with the
    // three-value array CALIB-1..3 whenever CALIB-1 is nonzero. A value of exactly 0 fails the
    // test, so it is never stored.
    if (header.getDoubleValue("CALIB") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("CALIB");
      extraData[5] = matrix;
      matrix = null;
    }

    if (header.getDoubleValue("CALIB-1") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("CALIB-1");
      matrix[1] = header.getDoubleValue("CALIB-2");
      matrix[2] = header.getDoubleValue("CALIB-3");
      extraData[5] = matrix;
      matrix = null;
    }

    setProgress(17);
    if (isCancelled()) {
      return null;
    }

    // LOK follows the same order into slot 6; its per-channel form holds four values: LOK-1,
    // LOK-2, LOK-3 and LOK-L.
    if (header.getDoubleValue("LOK") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("LOK");
      extraData[6] = matrix;
      matrix = null;
    }

    if (header.getDoubleValue("LOK-1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("LOK-1");
      matrix[1] = header.getDoubleValue("LOK-2");
      matrix[2] = header.getDoubleValue("LOK-3");
      matrix[3] = header.getDoubleValue("LOK-L");
      extraData[6] = matrix;
      matrix = null;
    }

    // CBG-1..3 fill slot 30 only when CBG-1 is nonzero, so a zero first value drops all three.
    if (header.getDoubleValue("CBG-1") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("CBG-1");
      matrix[1] = header.getDoubleValue("CBG-2");
      matrix[2] = header.getDoubleValue("CBG-3");
      extraData[30] = matrix;
      matrix = null;
    }

    setProgress(19);
    if (isCancelled()) {
      return null;
    }

    // NOISE values go to slot 7 here, in the numbered form. The colour-named keys are read again
    // into slot 41 further down.
    if (header.getDoubleValue("NOISE") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("NOISE");
      extraData[7] = matrix;
      matrix = null;
    }

    if (header.getDoubleValue("NOISE-1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("NOISE-1");
      matrix[1] = header.getDoubleValue("NOISE-2");
      matrix[2] = header.getDoubleValue("NOISE-3");
      matrix[3] = header.getDoubleValue("NOISE-L");
      extraData[7] = matrix;
      matrix = null;
    }

    setProgress(21);
    if (isCancelled()) {
      return null;
    }

    // SNR goes to slot 8, and SNR-1..3 with SNR-L replace it whenever SNR-1 is nonzero.
    if (header.getDoubleValue("SNR") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("SNR");
      extraData[8] = matrix;
      matrix = null;
    }

    if (header.getDoubleValue("SNR-1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("SNR-1");
      matrix[1] = header.getDoubleValue("SNR-2");
      matrix[2] = header.getDoubleValue("SNR-3");
      matrix[3] = header.getDoubleValue("SNR-L");
      extraData[8] = matrix;
      matrix = null;
    }

    setProgress(23);
    if (isCancelled()) {
      return null;
    }

    // SCALE fills slot 9, and SCALE-1..3 with SCALE-L take priority over it in the same way.
    if (header.getDoubleValue("SCALE") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("SCALE");
      extraData[9] = matrix;
      matrix = null;
    }

    if (header.getDoubleValue("SCALE-1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("SCALE-1");
      matrix[1] = header.getDoubleValue("SCALE-2");
      matrix[2] = header.getDoubleValue("SCALE-3");
      matrix[3] = header.getDoubleValue("SCALE-L");
      extraData[9] = matrix;
      matrix = null;
    }
    // Each test that passes overwrites slot 38, so the last match wins. Four values (R, G1, G2, B)
    // beat three (R, G, B), which beat the single MEAN. The string checks that follow run after
    // the numeric ones and override them.
    if (header.getDoubleValue("MEAN") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("MEAN");
      extraData[38] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("MEAN-G") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("MEAN-R");
      matrix[1] = header.getDoubleValue("MEAN-G");
      matrix[2] = header.getDoubleValue("MEAN-B");
      extraData[38] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("MEAN-G1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("MEAN-R");
      matrix[1] = header.getDoubleValue("MEAN-G1");
      matrix[2] = header.getDoubleValue("MEAN-G2");
      matrix[3] = header.getDoubleValue("MEAN-B");
      extraData[38] = matrix;
      matrix = null;
    }
    // Text-valued cards are parsed after commas are swapped for dots, so "0,125" becomes 0.125. A
    // string that still does not parse makes Double.valueOf throw NumberFormatException out of
    // loadData.
    if (header.getStringValue("MEAN") != null) {
      double[] matrix = new double[1];
      matrix[0] = Double.valueOf(header.getStringValue("MEAN").replaceAll(",", "."));
      extraData[38] = matrix;
      matrix = null;
    }
    if (header.getStringValue("MEAN-G") != null) {
      double[] matrix = new double[3];
      matrix[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("MEAN-G").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
      extraData[38] = matrix;
      matrix = null;
    }
    if (header.getStringValue("MEAN-G1") != null) {
      double[] matrix = new double[4];
      matrix[0] = Double.valueOf(header.getStringValue("MEAN-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("MEAN-G1").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("MEAN-G2").replaceAll(",", "."));
      matrix[3] = Double.valueOf(header.getStringValue("MEAN-B").replaceAll(",", "."));
      extraData[38] = matrix;
      matrix = null;
    }
    // Medians fill slot 39 with the same precedence as the means: numeric one, three, then four
    // values, then the string forms with comma handling.
    if (header.getDoubleValue("MED") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("MED");
      extraData[39] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("MED-G") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("MED-R");
      matrix[1] = header.getDoubleValue("MED-G");
      matrix[2] = header.getDoubleValue("MED-B");
      extraData[39] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("MED-G1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("MED-R");
      matrix[1] = header.getDoubleValue("MED-G1");
      matrix[2] = header.getDoubleValue("MED-G2");
      matrix[3] = header.getDoubleValue("MED-B");
      extraData[39] = matrix;
      matrix = null;
    }
    if (header.getStringValue("MED") != null) {
      double[] matrix = new double[1];
      matrix[0] = Double.valueOf(header.getStringValue("MED").replaceAll(",", "."));
      extraData[39] = matrix;
      matrix = null;
    }
    if (header.getStringValue("MED-G") != null) {
      double[] matrix = new double[3];
      matrix[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("MED-G").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
      extraData[39] = matrix;
      matrix = null;
    }
    if (header.getStringValue("MED-G1") != null) {
      double[] matrix = new double[4];
      matrix[0] = Double.valueOf(header.getStringValue("MED-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("MED-G1").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("MED-G2").replaceAll(",", "."));
      matrix[3] = Double.valueOf(header.getStringValue("MED-B").replaceAll(",", "."));
      extraData[39] = matrix;
      matrix = null;
    }
    // Standard deviations fill slot 40 in the same order and with the same comma handling as the
    // means and medians.
    if (header.getDoubleValue("SIGMA") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("SIGMA");
      extraData[40] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("SIGMA-G") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("SIGMA-R");
      matrix[1] = header.getDoubleValue("SIGMA-G");
      matrix[2] = header.getDoubleValue("SIGMA-B");
      extraData[40] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("SIGMA-G1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("SIGMA-R");
      matrix[1] = header.getDoubleValue("SIGMA-G1");
      matrix[2] = header.getDoubleValue("SIGMA-G2");
      matrix[3] = header.getDoubleValue("SIGMA-B");
      extraData[40] = matrix;
      matrix = null;
    }
    if (header.getStringValue("SIGMA") != null) {
      double[] matrix = new double[1];
      matrix[0] = Double.valueOf(header.getStringValue("SIGMA").replaceAll(",", "."));
      extraData[40] = matrix;
      matrix = null;
    }
    if (header.getStringValue("SIGMA-G") != null) {
      double[] matrix = new double[3];
      matrix[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("SIGMA-G").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
      extraData[40] = matrix;
      matrix = null;
    }
    if (header.getStringValue("SIGMA-G1") != null) {
      double[] matrix = new double[4];
      matrix[0] = Double.valueOf(header.getStringValue("SIGMA-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("SIGMA-G1").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("SIGMA-G2").replaceAll(",", "."));
      matrix[3] = Double.valueOf(header.getStringValue("SIGMA-B").replaceAll(",", "."));
      extraData[40] = matrix;
      matrix = null;
    }
    // Slot 41 takes NOISE in the colour-named layout (R, G, B or R, G1, G2, B). It is kept apart
    // from slot 7, which holds the numbered NOISE-1..3/L form.
    if (header.getDoubleValue("NOISE") != 0) {
      double[] matrix = new double[1];
      matrix[0] = header.getDoubleValue("NOISE");
      extraData[41] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("NOISE-G") != 0) {
      double[] matrix = new double[3];
      matrix[0] = header.getDoubleValue("NOISE-R");
      matrix[1] = header.getDoubleValue("NOISE-G");
      matrix[2] = header.getDoubleValue("NOISE-B");
      extraData[41] = matrix;
      matrix = null;
    }
    if (header.getDoubleValue("NOISE-G1") != 0) {
      double[] matrix = new double[4];
      matrix[0] = header.getDoubleValue("NOISE-R");
      matrix[1] = header.getDoubleValue("NOISE-G1");
      matrix[2] = header.getDoubleValue("NOISE-G2");
      matrix[3] = header.getDoubleValue("NOISE-B");
      extraData[41] = matrix;
      matrix = null;
    }
    if (header.getStringValue("NOISE") != null) {
      double[] matrix = new double[1];
      matrix[0] = Double.valueOf(header.getStringValue("NOISE").replaceAll(",", "."));
      extraData[41] = matrix;
      matrix = null;
    }
    if (header.getStringValue("NOISE-G") != null) {
      double[] matrix = new double[3];
      matrix[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("NOISE-G").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
      extraData[41] = matrix;
      matrix = null;
    }
    if (header.getStringValue("NOISE-G1") != null) {
      double[] matrix = new double[4];
      matrix[0] = Double.valueOf(header.getStringValue("NOISE-R").replaceAll(",", "."));
      matrix[1] = Double.valueOf(header.getStringValue("NOISE-G1").replaceAll(",", "."));
      matrix[2] = Double.valueOf(header.getStringValue("NOISE-G2").replaceAll(",", "."));
      matrix[3] = Double.valueOf(header.getStringValue("NOISE-B").replaceAll(",", "."));
      extraData[41] = matrix;
      matrix = null;
    }

    // imageType2 becomes 1 only when CALFRAME equals frameTypes[6]; its only use is to switch off
    // CFA processing below.
    int imageType2 = 0;
    if (header.getStringValue("CALFRAME") != null) {
      if (header.getStringValue("CALFRAME").equals(TalbeVik.frameTypes[6])) {
        imageType2 = 1;
      }
    }

    // NUMFRAME is stored only when CALFRAME is present as well, and the slot depends on the frame
    // type: frameTypes[9] goes to 31, [8] or [12] to 32, and [7] to 33. Any other type stores
    // nothing.
    if (header.getIntValue("NUMFRAME") != 0 && header.getStringValue("CALFRAME") != null) {
      if (header.getStringValue("CALFRAME").equals(TalbeVik.frameTypes[9])) {
        extraData[31] = header.getIntValue("NUMFRAME");
      } else if (header.getStringValue("CALFRAME").equals(TalbeVik.frameTypes[8]) | header.getStringValue("CALFRAME").equals(TalbeVik.frameTypes[12])) {
        extraData[32] = header.getIntValue("NUMFRAME");
      } else if (header.getStringValue("CALFRAME").equals(TalbeVik.frameTypes[7])) {
        extraData[33] = header.getIntValue("NUMFRAME");
      }
    }

    // FLIPSTAT is compared with "flip/mirror" without regard to case. Slot 46 always gets a
    // Boolean, and a match schedules a 180° rotation once the image has been decoded.
    boolean isFlipped = false;
    if (header.getStringValue("FLIPSTAT") != null) {
      if (header.getStringValue("FLIPSTAT").toLowerCase().equals("flip/mirror")) {
        isFlipped = true;
        extraData[46] = true;
      } else {
        extraData[46] = false;
      }
    } else {
      extraData[46] = false;
    }

    if (isCancelled()) {
      return null;
    }

    setProgress(25);

    // A frame whose STACK or INTEGRAT card equals frameTypes[10], or whose CALFRAME matched
    // frameTypes[6], is loaded without demosaicing even when forceCfa was set.
    if (isBayer) {
      if (header.getStringValue("STACK") != null) {
        if (header.getStringValue("STACK").equals(TalbeVik.frameTypes[10])) {
          isBayer = false;
        }
      }
      if (header.getStringValue("INTEGRAT") != null) {
        if (header.getStringValue("INTEGRAT").equals(TalbeVik.frameTypes[10])) {
          isBayer = false;
        }
      }
      if (imageType2 != 0) {
        isBayer = false;
      }
    }

    if (isCancelled()) {
      return null;
    }

    // HDUType holds the BITPIX (after rounding) of the data actually decoded. It selects both the
    // depth conversion pass and the CFA branch.
    int HDUType = -1;
    // Single-HDU load: the first image HDU in file order is decoded and the loop breaks, so any
    // later image HDUs are ignored.
    if (numberOfImages == 1) {
      for (int i = 0; i < hdus.length; i++) {
        if (isImage[i]) {
          ImageHDU imgHDU = null;
          Object imData = null;
          // Compressed data is decompressed with asImageHDU before getKernel. A failure shows a
          // dialog and cancels, and the isCancelled check stops the method before imgHDU is used.
          if (isComp[i]) {
            CompressedImageHDU compImgHDU = (CompressedImageHDU) hdus[i];
            imgHDU = null;
            try {
              imgHDU = compImgHDU.asImageHDU();
            } catch (FitsException e1) {
              FitsErrorDialog.showFitsError(e1, file);
              cancel(true);
            }
            compImgHDU = null;

            if (isCancelled()) {
              return null;
            }
            imData = imgHDU.getKernel();
            imgHDU = null;
          } else {
            imData = hdus[i].getKernel();
          }

          HDUType = bitpix[i];
          // FitsConverter gets this HDU's raw kernel with its own BZERO, BSCALE, NAXIS and BITPIX.
          // imData is cleared at once, so the converter holds the only reference to the array.
          FitsConverter lPConverter = new FitsConverter(imData, bzero[i], bscale[i], naxis[i], bitpix[i], false);
          imData = null;
          // The converter runs on a shared executor while this thread polls it every 50 ms. An
          // interrupt cancels the converter and returns null without cancelling this task.
          IPCProcessingFrame.fitsConverterExecutor.submit(lPConverter);

          while (lPConverter.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              lPConverter.cancel(true);
              return null;
            }
            // The converter's progress of 0–100 maps onto 25–65, so at 50 % the bar shows 25 + 0.4
            // × 50 = 45.
            setProgress(25 + (int) (0.4 * lPConverter.getProgress()));
          }

          try {
            // The converter returns a pair: [0] the BufferedImage, stored in slot 1, and [1] a
            // double, stored in slot 23. Each CFA branch later overwrites slot 23 with its own
            // maximum.
            Object[] loadedImage = (Object[]) lPConverter.get();
            extraData[1] = (BufferedImage) loadedImage[0];
            extraData[23] = (double) loadedImage[1];
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("FitsConverter"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          lPConverter = null;

          if (isCancelled()) {
            return null;
          }

          // Slot 3 becomes "GRAY" for NAXIS 2 and "RGB" for NAXIS 3; any other axis count leaves
          // the slot as it was.
          if (naxis[i] == 2) {
            extraData[3] = "GRAY";
          } else if (naxis[i] == 3) {
            extraData[3] = "RGB";
          }
          break;
        }
      }
    } else if (numberOfImages == 3) {
      int counter = 0;
      // BZERO, BSCALE and HDUType are overwritten on every plane, so all three planes are
      // converted with the scaling and type of the last one.
      double tempBZero = 0.0, tempBScale = 1.0;
      Object[] RGBImData = new Object[3];
      for (int k = 0; k < hdus.length; k++) {
        if (isImage[k]) {
          tempBZero = bzero[k];
          tempBScale = bscale[k];
          HDUType = bitpix[k];
          if (isComp[k]) {
            CompressedImageHDU compImgHDU = (CompressedImageHDU) hdus[k];
            ImageHDU imgHDU = null;
            try {
              imgHDU = compImgHDU.asImageHDU();
            } catch (FitsException e1) {
              FitsErrorDialog.showFitsError(e1, file);
              cancel(true);
            }
            compImgHDU = null;

            if (isCancelled()) {
              return null;
            }
            RGBImData[counter] = imgHDU.getKernel();
            imgHDU = null;
            counter++;
          } else {
            RGBImData[counter] = hdus[k].getKernel();
            counter++;
          }
        }
      }
      // PlaneMerger joins the three kernels into one data object of the given BITPIX type, which
      // FitsConverter then handles as a 3-axis image.
      Object imData = PlaneMerger.merge(HDUType, RGBImData);
      RGBImData = null;

      FitsConverter RConverter = new FitsConverter(imData, tempBZero, tempBScale, 3, HDUType, false);
      imData = null;
      IPCProcessingFrame.fitsConverterExecutor.submit(RConverter);

      while (RConverter.isDone() == false) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          RConverter.cancel(true);
          return null;
        }
        // Merging and conversion share the 25–65 progress range of the single-HDU case.
        setProgress(25 + (int) (0.4 * RConverter.getProgress()));
      }
      try {
        Object[] loadedImage = (Object[]) RConverter.get();
        extraData[1] = (BufferedImage) loadedImage[0];
        extraData[23] = (double) loadedImage[1];
      } catch (InterruptedException ex) {
        cancel(true);
      } catch (ExecutionException ex) {
        WorkerErrorDialog.showWorkerError(ex, new String("FitsConverter"));
        cancel(true);
      } catch (CancellationException ex) {
        cancel(true);
      }
      RConverter = null;

      if (isCancelled()) {
        return null;
      }
      // Slot 3 is always "RGB" here, since the merged data has three planes.
      extraData[3] = "RGB";
    }

    // Data rounded up from a non-standard BITPIX gets an extra pass: mode 0 for 16-bit and mode 1
    // for 32-bit. A depth rounded to 64 sets the flag but matches neither branch, so it skips the
    // pass.
    if (is16s32Int) {
      ImageConversionWorker lPConverter;
      if (HDUType == 16) {
        lPConverter = new ImageConversionWorker(extraData, 0, 0.0, false);
        IPCProcessingFrame.imageConverterExecutor.submit(lPConverter);
        // Here an interrupt is swallowed and polling goes on every 100 ms; only a cancel of this
        // task ends the wait and cancels the worker.
        while (lPConverter.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Ignore
          }
          if (isCancelled()) {
            lPConverter.cancel(true);
            return null;
          }
        }
        try {
          // The worker returns a whole new extraData array, which replaces the current one, so
          // every slot written before this point must be carried over by the worker.
          extraData = (Object[]) lPConverter.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectConverterWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        lPConverter = null;
        if (isCancelled()) {
          return null;
        }
      } else if (HDUType == 32) {
        lPConverter = new ImageConversionWorker(extraData, 1, 0.0, false);
        IPCProcessingFrame.imageConverterExecutor.submit(lPConverter);
        while (lPConverter.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Ignore
          }
          if (isCancelled()) {
            lPConverter.cancel(true);
            return null;
          }
        }
        try {
          extraData = (Object[]) lPConverter.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectConverterWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        lPConverter = null;
        if (isCancelled()) {
          return null;
        }
      }
    }

    // The rotation runs after decoding and any depth conversion, so every later stage, including
    // CFA spreading and demosaicing, sees the rotated image.
    if (isFlipped) {
      BufferedImage flippedImage = ImageTransforms.rotate180((BufferedImage) extraData[1], true);
      extraData[1] = null;
      extraData[1] = flippedImage;
      flippedImage = null;
    }

    // Non-CFA path: calibration, channel scaling, normalization and registration are applied to
    // the decoded image, with progress moving from 65 to 99.
    if (isBayer == false) {
      if (isCancelled()) {
        return null;
      }
      setProgress(65);
      // Nothing is cut from the border on this path, so calibration gets all-zero margins, and
      // slot 15 records those zeros for later stages.
      int[] margins = new int[4];
      margins[0] = 0;
      margins[1] = 0;
      margins[2] = 0;
      margins[3] = 0;
      // The callers set these four flags when a bias, dark, flat or bad pixel map is assigned.
      if (useBias | useDark | useFlat | useBadPixelMap) {
        // The calibrator gets the bias, dark, flat and bad pixel map files with their image types,
        // the dark scaling settings, the algorithm name and the autoStretch flag. It also gets
        // slots 18 and 17 from ImageInfo, cast to Double, and the margins.
        LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType, scaleDark,
                darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
        IPCProcessingFrame.calibrationExecutor.submit(calibrator);
        while (calibrator.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Ignore
          }
          if (isCancelled()) {
            calibrator.cancel(true);
            calibrator = null;
            return null;
          }
          // Calibration progress maps onto 65–75, so at 100 % it reaches 65 + 0.1 × 100 = 75.
          setProgress((int) (65 + 0.1 * calibrator.getProgress()));
        }
        try {
          // The calibrator's return value is not kept and extraData is not reassigned, so any
          // change it makes to the image reaches later stages only through the array it was given.
          // With scaleDark its curve is stored in slot 42.
          calibrator.get();
          if (scaleDark) {
            extraData[42] = calibrator.getCurve();
          }
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        calibrator = null;
        if (isCancelled()) {
          return null;
        }
      }
      if (isCancelled()) {
        return null;
      }
      setProgress(75);
      // whitePoint is passed twice, as in every call of this kind in this method.
      MultiplyChannelsWorker cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
      // Like calibration, this result is discarded and extraData stays the same array, so the
      // scaled image must already be in it.
      IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
      while (cMultiplier.isDone() == false) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Ignore
        }
        if (isCancelled()) {
          cMultiplier.cancel(true);
          cMultiplier = null;
          return null;
        }
      }
      try {
        cMultiplier.get();
      } catch (InterruptedException ex) {
        cancel(true);
      } catch (ExecutionException ex) {
        WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
        cancel(true);
      } catch (CancellationException ex) {
        cancel(true);
      }
      cMultiplier = null;
      if (isCancelled()) {
        return null;
      }
      extraData[15] = margins;

      // Stored normalisation stats take priority. Background neutralisation runs only when there
      // are no stats and normalize is set.
      if (normalizationData != null) {
        // normalizationData[0] is cast to a per-frame table, and frameIndex picks this frame's
        // row. The normalizer returns a replacement extraData.
        ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
        IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);

        while (imageNormalizer.isDone() == false) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            imageNormalizer.cancel(true);
            return null;
          }
          // Normalization covers only 75–77: 75 + 0.02 × 100 = 77.
          setProgress((int) (75 + 0.02 * imageNormalizer.getProgress()));
        }

        try {
          extraData = (Object[]) imageNormalizer.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }

        if (isCancelled()) {
          return null;
        }
      } else if (normalizationData == null & normalize) {
        BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
        IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
        while (bkgdNeutralizer.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // Ignore
          }
          if (isCancelled()) {
            bkgdNeutralizer.cancel(true);
            bkgdNeutralizer = null;
            return null;
          }
          setProgress((int) (75 + 0.02 * bkgdNeutralizer.getProgress()));
        }
        try {
          extraData = (Object[]) bkgdNeutralizer.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        bkgdNeutralizer = null;
        if (isCancelled()) {
          return null;
        }
      }

      if (isCancelled()) {
        return null;
      }
      setProgress(77);
      // Registration needs both the flag and a table; if either is missing the image is returned
      // unaligned.
      if (applyRegistration) {
        if (registrationTable != null) {
          // The resampler gets the drizzle, blending and composition settings copied in the
          // constructor, with false and -1 as its last two arguments, and returns a replacement
          // extraData.
          ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                  blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
          IPCProcessingFrame.alignExecutor.submit(alignWorker);
          while (alignWorker.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              alignWorker.cancel(true);
              return null;
            }
            // Alignment progress maps onto 78–99: 78 + 0.21 × 100 = 99.
            setProgress((int) (78 + 0.21 * alignWorker.getProgress()));
          }
          try {
            extraData = (Object[]) alignWorker.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        }
      }
      setProgress(99);

    } else if (isBayer) {
      if (isCancelled()) {
        return null;
      }

      MultiplyChannelsWorker cMultiplier;
      DemosaicRasterWorker imdWorker;
      // 8-bit branch: the single-band mosaic is spread into three byte bands, then calibrated,
      // scaled, demosaiced, cropped and post-processed.
      if (HDUType == 8) {
        int width = ((BufferedImage) extraData[1]).getWidth();
        int height = ((BufferedImage) extraData[1]).getHeight();

        // An odd size loses its last column or row so that every 2x2 tile is complete: 4017 × 2671
        // becomes 4016 × 2670.
        if ((width & 1) != 0) {
          width = width - 1;
        }
        if ((height & 1) != 0) {
          height = height - 1;
        }

        int size = width * height;

        // Pixel-interleaved layout: each pixel takes three consecutive elements at offsets 0, 1
        // and 2, so one row takes 3 × width elements.
        int[] bandOffsets = {0, 1, 2};
        int pixelStride = bandOffsets.length;
        int scanlineStride = pixelStride * width;
        // Java zero-fills new arrays, so at every pixel the two bands its CFA sample does not
        // belong to stay 0.
        byte[] data = new byte[size * pixelStride];

        int i = 0;
        short pixelValue;

        // put each CFA sample into the band of its colour
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            // i is the pixel's linear index and is used only for progress.
            i = x + width * y;
            pixelValue = (short) ((BufferedImage) extraData[1]).getRaster().getSample(x, y, 0);
            // Each sample lands in the band that its tile position names. With RGGB and width 6, x
            // = 3 and y = 2 give tile index 2·0 + 1 = 1, band 1, and element 2·18 + 3·3 + 1 = 46.
            // A sample of 255 is cast to byte -1, which a TYPE_BYTE raster reads back as 255.
            data[y * scanlineStride + x * pixelStride + bayerIndices[2 * (y % 2) + (x % 2)]] = (byte) pixelValue;
            if (isCancelled()) {
              return null;
            }
            // Spreading covers progress 65–75 and updates on every pixel, so halfway through the
            // frame the bar shows 70.
            setProgress((int) (65 + 10 * ((float) i / (float) size)));
          }
        }
        // The source image is dropped before the new buffer is wrapped, so the single-band image
        // can be freed while the RGB one is built.
        extraData[1] = null;
        DataBufferByte dataBuffer = new DataBufferByte(data, size);
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width,
                height, pixelStride, scanlineStride, bandOffsets), dataBuffer, null);
        // ImageFactory builds the RGB image from this raster. Slot 3 then becomes "RGB" and slot
        // 23 becomes 255.
        extraData[1] = ImageFactory.rgbImageFromRaster(raster);
        raster = null;
        extraData[3] = "RGB";
        extraData[23] = (double) max8BitValue;
        if (isCancelled()) {
          return null;
        }

        setProgress(75);
        // left, right, top and bottom mirror margins[0] to margins[3] and are used again for the
        // crop after demosaicing.
        int[] margins = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        // Border margins are removed after demosaicing because the interpolation has no neighbours
        // there. They are halved only when demosaicAlgorithm is both demosaicAlgorithms[0] and [4].
        if (!demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          margins[0] = left = TalbeVik.demosaicMargins[0];
          margins[1] = right = TalbeVik.demosaicMargins[1];
          margins[2] = top = TalbeVik.demosaicMargins[2];
          margins[3] = bottom = TalbeVik.demosaicMargins[3];
        } else {
          if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[4])) {
            margins[0] = left = TalbeVik.demosaicMargins[0] / 2;
            margins[1] = right = TalbeVik.demosaicMargins[1] / 2;
            margins[2] = top = TalbeVik.demosaicMargins[2] / 2;
            margins[3] = bottom = TalbeVik.demosaicMargins[3] / 2;
          } else {
            margins[0] = left = TalbeVik.demosaicMargins[0];
            margins[1] = right = TalbeVik.demosaicMargins[1];
            margins[2] = top = TalbeVik.demosaicMargins[2];
            margins[3] = bottom = TalbeVik.demosaicMargins[3];
          }
        }
        // Calibration sees the spread raster before demosaicing, together with the margins that
        // will be cut off afterwards.
        if (useBias | useDark | useFlat | useBadPixelMap) {
          LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType,
                  scaleDark, darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
          IPCProcessingFrame.calibrationExecutor.submit(calibrator);
          while (calibrator.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {
              // Ignore
            }
            if (isCancelled()) {
              calibrator.cancel(true);
              calibrator = null;
              return null;
            }
            // Progress covers 75–83 here: 75 + 0.08 × 100 = 83.
            setProgress((int) (75 + 0.08 * calibrator.getProgress()));
          }
          try {
            calibrator.get();
            if (scaleDark) {
              extraData[42] = calibrator.getCurve();
            }
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          calibrator = null;
          if (isCancelled()) {
            return null;
          }
        }
        // Black point, white point and gamma are applied before demosaicing, on the spread raster.
        cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
        IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
        while (cMultiplier.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            cMultiplier.cancel(true);
            cMultiplier = null;
            return null;
          }
        }
        try {
          cMultiplier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }
        setProgress(83);
        // The demosaicer works on the raster in slot 1 with the chosen algorithm and layout. It
        // returns a new WritableRaster, which is wrapped in a fresh RGB image.
        imdWorker = new DemosaicRasterWorker(((BufferedImage) extraData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false);
        IPCProcessingFrame.demosaicExecutor.submit(imdWorker);
        while (imdWorker.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            imdWorker.cancel(true);
            imdWorker = null;
            return null;
          }
        }
        WritableRaster deMosaicedRaster = null;
        try {
          deMosaicedRaster = (WritableRaster) imdWorker.get();
          extraData[1] = ImageFactory.rgbImageFromRaster(deMosaicedRaster);
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        imdWorker = null;
        deMosaicedRaster = null;
        if (isCancelled()) {
          return null;
        }

        cMultiplier = null;
        imdWorker = null;
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(83);

        // The crop removes each margin from its side. If every margin were 8, a 4016 × 2670 image
        // would become 4000 × 2654, starting at (8, 8). getSubimage shares the parent image's data
        // rather than copying it.
        int nw = ((BufferedImage) extraData[1]).getWidth() - left - right;
        int nh = ((BufferedImage) extraData[1]).getHeight() - top - bottom;
        extraData[1] = ((BufferedImage) extraData[1]).getSubimage(left, top, nw, nh);
        int[] nindim = new int[2];
        nindim[0] = nw;
        nindim[1] = nh;
        // Slot 21 was first set from ImageInfo and is replaced here by the cropped size as {width,
        // height}.
        extraData[21] = nindim;
        nindim = null;

        extraData[15] = margins;

        if (isCancelled()) {
          return null;
        }

        setProgress(84);
        // Some algorithms need a resize afterwards, and each helper returns a new extraData.
        // Algorithms [5], [7], [9] and [12] use copyScaleAndCrop mode 0, [6] uses mode 2, [8] and
        // [13] use copyResizedAndCrop(1, 2), and [11] uses copyAutoScaledAndCrop.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[11])) {
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[12])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }

        // Normalization runs on the cropped, possibly resized image. Stored statistics are
        // preferred over background neutralization as on the non-CFA path, and progress covers
        // 84–86.
        if (normalizationData != null) {
          ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
          IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);
          while (imageNormalizer.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              imageNormalizer.cancel(true);
              return null;
            }
            setProgress((int) (84 + 0.02 * imageNormalizer.getProgress()));
          }
          try {
            extraData = (Object[]) imageNormalizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        } else if (normalizationData == null & normalize) {
          BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
          IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
          while (bkgdNeutralizer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Ignore
            }
            if (isCancelled()) {
              bkgdNeutralizer.cancel(true);
              bkgdNeutralizer = null;
              return null;
            }
            setProgress((int) (84 + 0.02 * bkgdNeutralizer.getProgress()));
          }
          try {
            extraData = (Object[]) bkgdNeutralizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          bkgdNeutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(86);
        // For demosaicAlgorithms[0] the colour holes are filled. Unless bayerDrizzle is set, a
        // raw CFA image is then rebuilt from the filled result.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          // The hole fixer is given the layout and a pixelStride of 3, so it can tell which band
          // each tile position carries; its result replaces slot 1.
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            // Hole filling covers 86–87.
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          if (!bayerDrizzle) {
            // Creating the raw CFA image moves progress from 87 to 88, and its result replaces
            // slot 1.
            CFAImageCreator rawCFAImageCreator = new CFAImageCreator((BufferedImage) extraData[1]);
            IPCProcessingFrame.cfaImageCreatorExecutor.submit(rawCFAImageCreator);
            while (rawCFAImageCreator.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                rawCFAImageCreator.cancel(true);
                return null;
              }
              setProgress((int) (87 + 0.01 * rawCFAImageCreator.getProgress()));
            }
            try {
              extraData[1] = rawCFAImageCreator.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
        // These narrowband drizzle modes compare demosaicAlgorithm with literal strings rather than the
        // demosaicAlgorithms table. Each fills the holes and then applies its own scale or resize.
        if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          // Mode 0 is the same resize used for demosaicAlgorithms [5], [7], [9] and [12].
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        }
        if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          // This is the same resize as for demosaicAlgorithms [8] and [13].
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }

          // This is the same resize as for demosaicAlgorithms [6].
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        }
        if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          // This is the same auto-scaled resize as for demosaicAlgorithms [11].
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(88);
        // Registration runs last, on the final image, with progress from 88 to 99: 88 + 0.11 × 100
        // = 99.
        if (applyRegistration) {
          if (registrationTable != null) {
            ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                    blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
            IPCProcessingFrame.alignExecutor.submit(alignWorker);
            while (alignWorker.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                alignWorker.cancel(true);
                return null;
              }
              setProgress((int) (88 + 0.11 * alignWorker.getProgress()));
            }
            try {
              extraData = (Object[]) alignWorker.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
      } else if (HDUType == 16) {
        int width = ((BufferedImage) extraData[1]).getWidth();
        int height = ((BufferedImage) extraData[1]).getHeight();

        if ((width & 1) != 0) {
          width = width - 1;
        }
        if ((height & 1) != 0) {
          height = height - 1;
        }

        int size = width * height;
        int[] bandOffsets = {0, 1, 2};
        int pixelStride = bandOffsets.length;
        int scanlineStride = pixelStride * width;
        // short is Java's only 16-bit integer array type, and the TYPE_USHORT raster below reads
        // it as unsigned.
        short[] data = new short[size * pixelStride];

        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            int i = x + width * y;
            // A sample of 65535 is cast to short -1, which the USHORT buffer reads back as 65535,
            // so the full range survives. With GBRG, x = 0 and y = 1 give tile index 2·1 + 0 = 2,
            // band 0.
            data[y * scanlineStride + x * pixelStride + bayerIndices[2 * (y % 2) + (x % 2)]] = (short) ((BufferedImage) extraData[1]).getRaster().getSample(x, y, 0);
            if (isCancelled()) {
              return null;
            }
            setProgress((int) (65 + 10 * ((float) i / (float) size)));
          }
        }

        extraData[1] = null;
        DataBufferUShort dataBuffer = new DataBufferUShort(data, size);
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width,
                height, pixelStride, scanlineStride, bandOffsets), dataBuffer, null);
        extraData[1] = ImageFactory.rgbImageFromRaster(raster);
        raster = null;

        extraData[3] = "RGB";
        // Slot 23 becomes 65535, the 16-bit maximum.
        extraData[23] = (double) max16BitValue;
        if (isCancelled()) {
          return null;
        }

        setProgress(75);
        int[] margins = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (!demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          margins[0] = left = TalbeVik.demosaicMargins[0];
          margins[1] = right = TalbeVik.demosaicMargins[1];
          margins[2] = top = TalbeVik.demosaicMargins[2];
          margins[3] = bottom = TalbeVik.demosaicMargins[3];
        } else {
          if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[4])) {
            margins[0] = left = TalbeVik.demosaicMargins[0] / 2;
            margins[1] = right = TalbeVik.demosaicMargins[1] / 2;
            margins[2] = top = TalbeVik.demosaicMargins[2] / 2;
            margins[3] = bottom = TalbeVik.demosaicMargins[3] / 2;
          } else {
            margins[0] = left = TalbeVik.demosaicMargins[0];
            margins[1] = right = TalbeVik.demosaicMargins[1];
            margins[2] = top = TalbeVik.demosaicMargins[2];
            margins[3] = bottom = TalbeVik.demosaicMargins[3];
          }
        }

        // Calibration, channel scaling and demosaicing follow in the same order as in the 8-bit
        // branch and with the same progress ranges.
        if (useBias | useDark | useFlat | useBadPixelMap) {
          LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType,
                  scaleDark, darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
          IPCProcessingFrame.calibrationExecutor.submit(calibrator);
          while (calibrator.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {
              // Ignore
            }
            if (isCancelled()) {
              calibrator.cancel(true);
              calibrator = null;
              return null;
            }
            setProgress((int) (75 + 0.08 * calibrator.getProgress()));
          }
          try {
            calibrator.get();
            if (scaleDark) {
              extraData[42] = calibrator.getCurve();
            }
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          calibrator = null;
          if (isCancelled()) {
            return null;
          }
        }

        cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
        IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
        while (cMultiplier.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            cMultiplier.cancel(true);
            cMultiplier = null;
            return null;
          }
        }
        try {
          cMultiplier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }
        setProgress(83);
        // The demosaicer reads the unsigned-short raster from slot 1.
        imdWorker = new DemosaicRasterWorker(((BufferedImage) extraData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false);
        IPCProcessingFrame.demosaicExecutor.submit(imdWorker);
        while (imdWorker.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            imdWorker.cancel(true);
            imdWorker = null;
            return null;
          }
        }
        WritableRaster deMosaicedRaster = null;
        try {
          deMosaicedRaster = (WritableRaster) imdWorker.get();
          extraData[1] = ImageFactory.rgbImageFromRaster(deMosaicedRaster);
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        imdWorker = null;
        deMosaicedRaster = null;
        if (isCancelled()) {
          return null;
        }

        cMultiplier = null;
        imdWorker = null;
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(83);

        // The crop and the slot 21 and slot 15 updates work as in the 8-bit branch. If every
        // margin were 4, a 1000 × 800 result would become 992 × 792.
        int nw = ((BufferedImage) extraData[1]).getWidth() - left - right;
        int nh = ((BufferedImage) extraData[1]).getHeight() - top - bottom;
        extraData[1] = ((BufferedImage) extraData[1]).getSubimage(left, top, nw, nh);
        int[] nindim = new int[2];
        nindim[0] = nw;
        nindim[1] = nh;
        extraData[21] = nindim;
        nindim = null;
        extraData[15] = margins;

        if (isCancelled()) {
          return null;
        }

        setProgress(84);
        // The same algorithm-to-resize table as in the 8-bit branch.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[11])) {
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[12])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }

        if (normalizationData != null) {
          ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
          IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);
          while (imageNormalizer.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              imageNormalizer.cancel(true);
              return null;
            }
            setProgress((int) (84 + 0.02 * imageNormalizer.getProgress()));
          }
          try {
            extraData = (Object[]) imageNormalizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        } else if (normalizationData == null & normalize) {
          BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
          IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
          while (bkgdNeutralizer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Ignore
            }
            if (isCancelled()) {
              bkgdNeutralizer.cancel(true);
              bkgdNeutralizer = null;
              return null;
            }
            setProgress((int) (84 + 0.02 * bkgdNeutralizer.getProgress()));
          }
          try {
            extraData = (Object[]) bkgdNeutralizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          bkgdNeutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(86);
        // Hole filling and raw CFA creation are chosen as in the 8-bit branch.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          if (!bayerDrizzle) {
            CFAImageCreator rawCFAImageCreator = new CFAImageCreator((BufferedImage) extraData[1]);
            IPCProcessingFrame.cfaImageCreatorExecutor.submit(rawCFAImageCreator);
            while (rawCFAImageCreator.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                rawCFAImageCreator.cancel(true);
                return null;
              }
              setProgress((int) (87 + 0.01 * rawCFAImageCreator.getProgress()));
            }
            try {
              extraData[1] = rawCFAImageCreator.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
        // The four literal-string modes follow; each fills holes and then applies its resize.
        if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        }
        if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }

          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        }
        if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(88);
        // Registration works as in the 8-bit branch, with progress from 88 to 99.
        if (applyRegistration) {
          if (registrationTable != null) {
            ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                    blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
            IPCProcessingFrame.alignExecutor.submit(alignWorker);
            while (alignWorker.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                alignWorker.cancel(true);
                return null;
              }
              setProgress((int) (88 + 0.11 * alignWorker.getProgress()));
            }
            try {
              extraData = (Object[]) alignWorker.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
      } else if (HDUType == 32) {
        int width = ((BufferedImage) extraData[1]).getWidth();
        int height = ((BufferedImage) extraData[1]).getHeight();

        if ((width & 1) != 0) {
          width = width - 1;
        }
        if ((height & 1) != 0) {
          height = height - 1;
        }

        int size = width * height;
        int[] bandOffsets = {0, 1, 2};
        int pixelStride = bandOffsets.length;
        int scanlineStride = pixelStride * width;
        int[] data = new int[size * pixelStride];

        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            int i = x + width * y;
            // getSample returns an int, so each value is stored without a cast. With BGGR, x = 1
            // and y = 1 give tile index 3, band 0.
            data[y * scanlineStride + x * pixelStride + bayerIndices[2 * (y % 2) + (x % 2)]] = ((BufferedImage) extraData[1]).getRaster().getSample(x, y, 0);
            if (isCancelled()) {
              return null;
            }
            setProgress((int) (65 + 10 * ((float) i / (float) size)));
          }
        }

        extraData[1] = null;
        DataBufferInt dataBuffer = new DataBufferInt(data, size);
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width,
                height, pixelStride, scanlineStride, bandOffsets), dataBuffer, null);
        extraData[1] = ImageFactory.rgbImageFromRaster(raster);
        raster = null;

        extraData[3] = "RGB";
        // Slot 23 becomes 4294967295, the 32-bit maximum, stored as a double.
        extraData[23] = (double) max32BitValue;
        if (isCancelled()) {
          return null;
        }

        setProgress(55);

        int[] margins = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (!demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          margins[0] = left = TalbeVik.demosaicMargins[0];
          margins[1] = right = TalbeVik.demosaicMargins[1];
          margins[2] = top = TalbeVik.demosaicMargins[2];
          margins[3] = bottom = TalbeVik.demosaicMargins[3];
        } else {
          if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[4])) {
            margins[0] = left = TalbeVik.demosaicMargins[0] / 2;
            margins[1] = right = TalbeVik.demosaicMargins[1] / 2;
            margins[2] = top = TalbeVik.demosaicMargins[2] / 2;
            margins[3] = bottom = TalbeVik.demosaicMargins[3] / 2;
          } else {
            margins[0] = left = TalbeVik.demosaicMargins[0];
            margins[1] = right = TalbeVik.demosaicMargins[1];
            margins[2] = top = TalbeVik.demosaicMargins[2];
            margins[3] = bottom = TalbeVik.demosaicMargins[3];
          }
        }
        // From calibration to registration, this branch repeats the 8-bit branch's steps and
        // arguments.
        if (useBias | useDark | useFlat | useBadPixelMap) {
          LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType,
                  scaleDark, darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
          IPCProcessingFrame.calibrationExecutor.submit(calibrator);
          while (calibrator.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {
              // Ignore
            }
            if (isCancelled()) {
              calibrator.cancel(true);
              calibrator = null;
              return null;
            }
            setProgress((int) (75 + 0.08 * calibrator.getProgress()));
          }
          try {
            calibrator.get();
            if (scaleDark) {
              extraData[42] = calibrator.getCurve();
            }
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          calibrator = null;
          if (isCancelled()) {
            return null;
          }
        }

        cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
        IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
        while (cMultiplier.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            cMultiplier.cancel(true);
            cMultiplier = null;
            return null;
          }
        }
        try {
          cMultiplier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }
        setProgress(83);
        // The demosaicer reads the int raster from slot 1.
        imdWorker = new DemosaicRasterWorker(((BufferedImage) extraData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false);
        IPCProcessingFrame.demosaicExecutor.submit(imdWorker);
        while (imdWorker.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            imdWorker.cancel(true);
            imdWorker = null;
            return null;
          }
        }
        WritableRaster deMosaicedRaster = null;
        try {
          deMosaicedRaster = (WritableRaster) imdWorker.get();
          extraData[1] = ImageFactory.rgbImageFromRaster(deMosaicedRaster);
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        imdWorker = null;
        deMosaicedRaster = null;
        if (isCancelled()) {
          return null;
        }

        cMultiplier = null;
        imdWorker = null;
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(83);

        // The demosaiced image is cropped by the margins chosen above, and the new size goes to
        // slot 21.
        int nw = ((BufferedImage) extraData[1]).getWidth() - left - right;
        int nh = ((BufferedImage) extraData[1]).getHeight() - top - bottom;
        extraData[1] = ((BufferedImage) extraData[1]).getSubimage(left, top, nw, nh);
        int[] nindim = new int[2];
        nindim[0] = nw;
        nindim[1] = nh;
        extraData[21] = nindim;
        nindim = null;
        extraData[15] = margins;

        if (isCancelled()) {
          return null;
        }

        setProgress(84);
        // The same algorithm-to-resize table as in the other integer branches.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[11])) {
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[12])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }

        if (normalizationData != null) {
          ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
          IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);
          while (imageNormalizer.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              imageNormalizer.cancel(true);
              return null;
            }
            setProgress((int) (84 + 0.02 * imageNormalizer.getProgress()));
          }
          try {
            extraData = (Object[]) imageNormalizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        } else if (normalizationData == null & normalize) {
          BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
          IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
          while (bkgdNeutralizer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Ignore
            }
            if (isCancelled()) {
              bkgdNeutralizer.cancel(true);
              bkgdNeutralizer = null;
              return null;
            }
            setProgress((int) (84 + 0.02 * bkgdNeutralizer.getProgress()));
          }
          try {
            extraData = (Object[]) bkgdNeutralizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          bkgdNeutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(86);
        // Hole filling and raw CFA creation are chosen as in the 8-bit branch.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          if (!bayerDrizzle) {
            CFAImageCreator rawCFAImageCreator = new CFAImageCreator((BufferedImage) extraData[1]);
            IPCProcessingFrame.cfaImageCreatorExecutor.submit(rawCFAImageCreator);
            while (rawCFAImageCreator.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                rawCFAImageCreator.cancel(true);
                return null;
              }
              setProgress((int) (87 + 0.01 * rawCFAImageCreator.getProgress()));
            }
            try {
              extraData[1] = rawCFAImageCreator.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
        if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        }
        if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }

          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        }
        if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(88);
        // Registration is last, with progress from 88 to 99.
        if (applyRegistration) {
          if (registrationTable != null) {
            ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                    blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
            IPCProcessingFrame.alignExecutor.submit(alignWorker);
            while (alignWorker.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                alignWorker.cancel(true);
                return null;
              }
              setProgress((int) (88 + 0.11 * alignWorker.getProgress()));
            }
            try {
              extraData = (Object[]) alignWorker.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
      } else if (HDUType == -32) {
        int width = ((BufferedImage) extraData[1]).getWidth();
        int height = ((BufferedImage) extraData[1]).getHeight();

        if ((width & 1) != 0) {
          width = width - 1;
        }
        if ((height & 1) != 0) {
          height = height - 1;
        }

        int size = width * height;
        int[] bandOffsets = {0, 1, 2};
        int pixelStride = bandOffsets.length;
        int scanlineStride = pixelStride * width;
        int i = 0;
        float pixelValue;
        // norm tracks the largest sample seen. Because it starts at 0, negative samples never
        // raise it.
        double norm = 0.0;
        float[] data = new float[size * pixelStride];

        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            i = x + width * y;
            int idx = 2 * (y % 2) + (x % 2);
            // getSampleFloat keeps the fractional values that getSample would truncate.
            pixelValue = ((BufferedImage) extraData[1]).getRaster().getSampleFloat(x, y, 0);
            if (pixelValue > norm) {
              norm = pixelValue;
            }
            data[y * scanlineStride + x * pixelStride + bayerIndices[idx]] = pixelValue;
            if (isCancelled()) {
              return null;
            }
            setProgress((int) (65 + 10 * ((float) i / (float) size)));
          }
        }

        // A floor of 1 keeps data with a small range from getting a tiny maximum: a peak of 0.8
        // stores 1, while a peak of 1500.5 stores 1500.5.
        if (norm < 1) {
          norm = 1;
        }

        extraData[1] = null;
        // The float buffer and the TYPE_FLOAT model keep the same interleaved layout as the
        // integer branches.
        DataBufferFloat dataBuffer = new DataBufferFloat(data, size);
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width,
                height, pixelStride, scanlineStride, bandOffsets), dataBuffer, null);
        extraData[1] = ImageFactory.rgbImageFromRaster(raster);
        raster = null;
        dataBuffer = null;

        extraData[3] = "RGB";
        // Slot 23 gets the measured norm rather than a fixed bit-depth maximum.
        extraData[23] = (double) norm;
        cMultiplier = null;
        imdWorker = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(75);
        int[] margins = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (!demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          margins[0] = left = TalbeVik.demosaicMargins[0];
          margins[1] = right = TalbeVik.demosaicMargins[1];
          margins[2] = top = TalbeVik.demosaicMargins[2];
          margins[3] = bottom = TalbeVik.demosaicMargins[3];
        } else {
          if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[4])) {
            margins[0] = left = TalbeVik.demosaicMargins[0] / 2;
            margins[1] = right = TalbeVik.demosaicMargins[1] / 2;
            margins[2] = top = TalbeVik.demosaicMargins[2] / 2;
            margins[3] = bottom = TalbeVik.demosaicMargins[3] / 2;
          } else {
            margins[0] = left = TalbeVik.demosaicMargins[0];
            margins[1] = right = TalbeVik.demosaicMargins[1];
            margins[2] = top = TalbeVik.demosaicMargins[2];
            margins[3] = bottom = TalbeVik.demosaicMargins[3];
          }
        }
        // From here on the steps match the integer branches, now applied to float data.
        if (useBias | useDark | useFlat | useBadPixelMap) {
          LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType,
                  scaleDark, darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
          IPCProcessingFrame.calibrationExecutor.submit(calibrator);
          while (calibrator.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {
              // Ignore
            }
            if (isCancelled()) {
              calibrator.cancel(true);
              calibrator = null;
              return null;
            }
            setProgress((int) (75 + 0.08 * calibrator.getProgress()));
          }
          try {
            calibrator.get();
            if (scaleDark) {
              extraData[42] = calibrator.getCurve();
            }
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          calibrator = null;
          if (isCancelled()) {
            return null;
          }
        }
        cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
        IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
        while (cMultiplier.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            cMultiplier.cancel(true);
            cMultiplier = null;
            return null;
          }
        }
        try {
          cMultiplier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }
        setProgress(83);
        // The demosaicer reads the float raster from slot 1.
        imdWorker = new DemosaicRasterWorker(((BufferedImage) extraData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false);
        IPCProcessingFrame.demosaicExecutor.submit(imdWorker);
        while (imdWorker.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            imdWorker.cancel(true);
            imdWorker = null;
            return null;
          }
        }
        WritableRaster deMosaicedRaster = null;
        try {
          deMosaicedRaster = (WritableRaster) imdWorker.get();
          extraData[1] = ImageFactory.rgbImageFromRaster(deMosaicedRaster);
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        imdWorker = null;
        deMosaicedRaster = null;
        if (isCancelled()) {
          return null;
        }

        cMultiplier = null;
        imdWorker = null;
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(83);
        // The crop by margins and the update of slot 21 work as in the other branches.
        int nw = ((BufferedImage) extraData[1]).getWidth() - left - right;
        int nh = ((BufferedImage) extraData[1]).getHeight() - top - bottom;
        extraData[1] = ((BufferedImage) extraData[1]).getSubimage(left, top, nw, nh);
        int[] nindim = new int[2];
        nindim[0] = nw;
        nindim[1] = nh;
        extraData[21] = nindim;
        nindim = null;
        extraData[15] = margins;

        if (isCancelled()) {
          return null;
        }

        setProgress(84);
        // The same algorithm-to-resize table as in the integer branches.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[11])) {
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[12])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }

        if (normalizationData != null) {
          ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
          IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);
          while (imageNormalizer.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              imageNormalizer.cancel(true);
              return null;
            }
            setProgress((int) (84 + 0.02 * imageNormalizer.getProgress()));
          }
          try {
            extraData = (Object[]) imageNormalizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        } else if (normalizationData == null & normalize) {
          BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
          IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
          while (bkgdNeutralizer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Ignore
            }
            if (isCancelled()) {
              bkgdNeutralizer.cancel(true);
              bkgdNeutralizer = null;
              return null;
            }
            setProgress((int) (84 + 0.02 * bkgdNeutralizer.getProgress()));
          }
          try {
            extraData = (Object[]) bkgdNeutralizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          bkgdNeutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(86);
        // Hole filling and raw CFA creation are chosen as in the integer branches.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          if (!bayerDrizzle) {
            CFAImageCreator rawCFAImageCreator = new CFAImageCreator((BufferedImage) extraData[1]);
            IPCProcessingFrame.cfaImageCreatorExecutor.submit(rawCFAImageCreator);
            while (rawCFAImageCreator.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                rawCFAImageCreator.cancel(true);
                return null;
              }
              setProgress((int) (87 + 0.01 * rawCFAImageCreator.getProgress()));
            }
            try {
              extraData[1] = rawCFAImageCreator.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }

            if (isCancelled()) {
              return null;
            }
          }
        }
        if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        }
        if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }

          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        }
        if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(88);
        // Registration is last, with progress from 88 to 99.
        if (applyRegistration) {
          if (registrationTable != null) {
            ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                    blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
            IPCProcessingFrame.alignExecutor.submit(alignWorker);
            while (alignWorker.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                alignWorker.cancel(true);
                return null;
              }
              setProgress((int) (88 + 0.11 * alignWorker.getProgress()));
            }
            try {
              extraData = (Object[]) alignWorker.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }

      } else if (HDUType == -64) {
        int width = ((BufferedImage) extraData[1]).getWidth();
        int height = ((BufferedImage) extraData[1]).getHeight();

        if ((width & 1) != 0) {
          width = width - 1;
        }
        if ((height & 1) != 0) {
          height = height - 1;
        }

        int size = width * height;
        int[] bandOffsets = {0, 1, 2};
        int pixelStride = bandOffsets.length;
        int scanlineStride = pixelStride * width;
        int i = 0;
        double pixelValue;
        double norm = 0.0;
        // Three doubles per pixel, so this buffer takes 24 bytes for every pixel of the trimmed
        // frame.
        double[] data = new double[size * pixelStride];

        for (int y = 0; y < height; y++) {
          for (int x = 0; x < width; x++) {
            i = x + width * y;
            int idx = 2 * (y % 2) + (x % 2);
            // getSampleDouble keeps full precision, and each sample also updates norm.
            pixelValue = ((BufferedImage) extraData[1]).getRaster().getSampleDouble(x, y, 0);
            if (pixelValue > norm) {
              norm = pixelValue;
            }
            data[y * scanlineStride + x * pixelStride + bayerIndices[idx]] = pixelValue;
            if (isCancelled()) {
              return null;
            }
            setProgress((int) (65 + 10 * ((float) i / (float) size)));
          }
        }

        // The same floor of 1 applies: a peak of 0.25 stores 1.
        if (norm < 1) {
          norm = 1;
        }

        extraData[1] = null;
        // The layout matches the float branch, with DataBufferDouble holding the interleaved
        // values.
        DataBufferDouble dataBuffer = new DataBufferDouble(data, size);
        WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width,
                height, pixelStride, scanlineStride, bandOffsets), dataBuffer, null);
        extraData[1] = ImageFactory.rgbImageFromRaster(raster);
        raster = null;
        dataBuffer = null;

        extraData[3] = "RGB";
        // Slot 23 gets the measured norm, as in the -32 branch.
        extraData[23] = (double) norm;
        cMultiplier = null;
        imdWorker = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(75);
        int[] margins = new int[4];
        int left;
        int right;
        int top;
        int bottom;
        if (!demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          margins[0] = left = TalbeVik.demosaicMargins[0];
          margins[1] = right = TalbeVik.demosaicMargins[1];
          margins[2] = top = TalbeVik.demosaicMargins[2];
          margins[3] = bottom = TalbeVik.demosaicMargins[3];
        } else {
          if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[4])) {
            margins[0] = left = TalbeVik.demosaicMargins[0] / 2;
            margins[1] = right = TalbeVik.demosaicMargins[1] / 2;
            margins[2] = top = TalbeVik.demosaicMargins[2] / 2;
            margins[3] = bottom = TalbeVik.demosaicMargins[3] / 2;
          } else {
            margins[0] = left = TalbeVik.demosaicMargins[0];
            margins[1] = right = TalbeVik.demosaicMargins[1];
            margins[2] = top = TalbeVik.demosaicMargins[2];
            margins[3] = bottom = TalbeVik.demosaicMargins[3];
          }
        }
        // Calibration, scaling, demosaicing, the crop, resizing, normalization and hole filling
        // follow in the same order as in the other branches.
        if (useBias | useDark | useFlat | useBadPixelMap) {
          LightFrameCalibrator calibrator = new LightFrameCalibrator(extraData, biasFile, biasImageType, darkFile, darkImageType, flatFile, flatImageType, badPixelMapFile, badPixelMapImageType,
                  scaleDark, darkScaleFactors, demosaicAlgorithm, (Double) extraData[18], (Double) extraData[17], autoStretch, margins);
          IPCProcessingFrame.calibrationExecutor.submit(calibrator);
          while (calibrator.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException ex) {
              // Ignore
            }
            if (isCancelled()) {
              calibrator.cancel(true);
              calibrator = null;
              return null;
            }
            setProgress((int) (75 + 0.08 * calibrator.getProgress()));
          }
          try {
            calibrator.get();
            if (scaleDark) {
              extraData[42] = calibrator.getCurve();
            }
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("LightFrameCalibration"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          calibrator = null;
          if (isCancelled()) {
            return null;
          }
        }
        cMultiplier = new MultiplyChannelsWorker(extraData, blackPoint, whitePoint, whitePoint, gamma);
        IPCProcessingFrame.channelMultiplierExecutor.submit(cMultiplier);
        while (cMultiplier.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            cMultiplier.cancel(true);
            cMultiplier = null;
            return null;
          }
        }
        try {
          cMultiplier.get();
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("ImageObjectApplyChannelMultiplerWorker"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }
        setProgress(83);
        // The demosaicer reads the double raster from slot 1.
        imdWorker = new DemosaicRasterWorker(((BufferedImage) extraData[1]).getRaster(), demosaicAlgorithm, bayerPattern, false);
        IPCProcessingFrame.demosaicExecutor.submit(imdWorker);
        while (imdWorker.isDone() == false) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // Ignore
          }
          if (isCancelled()) {
            imdWorker.cancel(true);
            imdWorker = null;
            return null;
          }
        }
        WritableRaster deMosaicedRaster = null;
        try {
          deMosaicedRaster = (WritableRaster) imdWorker.get();
          extraData[1] = ImageFactory.rgbImageFromRaster(deMosaicedRaster);
        } catch (InterruptedException ex) {
          cancel(true);
        } catch (ExecutionException ex) {
          WorkerErrorDialog.showWorkerError(ex, new String("DemosaicRaster"));
          cancel(true);
        } catch (CancellationException ex) {
          cancel(true);
        }
        imdWorker = null;
        deMosaicedRaster = null;
        if (isCancelled()) {
          return null;
        }

        cMultiplier = null;
        imdWorker = null;
        cMultiplier = null;
        if (isCancelled()) {
          return null;
        }

        setProgress(83);
        // The crop by margins and the update of slot 21 work as in the other branches.
        int nw = ((BufferedImage) extraData[1]).getWidth() - left - right;
        int nh = ((BufferedImage) extraData[1]).getHeight() - top - bottom;
        extraData[1] = ((BufferedImage) extraData[1]).getSubimage(left, top, nw, nh);
        int[] nindim = new int[2];
        nindim[0] = nw;
        nindim[1] = nh;
        extraData[21] = nindim;
        nindim = null;
        extraData[15] = margins;

        if (isCancelled()) {
          return null;
        }

        setProgress(84);
        // The same algorithm-to-resize table as in the other branches.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) | demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[11])) {
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[12])) {
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        } else if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }

        if (normalizationData != null) {
          ImageNormalizer imageNormalizer = new ImageNormalizer(extraData, (Object[][]) normalizationData[0], frameIndex, normalizationMethod, normalize, false, null, null, 0, 0, 0.0);
          IPCProcessingFrame.normalizerExecutor.submit(imageNormalizer);
          while (imageNormalizer.isDone() == false) {
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
              imageNormalizer.cancel(true);
              return null;
            }
            setProgress((int) (84 + 0.02 * imageNormalizer.getProgress()));
          }
          try {
            extraData = (Object[]) imageNormalizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("ImageNormalizer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
        } else if (normalizationData == null & normalize) {
          BackgroundNeutralizer bkgdNeutralizer = new BackgroundNeutralizer(extraData);
          IPCProcessingFrame.backgroundNeutralizerExecutor.submit(bkgdNeutralizer);
          while (bkgdNeutralizer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Ignore
            }
            if (isCancelled()) {
              bkgdNeutralizer.cancel(true);
              bkgdNeutralizer = null;
              return null;
            }
            setProgress((int) (84 + 0.02 * bkgdNeutralizer.getProgress()));
          }
          try {
            extraData = (Object[]) bkgdNeutralizer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("BackgroundNeutralizerWorker"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          bkgdNeutralizer = null;
          if (isCancelled()) {
            return null;
          }
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(86);
        // Hole filling and raw CFA creation are chosen as in the other branches.
        if (demosaicAlgorithm.equals(TalbeVik.demosaicAlgorithms[0])) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }

          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          if (!bayerDrizzle) {
            CFAImageCreator rawCFAImageCreator = new CFAImageCreator((BufferedImage) extraData[1]);
            IPCProcessingFrame.cfaImageCreatorExecutor.submit(rawCFAImageCreator);
            while (rawCFAImageCreator.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                rawCFAImageCreator.cancel(true);
                return null;
              }
              setProgress((int) (87 + 0.01 * rawCFAImageCreator.getProgress()));
            }
            try {
              extraData[1] = rawCFAImageCreator.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("CFAImageCreator"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }

            if (isCancelled()) {
              return null;
            }
          }
        }
        if (demosaicAlgorithm.equals("haSIINIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 0);
        }
        if (demosaicAlgorithm.equals("OIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }

          extraData = ImageFrames.copyResizedAndCrop(extraData, 1, 2);
        }
        if (demosaicAlgorithm.equals("hBetaBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyScaleAndCrop(extraData, 2);
        }
        if (demosaicAlgorithm.equals("dualHaOIIIBayerDrizzleDemosaicString")) {
          CfaHoleFixer imageFixer = new CfaHoleFixer(bayerPattern, (BufferedImage) extraData[1], pixelStride);
          IPCProcessingFrame.holeFixerExecutor.submit(imageFixer);
          while (imageFixer.isDone() == false) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              imageFixer.cancel(true);
              return null;
            }
            setProgress((int) (86 + 0.01 * imageFixer.getProgress()));
          }
          try {
            extraData[1] = imageFixer.get();
          } catch (InterruptedException ex) {
            cancel(true);
          } catch (ExecutionException ex) {
            WorkerErrorDialog.showWorkerError(ex, new String("CFAHoleFixxer"));
            cancel(true);
          } catch (CancellationException ex) {
            cancel(true);
          }
          if (isCancelled()) {
            return null;
          }
          extraData = ImageFrames.copyAutoScaledAndCrop(extraData);
        }

        if (isCancelled()) {
          return null;
        }
        setProgress(88);

        // Registration is last, with progress from 88 to 99.
        if (applyRegistration) {
          if (registrationTable != null) {
            ResamplingWorker alignWorker = new ResamplingWorker(extraData, registrationTable, frameIndex, blendMode, resamplerName, drizzle, drizzleScale, dropShape, bayerDrizzle, pixelScale,
                    blendEnabled, compositionType, compositionOperation, multiBandBlend, blendWeight, false, -1);
            IPCProcessingFrame.alignExecutor.submit(alignWorker);
            while (alignWorker.isDone() == false) {
              try {
                Thread.sleep(50);
              } catch (InterruptedException e) {
                alignWorker.cancel(true);
                return null;
              }
              setProgress((int) (88 + 0.11 * alignWorker.getProgress()));
            }

            try {
              extraData = (Object[]) alignWorker.get();
            } catch (InterruptedException ex) {
              cancel(true);
            } catch (ExecutionException ex) {
              WorkerErrorDialog.showWorkerError(ex, new String("AlignAndResampler"));
              cancel(true);
            } catch (CancellationException ex) {
              cancel(true);
            }
            if (isCancelled()) {
              return null;
            }
          }
        }
      }
    }

    // Slot 16 gets the source file only when the load completes; every cancelled path has already
    // returned null.
    extraData[16] = file;
    setProgress(100);
    return extraData;
  }

  /**
   * doInBackground only delegates, so the task's result is extraData, or null when the load was
   * cancelled.
   */
  @Override
  public Object doInBackground() {
    return loadData();
  }
}
