/*
 * Integrates a stack of frames into one image on a SwingWorker thread, holding the frames in
 * memory-mapped files. doInBackground2 takes the geometry and color model from the first loaded
 * frame or from a cache array. It then writes every frame band by band into integrationMap, and
 * any weights into previewProfile. Optional normalization and rejection workers run on the last
 * frame's object array. Stripes are then queued one step ahead, and per-thread chunk workers
 * return planes for the result and the optional maps, which are scattered into an interleaved
 * raster and the map mappers. done() closes the frame mappers unless they are kept.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Swing worker that integrates a stack of frames into one image, optionally writing
 * rejection, weight and normalization maps alongside the result.
 * A SwingWorker instance runs only once, so each integration run needs a new ImageIntegrator.
 */
public class ImageIntegrator extends SwingWorker implements PropertyChangeListener
{
	/**
	 * Math.pow gives 256.0, so this is 255 (0xFF); ANDing a byte with it gives its unsigned value,
	 * 0..255. It is the largest unsigned 8-bit value and the ceiling for both byte conversions
	 * below.
	 */
	private static final short						BYTE_MASK				= ( short )( Math.pow( 2, 8 ) - 1 );

	/**
	 * One loader per frame, in frame order. Slot 0 runs first on its own, and each slot is set to
	 * null once its result has been taken, so cancelFrameTasks only cancels loaders that are still
	 * pending. The whole array is dropped after the loading loop. When cacheEntries is set,
	 * frameCount comes from the cache and the loading code does not run these loaders.
	 */
	private GeneralImageLoader[]					channelBuffers;
	/**
	 * Percentage passed to setProgress while stripe and chunk tasks are polled. No code in this
	 * class assigns it, so it changes only through the objects this instance is handed to.
	 * SwingWorker.setProgress accepts only 0 to 100.
	 */
	int												pixelProgress;
	/**
	 * Scratch for weighted integration. frameData, scaledData and cmykPixels are allocated as
	 * [load thread][frame][2], and filteredData as [load thread][], only when hasFrameWeights is
	 * true. This happens in every data-type path except TYPE_DOUBLE, and all four are set back to
	 * null after that path's stripe loop.
	 */
	float[][][]										frameData;
	float[][][]										filteredData;
	float[][][]										scaledData;
	float[][][]										cmykPixels;
	/**
	 * Unweighted scratch. channelBuffer, blueValues and alphaValues get [load thread][frame], and
	 * auxBuffer gets [load thread][], when hasFrameWeights is false. They are allocated instead of
	 * the four weighted arrays above and released together with them.
	 */
	float[][]										channelBuffer;
	float[][]										auxBuffer;
	float[][]										blueValues;
	float[][]										alphaValues;
	/**
	 * Per-thread output planes of wideChunk2 floats each. There is one plane for the result, one
	 * more when createRejectionMap is set, one when both hasFrameWeights and createWeightMap are
	 * set, and one when createNormalizationMap is set, so a thread has between 1 and 4 planes.
	 */
	float[][]										grayValues;
	/**
	 * Result of LncRejectionWorker, passed to SigmaClipper.configure. It is reset to null before
	 * the rejection step, so it stays null unless the rejection type equals entry 3, 4, 7 or 8 of
	 * TalbeVik.rejectionMethods.
	 */
	private Object[]								images2;
	/**
	 * One ChunkWorker2 per load thread. The array is refilled for every band of every stripe, and
	 * each slot is nulled as soon as its float result has been scattered.
	 */
	private ChunkWorker2[]							frameLoaders;
	/**
	 * Stripe tasks indexed as stripe number × bandCount + band. A slot is filled one step before
	 * it is waited on, and nulled after its length, offset and row have been read.
	 */
	private IntegrationStripeWorker[]				blockTasks;
	/**
	 * One ChunkWorker per load thread, used only when the frames are TYPE_DOUBLE. These tasks take
	 * no row or offset and return double arrays.
	 */
	private ChunkWorker[]							doubleCalcTasks;
	/**
	 * [frame][stripeLength] floats handed to the chunk workers. For each band of each stripe, the
	 * first getLength() values of every frame are copied in from readPixelStacks.
	 */
	float[][]										pixelStacks;
	/**
	 * [frame][multiTaskLoadBufferSize] doubles, filled straight from integrationMap in the
	 * TYPE_DOUBLE path one frame row at a time.
	 */
	double[][]										doublePixelStacks;
	/**
	 * [frame][stripe] weights, allocated only when frameWeightScales is non-null. The float-type
	 * paths copy them from readWeightStacks. The double path fills each row with the frame's
	 * constant scale when noWeightMap is set, and reads previewProfile otherwise.
	 */
	short[][]										weightStacks;
	/**
	 * Set to false right before each round of chunk workers is submitted; this class never sets it
	 * to true.
	 */
	boolean											buffersReset;
	/**
	 * Source of the per-band copy into pixelStacks and weightStacks. The copy is made after each
	 * stripe task finishes, for as many values as that task's getLength() reports.
	 * readWeightStacks stays null without frame weights.
	 */
	float[][]										readPixelStacks;
	short[][]										readWeightStacks;
	/**
	 * These static fields are shared by every instance, so a second integrator overwrites the
	 * first one's profiles and image geometry.
	 * The mappers are static so that they outlive this worker when they are kept. Each run
	 * replaces or closes them; done() closes and clears the frame and weight mappers unless
	 * keepIntegrationMap is set.
	 */
	public static MemoryFileMapper					inputProfile;
	/**
	 * Mapper for the 8-bit weight map, with one slot of processedTiles bytes, created only when
	 * createWeightMap is set. The mapper left by a previous run is closed before the new one
	 * replaces it.
	 */
	public static MemoryFileMapper					outputProfile;
	/**
	 * Mapper for the float normalization map, created and replaced the same way as the weight map
	 * when createNormalizationMap is set.
	 */
	public static MemoryFileMapper					deviceProfile;
	/**
	 * Frame store with one slot per frame of processedTiles samples in the frames' own data type,
	 * each frame laid out band after band. It is closed at the end of doInBackground2 and in
	 * done() unless keepIntegrationMap is set.
	 */
	public static MemoryFileMapper					integrationMap;
	/**
	 * Per-pixel weight store in TYPE_USHORT with the same band-planar layout. It is created only
	 * when frameWeightScales is set and the frames carry weight data, as shown by slot 10 of frame
	 * 1 or by cache slot 4.
	 */
	public static MemoryFileMapper					previewProfile;
	/**
	 * Samples per frame, pixelCount × bandCount; a 4000 × 3000 frame with 3 bands gives 12,000,000
	 * × 3 = 36,000,000. It is an int, so the product must stay below 2^31, about 2.1 billion
	 * samples.
	 */
	public static int								processedTiles			= 0;
	/**
	 * Width and height of frame 1, or of the cache. Every later frame is read with these bounds,
	 * so a frame of another size makes the raster reads throw.
	 */
	public static int								imageWidth				= 0;
	public static int								imageHeight				= 0;
	/**
	 * imageWidth × imageHeight. Stripes step through this count, and band b of a frame starts at b
	 * × pixelCount in the frame and weight mappers.
	 */
	public static int								pixelCount;
	/**
	 * Bands per pixel, taken from frame 1. It sizes the interleaved result and map buffers and
	 * sets the scanline stride of every raster built here.
	 */
	public static int								bandCount				= 0;
	/**
	 * Identity band order 0 to bandCount − 1, given to every PixelInterleavedSampleModel built
	 * here; 3 bands give {0, 1, 2}.
	 */
	public static int[]								bandIndices;
	/**
	 * Color model parts copied from frame 1's ColorModel or from cache slots 13 to 17. Each result
	 * raster gets a new ComponentColorModel built from them with its own data type.
	 */
	public static ColorSpace						colorSpace;
	public static boolean							hasAlpha;
	public static boolean							alphaPremultiplied;
	/**
	 * Filled from ColorModel.getTransparency() and passed back as the transparency argument of the
	 * ComponentColorModel constructor.
	 */
	public static int								renderingIntent;
	public static ColorModel						colorModel;
	/**
	 * Within this class it is only written into the console summary.
	 */
	String											integrationMode;
	/**
	 * Number of frames: the loader count, or cache slot 2 when cached. It sizes every [frame]
	 * dimension and the slot count of the frame and weight mappers.
	 */
	int												frameCount;
	/**
	 * Holds the pauseConsole argument. When true, the byte, ushort and int paths produce a wider
	 * result type instead of the frames' own type: byte becomes ushort ×256, ushort becomes float
	 * divided by ushortRange, and int becomes raw float. The float and double paths do not read
	 * it.
	 */
	private boolean									paused;
	/**
	 * Holds the filterIterations argument. It is logged as the outlier rejection iteration count
	 * in the light-frame summary.
	 */
	int												columnIndex;
	double											outlierKappa;
	/**
	 * 0 when the protection method is "none", otherwise the integer parsed from it.
	 */
	int												diffractionProtection;
	/**
	 * Holds the frame type string. It selects logPrefix and the summary layout, gates
	 * progress-monitor lines through TalbeVik.profileNames[0], and prefixes the integration map's
	 * name.
	 */
	private String									colorProfileName;
	/**
	 * Static, so the most recently constructed instance sets the prefix used in every instance's
	 * log lines, including those of the static getTotalPixels.
	 */
	static String									logPrefix;

	/**
	 * Holds the rejection filter type. Entries 3, 4, 7 and 8 of TalbeVik.rejectionMethods trigger
	 * the LncRejectionWorker step and, in the cached case, the placeholder image in slot 1.
	 */
	String											inputPath;

	/**
	 * Per-frame short scale, indexed by frame − 1. Null disables weights entirely: no weight
	 * mapper, no weight stacks and no areaStripes. Each frame's weight bytes are multiplied by its
	 * scale before they are stored.
	 */
	short[]											frameWeightScales;
	/**
	 * Set at construction to whether frameWeightScales is non-null; the cached path may change
	 * both. It chooses between the weighted and unweighted scratch arrays.
	 */
	boolean											hasFrameWeights;
	boolean											isDithering;
	/**
	 * Handshake flag. It is set true once frame 1's geometry and sizes are known, just before
	 * doInBackground2 starts waiting on finished.
	 */
	public boolean									frameDetailsReady;
	/**
	 * Must be set to true from another thread after frameDetailsReady turns true; the background
	 * thread polls it every 50 ms. It is false from construction and reset to false right before
	 * the wait.
	 */
	public boolean									finished;
	/**
	 * Bytes one frame takes in its own data type, processedTiles × 1, 2, 4 or 8; 36,000,000 ushort
	 * samples need 72,000,000 bytes. It drives the prefetch mode and the memory budget.
	 */
	public long										bufferBytesNeeded;
	/**
	 * Rejection map switch. It adds a plane to grayValues and creates inputProfile. The
	 * calibration summary branches of the constructor use a local of the same name that leaves
	 * this field untouched.
	 */
	boolean											createRejectionMap;
	/**
	 * Static and single-threaded: tasks from all instances run one at a time, in submission order,
	 * so queued loads never overlap.
	 */
	private static ExecutorService					conversionExecutor	= Executors.newSingleThreadExecutor();
	/**
	 * Weight map switch. outputProfile is filled from the plane after the result and any rejection
	 * plane, converted by toWeightByte.
	 */
	boolean											createWeightMap;
	/**
	 * Normalization map switch. Its float values come from the last plane of each chunk result.
	 */
	boolean											createNormalizationMap;
	/**
	 * LNC switch. It enables per-frame center and area collection during loading, and the
	 * LocalNormalizationWorker step afterwards. It is switched off mid-run if getSampleIndex finds
	 * no slot.
	 */
	boolean											useLnc;
	int												localNormOrder;
	/**
	 * [frame][band] doubles, allocated just before LncRejectionWorker runs and passed to
	 * SigmaClipper.configure; null when that step is skipped.
	 */
	double[][]										matrixValues;
	/**
	 * Passed to SigmaClipper.configure together with images2 and matrixValues.
	 */
	double[]										gammaTable;
	/**
	 * First candidate name handed to getSampleIndex; a null constructor argument is stored as
	 * "none".
	 */
	String											lncSampleMode;
	/**
	 * Logged as the LNC iteration count in the light-frame summary.
	 */
	int												localNormIterations;
	/**
	 * Largest pixel value reported by Statistics.maxPixelValue for frame 1, or cache slot 18. It
	 * is reset to 0 at the start of each run.
	 */
	double											deltaE;
	/**
	 * Holds createIntegrationMap. When true, integrationMap and previewProfile stay open after the
	 * run instead of being closed.
	 */
	private boolean									keepIntegrationMap;
	/**
	 * Cached run description. When it is non-null the frames are not loaded, and geometry, color
	 * model, weights and labMatrix come from fixed slots of this array.
	 */
	private Object[]								cacheEntries;
	private String									integrationName;
	/**
	 * Per-channel counts from slot 15 of frame 1's object array, or from cache slot 8. They are
	 * written back into slot 15 of the returned array.
	 */
	private int[]									channelCounts;
	/**
	 * [frame][3] with, per frame, the bounding-box center x, center y and the positive-sample
	 * count per band from getCenterCoordinates. It is filled during loading only when useLnc is
	 * set.
	 */
	private double[][]								labMatrix;
	/**
	 * Stripe scratch allocated with stripeLength in each float-type path. areaStripes exists only
	 * when weights are set and the frames carry weight data.
	 */
	float[]											stripes;
	short[]											areaStripes;
	private boolean									keepColorGrid;
	/**
	 * Passed with integrationMapData to the integrationMap constructor.
	 */
	private boolean									generateMetadata;
	private Object[][]								integrationMapData;
	/**
	 * Passed with colorGrid to the previewProfile constructor.
	 */
	private boolean									keepWeightsMap;
	private Object[][]								colorGrid;

   /**
    * Stores the integration settings and writes a summary of them to the console.
    * Frame type selects both the console log prefix and which group of GUI controls is read for
    * the summary. The summary reflects the GUI selections at construction time, which can differ
    * from the arguments passed in.
    */
   public ImageIntegrator(GeneralImageLoader[] buffers, boolean createIntegrationMap, Object[] cacheObject, String integrationMode, boolean pauseConsole, int filterIterations, double filterKappa, String protectionMethod, String frameType, String rejectionFilterType, short[] frameRejectionWeights, boolean isFrameDithering, boolean createFrameRejectionMap, boolean createFrameWeightMap, boolean createResultNormalizationMap, boolean useLNC, int lncDegree, String lncSampleMode, int lncIterations, String integrationName, boolean generateMetadata, Object[][] integrationMapData, boolean keepWeightsMap, Object[][] colorGrid) {
      // The keep flag decides whether done() and the end of doInBackground2 close integrationMap
      // and previewProfile.
      this.keepIntegrationMap = createIntegrationMap;
      this.cacheEntries = cacheObject;
      this.integrationName = integrationName;
      this.frameDetailsReady = false;
      this.finished = false;
      this.channelBuffers = buffers;
      this.integrationMode = integrationMode;
      // frameCount comes from the loader array when no cache is given, and from cache slot 2
      // otherwise, which must then hold an Integer. In the cached case the loader array's length
      // is ignored.
      if (this.cacheEntries == null) {
         this.frameCount = this.channelBuffers.length;
      } else {
         this.frameCount = (Integer)this.cacheEntries[2];
      }

      this.paused = pauseConsole;
      this.columnIndex = filterIterations;
      this.outlierKappa = filterKappa;
      // "none" means no protection (0). Any other text must parse as an int, or Integer.parseInt
      // throws NumberFormatException and the constructor fails; "2" gives 2.
      if (protectionMethod.equals("none")) {
         this.diffractionProtection = 0;
      } else {
         this.diffractionProtection = Integer.parseInt(protectionMethod);
      }

      this.colorProfileName = frameType;
      // The static logPrefix is set for entries 0, 1, 2, 3 and 11 of TalbeVik.frameTypes. For any
      // other frame type it keeps the prefix left by an earlier instance, or null if there was
      // none.
      if (this.colorProfileName.equals(TalbeVik.frameTypes[0])) {
         logPrefix = "6) INTEGRATE: integrate light frames:";
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[1])) {
         logPrefix = "2) CALIBRATE: integrate flat frames:";
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[2])) {
         logPrefix = "2) CALIBRATE: integrate dark frames:";
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[3])) {
         logPrefix = "2) CALIBRATE: integrate bias frames:";
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[11])) {
         logPrefix = "2) CALIBRATE: integrate dark flat frames:";
      }

      // The rejection filter type is stored in inputPath. The light-frame summary compares it with
      // TalbeVik.lightRejectionFilters, and doInBackground2 compares it with
      // TalbeVik.rejectionMethods.
      this.inputPath = rejectionFilterType;
      this.frameWeightScales = frameRejectionWeights;
      // hasFrameWeights mirrors whether a weight array was passed; the cached path can override
      // both later.
      if (this.frameWeightScales == null) {
         this.hasFrameWeights = false;
      } else {
         this.hasFrameWeights = true;
      }

      this.isDithering = isFrameDithering;
      this.createRejectionMap = createFrameRejectionMap;
      this.createWeightMap = createFrameWeightMap;
      this.createNormalizationMap = createResultNormalizationMap;
      this.useLnc = useLNC;
      this.localNormOrder = lncDegree;
      this.lncSampleMode = lncSampleMode;
      this.localNormIterations = lncIterations;
      // A null sample mode becomes "none", so the summary and getSampleIndex always get a string.
      if (this.lncSampleMode == null) {
         this.lncSampleMode = "none";
      }

      this.generateMetadata = generateMetadata;
      this.integrationMapData = integrationMapData;
      this.keepWeightsMap = keepWeightsMap;
      this.colorGrid = colorGrid;
      // summary of the integration settings, written to the console below
      String typeLogString = null;
      // Light frames (frameTypes[0]) get the full summary. It covers composition, weighting,
      // projection, integration mode, resampling or drizzle settings, demosaicing, normalization,
      // rejection, maps and LNC, all read from the current TalbeVik controls.
      if (this.colorProfileName.equals(TalbeVik.frameTypes[0])) {
         String compositionMode = logPrefix + " composition: " + TalbeVik.compositionComboBox.getItemAt(TalbeVik.compositionComboBox.getSelectedIndex()) + System.lineSeparator();
         String weightingMode = logPrefix + " integration weights: " + TalbeVik.integrationWeightsComboBox.getItemAt(TalbeVik.integrationWeightsComboBox.getSelectedIndex()) + System.lineSeparator();
         String normalizationScaling;
         if (TalbeVik.backgroundNeutralizationCheckBox.isSelected()) {
            normalizationScaling = logPrefix + " applying background neutralization in normalization" + System.lineSeparator();
         } else {
            normalizationScaling = logPrefix + " NOT applying background neutralization in normalization" + System.lineSeparator();
         }

         String projectionMode = TalbeVik.projectionCombo.getItemAt(TalbeVik.projectionCombo.getSelectedIndex());
         String projection;
         // Only projectionModes[0] is logged plainly. Any other projection gets a note that it
         // applies only in calibrated projective registration mode.
         if (projectionMode.equals(TalbeVik.projectionModes[0])) {
            projection = logPrefix + " projection of data: " + projectionMode + System.lineSeparator();
         } else {
            projection = logPrefix + " projection of data: " + projectionMode + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
         }

         // The selected scale item is assigned to a double and printed with an "x" suffix, such as
         // "2.0x".
         double scaleFactor = TalbeVik.scaleCombo.getItemAt(TalbeVik.scaleCombo.getSelectedIndex());
         String resamplingMode = TalbeVik.integrationTypeComboBox.getItemAt(TalbeVik.integrationTypeComboBox.getSelectedIndex());
         String demosaicingAlgorithm = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
         String CFApattern = TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
         String CFAstatus = "";
         if (TalbeVik.forceCfaCheckBox.isSelected()) {
            CFAstatus = "Force CFA enabled: forcing demosaicing of frames";
         } else {
            CFAstatus = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
         }

         String resamplingFilter = null;
         String upscaling = null;
         String demosaicLogString = null;
         // integrationTypes[0] is regular integration: a resampling filter line, the scale factor
         // and the demosaic settings. "-NUOS" is appended to the filter name only when the NUOS
         // box is checked and the filter is neither resamplingFilters[0] nor resamplingFilters[1].
         if (resamplingMode.equals(TalbeVik.integrationTypes[0])) {
            String resamplingMethod = TalbeVik.resamplingFilterComboBox.getItemAt(TalbeVik.resamplingFilterComboBox.getSelectedIndex());
            String NUOSstatus = "";
            String upscalingFactor;
            if (TalbeVik.nuosCheckBox.isSelected()) {
               NUOSstatus = "-NUOS";
            }

            if (!resamplingMethod.equals(TalbeVik.resamplingFilters[0]) && !resamplingMethod.equals(TalbeVik.resamplingFilters[1])) {
               upscalingFactor = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingMethod + NUOSstatus + System.lineSeparator();
            } else {
               upscalingFactor = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingMethod + System.lineSeparator();
            }

            resamplingFilter = upscalingFactor;
            upscaling = logPrefix + " scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
            demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
         } else {
            // Any other type reads the drizzle kernel and droplet size. Types [1] and [2] fill the
            // drizzle lines. A type beyond those leaves resamplingFilter, upscaling and
            // demosaicLogString null, which string concatenation prints as "null".
            double reconstructionKernelSizeDouble = TalbeVik.dropletSizeComboBox.getItemAt(TalbeVik.dropletSizeComboBox.getSelectedIndex());
            String reconstructionKernel = TalbeVik.drizzleKernelComboBox.getItemAt(TalbeVik.drizzleKernelComboBox.getSelectedIndex());
            if (resamplingMode.equals(TalbeVik.integrationTypes[1])) {
               resamplingFilter = logPrefix + " Drizzle integration: kernel: " + reconstructionKernel + System.lineSeparator() + logPrefix + " Drizzle integration: droplet size: " + reconstructionKernelSizeDouble + "x pixel" + System.lineSeparator();
               upscaling = logPrefix + " Drizzle integration: scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
               demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            } else if (resamplingMode.equals(TalbeVik.integrationTypes[2])) {
               resamplingFilter = logPrefix + " Bayer Drizzle integration: kernel: " + reconstructionKernel + System.lineSeparator() + logPrefix + " Bayer Drizzle integration: droplet size: " + reconstructionKernelSizeDouble + "x pixel" + System.lineSeparator();
               upscaling = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
               String CFAtype = null;
               if (!demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[5]) && !demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[7]) && !demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[9])) {
                  if (demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[8])) {
                     CFAtype = "OIIIBayerDrizzleDemosaicString";
                  } else if (demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[6])) {
                     CFAtype = "hBetaBayerDrizzleDemosaicString";
                  } else if (demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[11]) || demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[12]) || demosaicingAlgorithm.equals(TalbeVik.demosaicAlgorithms[13])) {
                     CFAtype = "dualHaOIIIBayerDrizzleDemosaicString";
                  } else {
                     CFAtype = TalbeVik.demosaicAlgorithms[0];
                  }
               } else {
                  CFAtype = "haSIINIIBayerDrizzleDemosaicString";
               }

               // CFAstatus is rebuilt here with Bayer CFA wording, replacing the demosaicing text
               // set above before it is logged.
               if (TalbeVik.forceCfaCheckBox.isSelected()) {
                  CFAstatus = "Force CFA enabled: forcing Bayer CFA processing";
               } else {
                  CFAstatus = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
               }

               demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (Bayer Drizzle)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + CFAtype + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            }
         }

         // With lightRejectionFilters[0] only the filter name is logged. Other filters add the
         // iterations, kappa, the raw protection text and the rejection map flag.
         String protectionString;
         if (this.inputPath.equals(TalbeVik.lightRejectionFilters[0])) {
            protectionString = logPrefix + " outlier rejection filter: " + this.inputPath + System.lineSeparator();
         } else {
            protectionString = logPrefix + " outlier rejection filter: " + this.inputPath + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + this.columnIndex + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + this.outlierKappa + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + protectionMethod + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
         }

         String scalingMode = null;
         String LNCorrectionStatus = null;
         // With LNC on, the summary adds the sample mode and the iteration count after the on/off
         // line.
         if (this.useLnc) {
            LNCorrectionStatus = logPrefix + " use Local Normalization Correction: " + this.useLnc + System.lineSeparator() + logPrefix + " Local Normalization Correction degree: " + this.lncSampleMode + System.lineSeparator() + logPrefix + " Local Normalization Correction iterations: " + this.localNormIterations + System.lineSeparator();
         } else {
            LNCorrectionStatus = logPrefix + " use Local Normalization Correction: " + this.useLnc + System.lineSeparator();
         }

         scalingMode = logPrefix + " integration mode: " + this.integrationMode + System.lineSeparator();
         // Every integration type other than [0] adds a note about forcing the mode for drizzle
         // flux conservation. The note only changes the log text; integrationMode itself is not
         // modified.
         if (!resamplingMode.equals(TalbeVik.integrationTypes[0])) {
            scalingMode = logPrefix + " integration mode: " + this.integrationMode + "(" + resamplingMode + " so forcing " + this.integrationMode + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();
         }

         String normalization = TalbeVik.normalizationModeComboBox.getItemAt(TalbeVik.normalizationModeComboBox.getSelectedIndex());
         String normalizationMethod = TalbeVik.normalizationMethodComboBox.getItemAt(TalbeVik.normalizationMethodComboBox.getSelectedIndex());
         String normalizationLogString = logPrefix + " normalization mode: " + normalization + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethod + System.lineSeparator();
         // The parts are concatenated in a fixed order. Each part already ends with a line
         // separator, so the console shows one setting per line.
         typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + compositionMode + weightingMode + projection + scalingMode + resamplingFilter + upscaling + demosaicLogString + normalizationLogString + normalizationScaling + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + protectionString + logPrefix + " create weight map (MBB and/or Drizzle): " + this.createWeightMap + System.lineSeparator() + logPrefix + " create normalization map: " + this.createNormalizationMap + System.lineSeparator() + LNCorrectionStatus;
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[1])) {
         String modeLogString = TalbeVik.masterFlatCombinationComboBox.getItemAt(TalbeVik.masterFlatCombinationComboBox.getSelectedIndex());
         filterIterations = TalbeVik.flatRejectionIterationsComboBox.getItemAt(TalbeVik.flatRejectionIterationsComboBox.getSelectedIndex());
         filterKappa = TalbeVik.masterFlatKappaComboBox.getItemAt(TalbeVik.masterFlatKappaComboBox.getSelectedIndex());
         rejectionFilterType = TalbeVik.masterFlatRejectComboBox.getItemAt(TalbeVik.masterFlatRejectComboBox.getSelectedIndex());
         String blur = TalbeVik.flatBlurMethodComboBox.getItemAt(TalbeVik.flatBlurMethodComboBox.getSelectedIndex());
         String normalizationMethod = TalbeVik.flatNormalizationMethodComboBox.getItemAt(TalbeVik.flatNormalizationMethodComboBox.getSelectedIndex());
         String flatStatisticsLogString = logPrefix + " normalization mode: " + "regular" + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethod + System.lineSeparator() + logPrefix + " blur method: " + blur + System.lineSeparator();
         // This local shadows the field createRejectionMap. It reflects the save-rejection-map
         // check box and is only printed.
         boolean createRejectionMap = false;
         String ARKLogString = null;
         if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
            ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
         } else {
            if (TalbeVik.saveMasterFlatRejectionMapCheckBox.isSelected()) {
               createRejectionMap = true;
            } else {
               createRejectionMap = false;
            }

            ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
         }

         // Calibration summaries always report the resampling filter as "not applicable" and say
         // "NOT demosaicing", because calibration works on CFA pixels. Only the chosen algorithm
         // and pattern are echoed.
         String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
         String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
         String demosaicingAlgorithm = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
         String CFApattern = TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
         String CFAstatus = "";
         if (TalbeVik.forceCfaCheckBox.isSelected()) {
            CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
         } else {
            CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
         }

         CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
         typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + flatStatisticsLogString + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
      } else {
         String modeLogString = null;
         String ARKLogString = null;
         String CFApattern;
         // Dark frames use the same layout as the flat summary, minus the normalization and blur
         // lines, read from the master-dark controls and their rejection-map check box.
         if (this.colorProfileName.equals(TalbeVik.frameTypes[2])) {
            modeLogString = TalbeVik.masterDarkCombinationComboBox.getItemAt(TalbeVik.masterDarkCombinationComboBox.getSelectedIndex());
            filterIterations = TalbeVik.darkRejectionIterationsComboBox.getItemAt(TalbeVik.darkRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = TalbeVik.masterDarkKappaComboBox.getItemAt(TalbeVik.masterDarkKappaComboBox.getSelectedIndex());
            rejectionFilterType = TalbeVik.masterDarkRejectComboBox.getItemAt(TalbeVik.masterDarkRejectComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.saveMasterDarkRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
            CFApattern = TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
            String CFAstatus = "";
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
               CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
               CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
         } else if (this.colorProfileName.equals(TalbeVik.frameTypes[3])) {
            modeLogString = TalbeVik.masterBiasCombinationComboBox.getItemAt(TalbeVik.masterBiasCombinationComboBox.getSelectedIndex());
            filterIterations = TalbeVik.biasRejectionIterationsComboBox.getItemAt(TalbeVik.biasRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = TalbeVik.masterBiasKappaComboBox.getItemAt(TalbeVik.masterBiasKappaComboBox.getSelectedIndex());
            rejectionFilterType = TalbeVik.masterBiasRejectComboBox.getItemAt(TalbeVik.masterBiasRejectComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.saveMasterBiasRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
            CFApattern = TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
            String CFAstatus = "";
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
               CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
               CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
         } else if (this.colorProfileName.equals(TalbeVik.frameTypes[11])) {
            modeLogString = TalbeVik.masterFlatDarkCombinationComboBox.getItemAt(TalbeVik.masterFlatDarkCombinationComboBox.getSelectedIndex());
            filterIterations = TalbeVik.darkFlatRejectionIterationsComboBox.getItemAt(TalbeVik.darkFlatRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = TalbeVik.masterFlatDarkKappaComboBox.getItemAt(TalbeVik.masterFlatDarkKappaComboBox.getSelectedIndex());
            rejectionFilterType = TalbeVik.masterFlatDarkRejectComboBox.getItemAt(TalbeVik.masterFlatDarkRejectComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.saveMasterFlatDarkRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
            CFApattern = TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
            String CFAstatus = "";
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
               CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
               CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
         }
      }

      // The same summary goes to two outputs: written directly to the console panel, and sent
      // to the running task's progress monitor as a "writeLineToConsoleString" message.
      ConsolePanel.writeLine(typeLogString);
      IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, typeLogString, null, 0, 0);
   }

	/**
	 * Maximum pixel value found by the most recent doInBackground2 run; it reads 0 before a run
	 * and right after a run starts.
	 */
	public double getDeltaE( )
	{
		return deltaE;
	}

	/**
	 * Either the cached matrix, a fresh [frame][3] array, or null once LNC has been switched off
	 * for lack of a sample slot.
	 */
	public double[][] getLabMatrix( )
	{
		return labMatrix;
	}

	/**
	 * Reads count samples of frame fNo from a frame mapper into buffer as floats, whatever data
	 * type the mapper stores the frames in.
	 */
	static void readFloats( MemoryFileMapper mapper, long pos, int count, int fNo, float[] buffer )
	{
		// The mapper's DataBuffer type picks the conversion. Byte, short and int stores have
		// dedicated float readers, doubles go through a temporary array, and every other type,
		// including TYPE_FLOAT, is read directly.
		switch ( mapper.getDataType( ) )
		{
			case DataBuffer.TYPE_BYTE:
				mapper.readBytesAsFloats( pos, count, fNo, buffer );
				break;
			case DataBuffer.TYPE_USHORT:
			// Signed and unsigned 16-bit stores share one reader; whether samples come back signed
			// depends on readShortsAsFloats.
			case DataBuffer.TYPE_SHORT:
				mapper.readShortsAsFloats( pos, count, fNo, buffer );
				break;
			case DataBuffer.TYPE_INT:
				mapper.readIntsAsFloats( pos, count, fNo, buffer );
				break;
			case DataBuffer.TYPE_DOUBLE:
				// A new double[count] is allocated on every call, and each value is narrowed to
				// float, so 0.1 becomes about 0.100000001.
				double[] doubles = new double[ count ];
				mapper.readDoubles( pos, count, fNo, doubles );
				for ( int i = 0; i < count; i++ )
					buffer[ i ] = ( float ) doubles[ i ];
				break;
			// TYPE_FLOAT, and any type not listed, fall through to a direct float read.
			default:
				mapper.readFloats( pos, count, fNo, buffer );
		}
	}

	/**
	 * Writes buffer back into frame fNo of a frame mapper, converted to the mapper's data type.
	 */
	static void writeFloats( MemoryFileMapper mapper, long pos, float[] buffer, int fNo )
	{
		// Mirror of readFloats: each float is stored in the mapper's own type. For doubles it is
		// first widened, which is exact.
		switch ( mapper.getDataType( ) )
		{
			case DataBuffer.TYPE_BYTE:
				mapper.writeFloatsAsBytes( pos, buffer, fNo );
				break;
			case DataBuffer.TYPE_USHORT:
			case DataBuffer.TYPE_SHORT:
				mapper.writeFloatsAsShorts( pos, buffer, fNo );
				break;
			case DataBuffer.TYPE_INT:
				mapper.writeFloatsAsInts( pos, buffer, fNo );
				break;
			case DataBuffer.TYPE_DOUBLE:
				// The temporary array has buffer.length entries, so the whole buffer is written
				// whatever part of it is meaningful.
				double[] doubles = new double[ buffer.length ];
				for ( int i = 0; i < buffer.length; i++ )
					doubles[ i ] = buffer[ i ];
				mapper.writeDoubles( pos, doubles, fNo );
				break;
			default:
				mapper.writeFloats( pos, buffer, fNo );
		}
	}

    /**
     * @return the channelCounts
     */
    public int[] getChannelCounts() {
        // Null until a run has read the counts from frame 1 or from the cache.
        return channelCounts;
    }

    /**
     * Copies the worker's "progress" property into TalbeVik.progressBar when this instance is
     * registered as a property listener; other properties are ignored. SwingWorker fires these
     * events on the Event Dispatch Thread.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TalbeVik.progressBar.setValue(progress);
        }
    }

    /**
     * Logs the frame size in whole MiB and returns it in GiB; 72,000,000 bytes log as "69
     * MegaBytes" and return about 0.067. The value is meaningful only after doInBackground2 has
     * set bufferBytesNeeded.
     */
    public double getFrameSizeGb() {
        ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int) Math.round(bufferBytesNeeded / 1048576.0)
                + " MegaBytes");
        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got size of 1 frame: " + (int) Math.round(bufferBytesNeeded / 1048576.0) + " MegaBytes", null, 0, 0);
        return bufferBytesNeeded / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * Same for samples: 36,000,000 logs as "34 Mega Pixels" and returns about 0.0335. It reads the
     * static processedTiles, so it reflects the most recent run of any instance.
     */
    public double getPixelCountGb() {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: "
                + (int) Math.round(processedTiles / 1048576.0) + " Mega Pixels");
        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got datasize (# of pixels * # of channels) of 1 frame: "
                + (int) Math.round(processedTiles / 1048576.0) + " Mega Pixels", null, 0, 0);
        return processedTiles / 1024.0 / 1024.0 / 1024.0;
    }

    /**
     * Logs and returns the exact static sample count. Being static, it also uses the static
     * logPrefix.
     */
    public static int getTotalPixels() {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: "
                + processedTiles + " pixels ");
        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got datasize (# of pixels * # of channels) of 1 frame: " + processedTiles + " pixels ", null,
                0, 0);
        return processedTiles;
    }

    /**
     * Clamps the rejection value to 255 before the narrowing cast, so 300 becomes 255 and is
     * stored as byte −1, whose unsigned value is 255. Fractions are truncated, so 3.7 becomes 3.
     */
    private static byte toRejectionByte(double pixVal) {
        if (pixVal > BYTE_MASK)
            pixVal = BYTE_MASK;
        return (byte) pixVal;
    }

    /**
     * Scales a 16-bit weight to 8 bits by dividing by 256, then clamps at 255. 40,000 gives
     * 156.25, stored as 156 (byte −100); 70,000 gives 273.4, clamped to 255.
     */
    private static byte toWeightByte(double pixVal) {
        pixVal = pixVal / 256.0;
        if (pixVal > BYTE_MASK)
            pixVal = BYTE_MASK;
        return (byte) pixVal;
    }

    /**
     * Cancels, with interruption, each frame loader that is not yet done, and nulls every slot
     * either way. It can be called repeatedly, because null slots and a null array are skipped.
     */
    private void cancelFrameTasks() {
        if (channelBuffers != null) {
            for (int i = 0; i < channelBuffers.length; i++) {
                if (channelBuffers[i] != null)
                    if (!channelBuffers[i].isDone()) {
                        channelBuffers[i].cancel(true);
                        channelBuffers[i] = null;
                    } else
                        channelBuffers[i] = null;
            }
        }
    }

    /**
     * Same treatment for stripe tasks, ChunkWorker2 and ChunkWorker slots. Each array may still be
     * null, depending on how far the run got.
     */
    private void cancelAllTasks() {
        if (blockTasks != null) {
            for (int i = 0; i < blockTasks.length; i++) {
                if (blockTasks[i] != null)
                    if (!blockTasks[i].isDone()) {
                        blockTasks[i].cancel(true);
                        blockTasks[i] = null;
                    } else
                        blockTasks[i] = null;
            }
        }
        if (frameLoaders != null) {
            for (int i = 0; i < frameLoaders.length; i++) {
                if (frameLoaders[i] != null)
                    if (!frameLoaders[i].isDone()) {
                        frameLoaders[i].cancel(true);
                        frameLoaders[i] = null;
                    } else
                        frameLoaders[i] = null;
            }
        }
        if (doubleCalcTasks != null) {
            for (int i = 0; i < doubleCalcTasks.length; i++) {
                if (doubleCalcTasks[i] != null)
                    if (!doubleCalcTasks[i].isDone()) {
                        doubleCalcTasks[i].cancel(true);
                        doubleCalcTasks[i] = null;
                    } else
                        doubleCalcTasks[i] = null;
            }
        }

    }


	/**
	 * Runs on the Event Dispatch Thread once the background task has ended. get() no longer blocks
	 * and rethrows the outcome: an exception from the task arrives as ExecutionException and is
	 * shown in a dialog, and a cancellation as CancellationException.
	 */
	@Override
	public void done() {
		try {
			get();
			ConsolePanel.writeLine(logPrefix + " integration task has completed");
		} catch (InterruptedException e) {
			ConsolePanel.writeLine(logPrefix + " integration task was interrupted");
		} catch (ExecutionException e) {
			ConsolePanel.writeLine(logPrefix + " integration task encountered an execution exception");
			unnamed.WorkerErrorDialog.showWorkerError(e, new String("Integrator"));
		} catch (CancellationException e) {
			ConsolePanel.writeLine(logPrefix + " integration task was cancelled");
		}
		// When doInBackground2 has already closed the maps it has also nulled them, so these null
		// checks keep close() from running twice. They matter after a cancelled or failed run.
		if (!keepIntegrationMap) {
			if (integrationMap != null) {
				integrationMap.close();
				integrationMap = null;
			}
			if (previewProfile != null) {
				previewProfile.close();
				previewProfile = null;
			}
		}
		// Any still-running loaders and tasks are cancelled and the big stacks released; the
		// closing System.gc() is only a request to the JVM.
		cancelFrameTasks();
		cancelAllTasks();
		frameWeightScales = null;
		pixelStacks = null;
		doublePixelStacks = null;
		readPixelStacks = null;
		readWeightStacks = null;
		weightStacks = null;
		blockTasks = null;
		frameLoaders = null;
		doubleCalcTasks = null;
		ConsolePanel.writeLine(logPrefix + " integration task finished");
		System.gc();
	}

	/**
	 * Scans every band of slot 1's raster for samples above 0. The center is the midpoint of their
	 * bounding box, and the third value is the positive-sample count divided by bandCount.
	 * Positives spanning x 10 to 110 and y 20 to 60 give center (60, 40); 900 positives over 3
	 * bands give 300.
	 */
	private static double[] getCenterCoordinates(Object[] objects) {
		double count = 0;
		// Maxima start at 0 and minima at Integer.MAX_VALUE. A frame with no positive sample keeps
		// these starting values, and its area is 0.
		double minX = Integer.MAX_VALUE, maxX = 0;
		double minY = Integer.MAX_VALUE, maxY = 0;
		for (int bandNumber = 0; bandNumber < bandCount; bandNumber++) {
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					// Reads one sample per call through the raster, so the cost grows with width ×
					// height × bands.
					if (((BufferedImage) objects[1]).getRaster().getSampleDouble(x, y, bandNumber) > 0) {
						count++;
						if (x < minX) {
							minX = x;
						}
						if (x > maxX) {
							maxX = x;
						}
						if (y < minY) {
							minY = y;
						}
						if (y > maxY) {
							maxY = y;
						}
					}
				}
			}
		}
		double centerX = minX + (maxX - minX) / 2;
		double centerY = minY + (maxY - minY) / 2;
		double filledArea = (count / bandCount);
		return new double[] { centerX, centerY, filledArea };
	}

	// Falls back to the previous name in the list until a slot is found or the first name is reached.
	private static int getSampleIndex(int index, String mapName, double[][] dataPoints) {
		// Each pass asks IntegrationSlotFinder for a slot for the current name, and on −1 steps
		// the name to the entry before it in IntegrationMethods.lncDegreeOptions. The loop ends
		// when a slot is found or the name equals the first entry, so a name that is already the
		// first entry gets one attempt.
		int result = -1;
		while (result == -1) {
			result = IntegrationSlotFinder.findSlot(imageWidth, imageHeight, index, mapName,
					dataPoints);
			if (result == -1) {
				// The search stops at the matching entry. A name not present in the list stays
				// unchanged for the next pass.
				for (int j = 0; j < IntegrationMethods.lncDegreeOptions.length; j++) {
					if (mapName.equals(IntegrationMethods.lncDegreeOptions[j])) {
						if (j > 0) {
							mapName = IntegrationMethods.lncDegreeOptions[j - 1];
							break;
						}
					}
				}
			}
			if (mapName.equals(IntegrationMethods.lncDegreeOptions[0])) {
				break;
			}
		}
		return result;
	}

	/*
	 * Main task. Executed in background thread.
	 */
	@Override
	protected Object doInBackground() {
		// Delegates to doInBackground2; its Object[] becomes the value returned by get() in
		// done().
		return doInBackground2();
	}

    /**
     * Works in order: geometry from frame 1 or the cache, memory budget and chunk sizes, mappers,
     * then one of five data-type paths. Each path loads frames, runs optional LNC and rejection
     * analysis, integrates stripe by stripe and builds the result in slot 1. A null return means
     * cancellation or interruption, and every wait polls isCancelled so a cancel takes effect
     * within about 100 ms.
     */
    protected Object[] doInBackground2() {
        // If the worker is already cancelled, the loader and task slots are cleared and null is
        // returned before any file mapping is created.
        if (this.isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        // Progress runs from 1 here to 25 after frame loading. It then follows pixelProgress, or
        // the double-path formula up to about 95, and ends at 98 and 100.
        setProgress(1);
        Object[] mainTaskObject = null;
        // The static geometry is zeroed because it outlives earlier runs; until frame 1 or the
        // cache fills it, the getters report 0.
        imageWidth = 0;
        imageHeight = 0;
        pixelCount = 0;
        bandCount = 0;
        processedTiles = 0;
        // TYPE_BYTE (0) until frame 1 or the cache supplies the real DataBuffer type.
        int pixelFormat = 0;
        deltaE = 0.0;
        channelCounts = null;
        // Default budget of 512 MiB (536,870,912 bytes). Both geometry branches replace it with 60
        // % of TalbeVik.memoryTarget minus one frame.
        long freeMemoryForIntegrationBufferBytes = 536870912L;
        // True when the frames carry no per-pixel weight data. The weight mapper is then not
        // built, and the double path falls back to constant per-frame weights.
        boolean noWeightMap = false;
        // Frame numbers are 1-based in the loops below, while loader, mapper and weight-scale
        // slots use currentFrame − 1.
        int currentFrame = 1;
        // Prefetch mode, chosen from the frame size: buffered queues up to three frames ahead,
        // streamed queues one ahead, and neither queues each frame only when it is needed.
        boolean streamed = false;
        boolean buffered = false;
        // Without cached entries, frame 1 is loaded alone first, because its raster fixes the
        // geometry, data type and color model that every later frame is read with.
        if (cacheEntries == null) {
            ConsolePanel.writeLine(logPrefix + " loading 1st frame");
            // The progress-monitor line is added only for frame type profileNames[0]; the console
            // line and the "loading 1st frame" message go out for every type.
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " loading frames of integration" + integrationName + " ...");
            }
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix + " loading 1st frame", null, 0, 0);
            try {
                // Submitted to the static single-thread executor, which also runs the later
                // prefetched loaders strictly in submission order.
                conversionExecutor.submit(channelBuffers[0]);
                // Polls every 100 ms instead of blocking in get(), so a cancel request is noticed
                // while the frame is still loading.
                while (!channelBuffers[0].isDone()) {
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    Thread.sleep(100L);
                }
                // Slot 1 of the loader's result is the frame image; slots 10, 15 and 42 are read
                // below.
                mainTaskObject = (Object[]) channelBuffers[0].get();
                // For dark-scaled frames, the double[] in slot 42 (or null) is stored in column 10
                // of the WorkerPools.frameTable row whose column-0 file has the same path string.
                // Only the first matching row is updated; with no match the table is unchanged.
                if (channelBuffers[0].isDarkScaled()) {
                    double[] doubleSubFrame = null;
                    if (mainTaskObject[42] != null) {
                        doubleSubFrame = (double[]) mainTaskObject[42];
                    }
                    File selectedFile = channelBuffers[0].getFrameFile();
                    int frameTableLength = WorkerPools.frameTable.length;
                    for (int n = 0; n < frameTableLength; n++) {
                        File filePath = (File) WorkerPools.frameTable[n][0];
                        if (selectedFile.toString().equals(filePath.toString())) {
                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                            break;
                        }
                    }
                }
                // The finished loader is released so it is neither cancelled later nor kept alive
                // with its image.
                channelBuffers[0] = null;
                System.gc();
            } catch (InterruptedException ignore) {
                // Interruption, a loader exception (shown in a dialog) or a cancelled loader all
                // cancel this worker; the check below then returns null.
                this.cancel(true);
            } catch (ExecutionException e) {
                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                this.cancel(true);
            } catch (CancellationException e) {
                this.cancel(true);
            }
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            ConsolePanel.writeLine(logPrefix + " got frame details, setting up integration task...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " got frame details, setting up integration task...", null, 0, 0);
            // currentFrame is still 1 here, so this block always runs on this path.
            if (currentFrame == 1) {
                imageWidth = ((BufferedImage) mainTaskObject[1]).getWidth();
                imageHeight = ((BufferedImage) mainTaskObject[1]).getHeight();
                // Static geometry set here is what every later frame, buffer and mapper size
                // relies on.
                pixelCount = imageWidth * imageHeight;
                bandCount = ((BufferedImage) mainTaskObject[1]).getRaster().getNumBands();
                // The DataBuffer type of frame 1, such as TYPE_USHORT for 16-bit frames, selects
                // one of the five paths below.
                pixelFormat = ((BufferedImage) mainTaskObject[1]).getRaster().getDataBuffer().getDataType();
                // 4000 × 3000 × 3 bands gives 36,000,000 samples.
                processedTiles = pixelCount * bandCount;
                bandIndices = new int[bandCount];
                for (int b = 0; b < bandCount; b++) {
                    bandIndices[b] = b;
                }
                // The color space, alpha flags and transparency are kept separately so that result
                // rasters of other data types can get a matching ComponentColorModel.
                colorSpace = ((BufferedImage) mainTaskObject[1]).getColorModel().getColorSpace();
                hasAlpha = ((BufferedImage) mainTaskObject[1]).getColorModel().hasAlpha();
                alphaPremultiplied = ((BufferedImage) mainTaskObject[1]).getColorModel().isAlphaPremultiplied();
                renderingIntent = ((BufferedImage) mainTaskObject[1]).getColorModel().getTransparency();
                // colorModel uses frame 1's data type as its transfer type; the placeholder images
                // of the cached path are built with it too.
                colorModel = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent, pixelFormat);
                channelCounts = (int[]) mainTaskObject[15];
                // deltaE is derived from frame 1 only.
                deltaE = Statistics.maxPixelValue(mainTaskObject);
                // Bytes per sample: 1 for byte, 2 for short types, 4 for int and float, and 8 for
                // double or any other type. 36,000,000 ushort samples therefore need 72,000,000
                // bytes.
                if (pixelFormat == DataBuffer.TYPE_BYTE) {
                    bufferBytesNeeded = processedTiles;
                } else if (pixelFormat == DataBuffer.TYPE_USHORT | pixelFormat == DataBuffer.TYPE_SHORT) {
                    bufferBytesNeeded = processedTiles * 2L;
                } else if (pixelFormat == DataBuffer.TYPE_INT | pixelFormat == DataBuffer.TYPE_FLOAT) {
                    bufferBytesNeeded = processedTiles * 4L;
                } else if (pixelFormat == DataBuffer.TYPE_DOUBLE) {
                    bufferBytesNeeded = processedTiles * 8L;
                } else {
                    bufferBytesNeeded = processedTiles * 8L;
                }
                // small frames are prefetched several at a time, medium ones one ahead
                if (bufferBytesNeeded < 268435455L) {
                    // Frames below 268,435,455 bytes, about 256 MiB, use buffered prefetch;
                    // 72,000,000 bytes qualify.
                    buffered = true;
                    streamed = false;
                } else if (bufferBytesNeeded > 268435455L && bufferBytesNeeded < 536870911L) {
                    buffered = false;
                    streamed = true;
                } else {
                    // Larger frames, such as 600,000,000 bytes, are loaded one at a time without
                    // read-ahead.
                    streamed = false;
                    buffered = false;
                }
                // With memoryTarget at 8 GiB (8,589,934,592 bytes) and a 72,000,000-byte frame,
                // the budget is 5,153,960,755 − 72,000,000 = 5,081,960,755 bytes. If one frame
                // exceeds 60 % of memoryTarget, the budget goes negative.
                freeMemoryForIntegrationBufferBytes = (long) (0.6 * TalbeVik.memoryTarget) - bufferBytesNeeded;
                // A non-null slot 10 (byte[][][] weights per band, row and column) means the
                // frames carry per-pixel weight data.
                if ((byte[][][]) mainTaskObject[10] != null) {
                    noWeightMap = false;
                } else {
                    noWeightMap = true;
                }
            }
            // frameDetailsReady tells other threads that the geometry, bufferBytesNeeded and
            // processedTiles can now be read, for instance through getFrameSizeGb. Another thread
            // must then set finished to true, otherwise this loop waits until cancellation.
            frameDetailsReady = true;
            // finished is cleared first, so only a value set after the handshake ends the wait.
            finished = false;
            // wait until the frame details have been taken over
            while (!finished) {
                // An interrupt during the sleep cancels the worker; the isCancelled check below
                // then returns null.
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
            }
        } else {
            // The cached path reads the geometry from fixed slots: 1 data type, 4 weight-data
            // flag, 8 channel counts, 9 to 12 width, height, pixel and band counts, 13 to 17 color
            // model parts, 18 deltaE, 19 weights and 20 labMatrix. Whatever builds the cache must
            // keep this order.
            imageWidth = (int) cacheEntries[9];
            imageHeight = (int) cacheEntries[10];
            // pixelCount is taken as stored instead of being recomputed from width and height.
            pixelCount = (int) cacheEntries[11];
            bandCount = (int) cacheEntries[12];
            processedTiles = pixelCount * bandCount;
            bandIndices = new int[bandCount];
            for (int b = 0; b < bandCount; b++) {
                bandIndices[b] = b;
            }
            pixelFormat = (int) cacheEntries[1];
            colorSpace = (ColorSpace) cacheEntries[13];
            hasAlpha = (boolean) cacheEntries[14];
            alphaPremultiplied = (boolean) cacheEntries[15];
            renderingIntent = (int) cacheEntries[16];
            colorModel = (ColorModel) cacheEntries[17];
            channelCounts = (int[]) cacheEntries[8];
            deltaE = (double) cacheEntries[18];
            // A null cache slot 19 turns frame weights off for this run, overriding the
            // constructor argument.
            if (cacheEntries[19] == null) {
                frameWeightScales = null;
                hasFrameWeights = false;
            } else {
                frameWeightScales = (short[]) cacheEntries[19];
                hasFrameWeights = true;
            }
            // Cached center data. If it is null, a fresh [frame][3] array replaces it further
            // down.
            labMatrix = (double[][]) cacheEntries[20];
            // Same byte-size table as for a loaded frame, so both paths size their buffers alike.
            if (pixelFormat == DataBuffer.TYPE_BYTE) {
                bufferBytesNeeded = processedTiles;
            } else if (pixelFormat == DataBuffer.TYPE_USHORT | pixelFormat == DataBuffer.TYPE_SHORT) {
                bufferBytesNeeded = processedTiles * 2L;
            } else if (pixelFormat == DataBuffer.TYPE_INT | pixelFormat == DataBuffer.TYPE_FLOAT) {
                bufferBytesNeeded = processedTiles * 4L;
            } else if (pixelFormat == DataBuffer.TYPE_DOUBLE) {
                bufferBytesNeeded = processedTiles * 8L;
            } else {
                bufferBytesNeeded = processedTiles * 8L;
            }
            // Same 60 % budget rule as the loaded path.
            freeMemoryForIntegrationBufferBytes = (long) (0.6 * TalbeVik.memoryTarget) - bufferBytesNeeded;
            // The cached boolean stands in for the slot-10 check of a loaded frame.
            if ((boolean) cacheEntries[4]) {
                noWeightMap = false;
            } else {
                noWeightMap = true;
            }
            // An empty result array of 47 slots. Slot 1 may receive a placeholder image below, and
            // slots 1, 15 and 27 are filled at the end.
            mainTaskObject = new Object[47];
            // An empty image of the frames' type and size goes into slot 1 only when LNC or
            // integration type 3, 4, 7 or 8 is on. Those are the cases in which mainTaskObject is
            // handed to LocalNormalizationWorker or LncRejectionWorker.
            if (useLnc | inputPath.equals(TalbeVik.rejectionMethods[3])
                    | inputPath.equals(TalbeVik.rejectionMethods[4])
                    | inputPath.equals(TalbeVik.rejectionMethods[7])
                    | inputPath.equals(TalbeVik.rejectionMethods[8])) {
                switch (pixelFormat) {
                    // Each case builds a zero-filled interleaved raster of the frames' type; with
                    // 3 bands the scanline stride is width × 3 and the buffer holds processedTiles
                    // samples.
                    case DataBuffer.TYPE_BYTE: {
                        byte[] oba2 = new byte[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferByte(oba2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        // Clearing the locals drops only the local references; the raster still
                        // holds the array through its DataBuffer.
                        oba2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                    // Signed and unsigned 16-bit frames both get a DataBufferUShort raster.
                    case DataBuffer.TYPE_USHORT:
                    case DataBuffer.TYPE_SHORT: {
                        short[] shortArray2 = new short[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferUShort(shortArray2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        shortArray2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                    case DataBuffer.TYPE_INT: {
                        int[] intArray2 = new int[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferInt(intArray2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        intArray2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                    case DataBuffer.TYPE_FLOAT: {
                        float[] floatArray2 = new float[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferFloat(floatArray2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        floatArray2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                    case DataBuffer.TYPE_DOUBLE: {
                        double[] doubleArray2 = new double[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferDouble(doubleArray2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        doubleArray2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                    // Any other type gets a float raster.
                    default: {
                        float[] floatArray2 = new float[processedTiles];
                        DataBuffer dataBuffer2 = new DataBufferFloat(floatArray2, processedTiles);
                        WritableRaster raster2 = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                                imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer2, null);
                        floatArray2 = null;
                        dataBuffer2 = null;
                        mainTaskObject[1] = new BufferedImage(colorModel, raster2, false, new Properties());
                        break;
                    }
                }
            }
        }
        // Checked again before the budget is spent on buffers and mappers.
        if (this.isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        // One load thread per configured worker thread; the chunk, stripe and scratch sizes below
        // are all multiples of this count.
        int lineBasedLoadThreads = TalbeVik.workerThreads;
        // Upper target of 4,194,304 (4 Mi) pixels per stripe read.
        long readChunks = 4194304L;
        // Budget in bytes computed above; it may be negative for very large frames.
        long availableBufferBytes = freeMemoryForIntegrationBufferBytes;
        long freeMemoryForIntegrationBufferBytes2;
        long chunkPixels;
        // Cost per pixel covers two stacks per frame: 4-byte (or 8-byte) samples plus 2-byte
        // weights when weights are present.
        if (frameWeightScales != null) {
            // DataBuffer types 0 to 4 (byte to float) are staged as 4-byte floats; double is
            // staged as 8-byte doubles.
            if (pixelFormat <= DataBuffer.TYPE_FLOAT) {
                // With 20 frames, each pixel costs 2 × (80 + 40) = 240 bytes, so 4 Mi pixels need
                // 1,006,632,960 bytes. A 500,000,000-byte budget caps this and gives 500,000,000 /
                // 240 = 2,083,333 pixels.
                freeMemoryForIntegrationBufferBytes2 = 2L * (frameCount * 4L + frameCount * 2L) * readChunks;
                if (freeMemoryForIntegrationBufferBytes2 > availableBufferBytes) {
                    freeMemoryForIntegrationBufferBytes2 = availableBufferBytes;
                }
                // Pixels per stripe that fit in the capped budget.
                chunkPixels = freeMemoryForIntegrationBufferBytes2 / (2L * (frameCount * 4L + frameCount * 2L));
            } else {
                freeMemoryForIntegrationBufferBytes2 = 2L * (frameCount * 8L + frameCount * 2L) * readChunks;
                if (freeMemoryForIntegrationBufferBytes2 > availableBufferBytes) {
                    freeMemoryForIntegrationBufferBytes2 = availableBufferBytes;
                }
                chunkPixels = freeMemoryForIntegrationBufferBytes2 / (2L * (frameCount * 8L + frameCount * 2L));
            }
        } else if (pixelFormat <= DataBuffer.TYPE_FLOAT) {
            // Without weights, 20 frames cost 2 × 80 = 160 bytes per pixel; 4 Mi pixels need
            // 671,088,640 bytes.
            freeMemoryForIntegrationBufferBytes2 = 2L * (frameCount * 4L) * readChunks;
            if (freeMemoryForIntegrationBufferBytes2 > availableBufferBytes) {
                freeMemoryForIntegrationBufferBytes2 = availableBufferBytes;
            }
            chunkPixels = freeMemoryForIntegrationBufferBytes2 / (2L * (frameCount * 4L));
        } else {
            // Double frames without weights cost 2 × 20 × 8 = 320 bytes per pixel for 20 frames.
            freeMemoryForIntegrationBufferBytes2 = 2L * (frameCount * 8L) * readChunks;
            if (freeMemoryForIntegrationBufferBytes2 > availableBufferBytes) {
                freeMemoryForIntegrationBufferBytes2 = availableBufferBytes;
            }
            chunkPixels = freeMemoryForIntegrationBufferBytes2 / (2L * (frameCount * 8L));
        }
        // A stripe is never longer than the image; a 1,000,000-pixel frame gets at most 1,000,000.
        if (chunkPixels > pixelCount) {
            chunkPixels = pixelCount;
        }
        // Upper limit of 4,194,304 pixels.
        if (chunkPixels > 4194304L) {
            chunkPixels = 4194304L;
        }
        // Lower limit of 8192 pixels, which also catches a negative budget and raises it to 8192.
        if (chunkPixels < 8192L) {
            chunkPixels = 8192L;
        }
        // chunk per load thread, rounded down to whole 8 KiB blocks, at least one block
        int wideChunk2 = Math.max(8 * 1024, (int) (chunkPixels / (lineBasedLoadThreads * 8 * 1024) * (lineBasedLoadThreads * 8 * 1024)) / lineBasedLoadThreads);
        // With 8 threads a block is 8 × 8192 = 65,536 pixels. 2,083,333 pixels give 31 whole
        // blocks (2,031,616), so wideChunk2 = 253,952 and the stripe is 2,031,616. With 8192
        // pixels, 0 whole blocks fit, wideChunk2 becomes 8192 and the stripe 65,536, which is
        // longer than chunkPixels.
        int multiTaskLoadBufferSize = wideChunk2 * lineBasedLoadThreads;
        // The stripe length, a pixel count, is divided by 1024 for the first figure, and the
        // capped stack budget for the second.
        String integrationBufferSizeInfo = logPrefix + " using read buffer of " + (int) Math.round(multiTaskLoadBufferSize / 1024.0) + " KiloBytes"
                + System.lineSeparator() + logPrefix + " integration buffer consumes "
                + (int) Math.round(freeMemoryForIntegrationBufferBytes2 / 1024.0) + " KiloBytes of RAM memory";
        // Every message here goes both to the console panel and to the progress monitor.
        ConsolePanel.writeLine(integrationBufferSizeInfo);
        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0, integrationBufferSizeInfo, null, 0, 0);
        // currentFrame is still 1, so the mappers are always created on this path.
        if (currentFrame == 1) {
            // The frame mapper has one slot per frame, each holding processedTiles samples of the
            // frames' type. Its name is the frame type plus the integration name, and the metadata
            // flag and map data go along.
            integrationMap = new MemoryFileMapper(colorProfileName + integrationName, frameCount, processedTiles, pixelFormat,
                    multiTaskLoadBufferSize, generateMetadata, integrationMapData);
            // When mapping fails, a warning is shown and the worker cancels itself, so no frame is
            // ever written to an unmapped store.
            if (!integrationMap.mapped) {
                WarningDialog msgJOptionPane = new WarningDialog();
                JTextArea textArea = new JTextArea();
                textArea.append("The file system is set to Read-Only or" + System.lineSeparator());
                textArea.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
                textArea.append(System.lineSeparator());
                textArea.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
                textArea.append("Or inform the security manager that file mapping should be allowed");
                // The warning explains that the file system must be writable and file mapping
                // allowed.
                msgJOptionPane.showWarning(textArea);
                // cancel(true) sets the cancelled state, so the following check returns null at
                // once.
                cancel(true);
                if (this.isCancelled()) {
                    cancelFrameTasks();
                    cancelAllTasks();
                    return null;
                }
            }
            // Reaching this line means the frame mapper exists and is mapped.
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for main integration task");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " created memory to file mapper for main integration task", null, 0, 0);
            // Non-short-circuit &: the weight store is built only when weights are on and the
            // frames carry weight data.
            if (frameWeightScales != null & !noWeightMap) {
                String weightMapName = colorProfileName + "-weights";
                // Weights are stored as unsigned 16-bit values, one slot per frame, in the same
                // band-planar layout as the frames.
                previewProfile = new MemoryFileMapper(weightMapName + integrationName, frameCount, processedTiles, DataBuffer.TYPE_USHORT,
                        multiTaskLoadBufferSize, keepWeightsMap, colorGrid);
                // Same failure handling as for the frame mapper.
                if (!previewProfile.mapped) {
                    WarningDialog msgJOptionPane = new WarningDialog();
                    JTextArea textArea = new JTextArea();
                    textArea.append("The file system is set to Read-Only or" + System.lineSeparator());
                    textArea.append("the OS security manager doesn't allow the application to use file mapping" + System.lineSeparator());
                    textArea.append(System.lineSeparator());
                    textArea.append("Please fix this problem by using another file system, or set the file system to Read/Write mode");
                    textArea.append("Or inform the security manager that file mapping should be allowed");
                    msgJOptionPane.showWarning(textArea);
                    cancel(true);
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                }
                ConsolePanel.writeLine(logPrefix + " created memory to file mapper for integration with weights per pixel");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " created memory to file mapper for integration with weights per pixel", null, 0, 0);
            }
        }
        if (this.isCancelled()) {
            cancelFrameTasks();
            cancelAllTasks();
            return null;
        }
        // Per-stripe staging for the three optional maps, interleaved by band. They stay null when
        // their map is off.
        byte[] rejectionMapBytes = null;
        byte[] weightsMapBytes = null;
        float[] errorsMapFloats = null;
        // Cached center data is kept; otherwise a zero [frame][3] array receives the centers
        // during loading.
        if (cacheEntries == null || labMatrix == null) {
            labMatrix = new double[frameCount][3];
        }
        // Filled by the LNC worker and stored in slot 27 of the result; it stays null without LNC.
        Object[] lncResult = null;
        // Each optional map replaces the mapper left by an earlier run, which is closed first, and
        // gets a one-slot mapper of processedTiles values.
        if (createRejectionMap) {
            if (inputProfile != null) {
                inputProfile.close();
                inputProfile = null;
            }
            // The rejection map is one slot of processedTiles bytes, not kept after the program's
            // use of it.
            inputProfile = new MemoryFileMapper("rejectionMap", 1, processedTiles, DataBuffer.TYPE_BYTE, multiTaskLoadBufferSize, false, (Object[][]) null);
            // Holds one stripe of all bands, interleaved: 2,031,616 pixels × 3 bands = 6,094,848
            // bytes.
            rejectionMapBytes = new byte[multiTaskLoadBufferSize * bandCount];
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for rejection map");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " created memory to file mapper for rejection map", null, 0, 0);
        }
        // The weight map follows the same pattern with 8-bit values scaled by toWeightByte.
        if (createWeightMap) {
            if (outputProfile != null) {
                outputProfile.close();
                outputProfile = null;
            }
            // A fresh mapper each run; the static reference keeps it reachable after the worker
            // ends.
            outputProfile = new MemoryFileMapper("weightMap", 1, processedTiles, DataBuffer.TYPE_BYTE, multiTaskLoadBufferSize, false, (Object[][]) null);
            weightsMapBytes = new byte[multiTaskLoadBufferSize * bandCount];
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for drizzle/MBB weight map");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " created memory to file mapper for drizzle/MBB weight map", null, 0, 0);
        }
        // The normalization map stores floats, so its stripe buffer needs 4 bytes per entry.
        if (createNormalizationMap) {
            if (deviceProfile != null) {
                deviceProfile.close();
                deviceProfile = null;
            }
            // Float mapper of processedTiles values.
            deviceProfile = new MemoryFileMapper("normalizationMap", 1, processedTiles, DataBuffer.TYPE_FLOAT, multiTaskLoadBufferSize, false, (Object[][]) null);
            // One float per pixel and band of the stripe; 6,094,848 entries take about 24 MB.
            errorsMapFloats = new float[multiTaskLoadBufferSize * bandCount];
            ConsolePanel.writeLine(logPrefix + " created memory to file mapper for normalization map");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " created memory to file mapper for normalization map", null, 0, 0);
        }

        // TYPE_BYTE frames: samples are stored as bytes in the mapper and staged as floats. The
        // result is a byte raster, or a ushort raster ×256 when paused is set.
        if (pixelFormat == DataBuffer.TYPE_BYTE) {
            // One chunk-worker slot per load thread, reused for every band of every stripe.
            frameLoaders = new ChunkWorker2[lineBasedLoadThreads];
            // Weighted scratch is [thread][frame][2]; unweighted scratch is [thread][frame].
            if (hasFrameWeights) {
                frameData = new float[lineBasedLoadThreads][frameCount][2];
                filteredData = new float[lineBasedLoadThreads][][];
                scaledData = new float[lineBasedLoadThreads][frameCount][2];
                cmykPixels = new float[lineBasedLoadThreads][frameCount][2];
            } else {
                channelBuffer = new float[lineBasedLoadThreads][frameCount];
                auxBuffer = new float[lineBasedLoadThreads][];
                blueValues = new float[lineBasedLoadThreads][frameCount];
                alphaValues = new float[lineBasedLoadThreads][frameCount];
            }
            // grayValues gets one wideChunk2 plane for the result plus one per active extra map,
            // and the weight plane counts only with frame weights. Rejection and normalization
            // without weights give 3 planes, so with wideChunk2 = 253,952 each thread holds
            // 761,856 floats.
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grayValues = new float[lineBasedLoadThreads][wideChunk2];
                        } else {
                            grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                        }
                    } else if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2];
                } else {
                    grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                } else {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 4];
                }
            } else if (!createNormalizationMap) {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
            } else {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
            }
            // Frames are loaded and written to the mapper only without a cache; a cached run
            // starts integrating at once.
            if (cacheEntries == null) {
                // One reusable plane buffer for samples and one for weights, allocated at frame 1.
                byte[] byteArray = null;
                short[] shortArray = null;
                // currentFrame starts at 1, whose object array was loaded before the mappers were
                // built.
                for (; currentFrame <= frameCount; currentFrame++) {
                    // Buffered mode with 6 frames: frame 1 queues frames 2 to 4. Frame 2 queues
                    // frame 5 and waits for frame 2, frame 3 queues frame 6, and frames 4 to 6
                    // queue nothing. Each loader is submitted exactly once.
                    if (buffered) {
                        // From frame 2 on, one more loader three frames ahead is queued, then the
                        // current one is awaited.
                        if (currentFrame != 1) {
                            if (currentFrame + 2 < frameCount) {
                                // The index currentFrame + 2 is frame currentFrame + 3, and it
                                // must be below frameCount to exist.
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                            try {
                                // Polls every 100 ms; the single-thread executor finishes earlier
                                // loaders first, so the awaited frame is at the head of the queue.
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                // The previous frame's object array was dropped at the end of the
                                // last iteration, so this replaces it.
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            // On frame 1 no wait is needed, since its data is already in
                            // mainTaskObject; only the next three loaders are queued.
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            if (currentFrame + 1 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 1]);
                            }
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                        }
                    } else if (streamed) {
                        // Streamed mode queues exactly one frame ahead: frame k queues loader k
                        // (frame k + 1) and then awaits loader k − 1.
                        if (currentFrame != 1) {
                            if (currentFrame < frameCount) {
                                // Only queued while a next frame exists.
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                        }
                    } else if (currentFrame != 1) {
                        // Without prefetch, each frame's loader is submitted and awaited in the
                        // same step, so only one frame is in memory at a time.
                        try {
                            if (currentFrame <= frameCount) {
                                // currentFrame never exceeds frameCount inside the loop, so this
                                // submit always runs.
                                conversionExecutor.submit(channelBuffers[currentFrame - 1]);
                            }
                            while (!channelBuffers[currentFrame - 1].isDone()) {
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100L);
                            }
                            mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                            if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                double[] doubleSubFrame = null;
                                if (mainTaskObject[42] != null) {
                                    doubleSubFrame = (double[]) mainTaskObject[42];
                                }
                                File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                int frameTableLength = WorkerPools.frameTable.length;
                                for (int n = 0; n < frameTableLength; n++) {
                                    File filePath = (File) WorkerPools.frameTable[n][0];
                                    if (selectedFile.toString().equals(filePath.toString())) {
                                        WorkerPools.frameTable[n][10] = doubleSubFrame;
                                        break;
                                    }
                                }
                            }
                            channelBuffers[currentFrame - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                    }
                    // LNC needs each frame's positive-sample bounding box, computed here while its
                    // image is still available.
                    if (useLnc) {
                        labMatrix[currentFrame - 1] = getCenterCoordinates(mainTaskObject);
                        ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                + "  in integration composition");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                        + "  in integration composition", null, 0, 0);
                    }
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Allocated once at frame 1 and reused for every band of every frame; its
                    // length is frame 1's pixelCount.
                    if (currentFrame == 1) {
                        byteArray = new byte[pixelCount];
                    }
                    // A frame smaller than frame 1 makes Raster.getSample throw
                    // ArrayIndexOutOfBoundsException, caught below as a size mismatch.
                    try {
                        for (int b = 0; b < bandCount; b++) {
                            for (int y = 0; y < imageHeight; y++) {
                                int heightTimesWidth = y * imageWidth;
                                for (int x = 0; x < imageWidth; x++) {
                                    // The narrowing cast keeps the low 8 bits, so a sample of 200
                                    // is stored as byte −56 with unsigned value 200.
                                    byteArray[x + heightTimesWidth] = (byte) ((BufferedImage) mainTaskObject[1]).getRaster().getSample(x, y, b);
                                }
                            }
                            // Band b of frame n goes to offset b × pixelCount in slot n − 1; for
                            // 12,000,000 pixels, band 2 starts at 24,000,000.
                            integrationMap.writeBytes(b * pixelCount, byteArray, currentFrame - 1);
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + currentFrame + " to file mapper");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " wrote frame: " + currentFrame + " to file mapper", null, 0, 0);
                        // Weights are written only when weighting is on and this frame actually
                        // carries a weight array.
                        if (frameWeightScales != null) {
                            byte[][][] subFrameWeightData = (byte[][][]) mainTaskObject[10];
                            // Non-short-circuit &: both operands are evaluated before the weight
                            // loop is entered.
                            if (subFrameWeightData != null & !noWeightMap) {
                                if (currentFrame == 1) {
                                    shortArray = new short[pixelCount];
                                }
                                for (int b = 0; b < bandCount; b++) {
                                    for (int y = 0; y < imageHeight; y++) {
                                        int heightTimesWidth = y * imageWidth;
                                        for (int x = 0; x < imageWidth; x++) {
                                            // Each weight byte is multiplied by the frame's scale,
                                            // then narrowed to short; byte 100 × scale 250 gives
                                            // 25,000.
                                            shortArray[x + heightTimesWidth] = (short) (subFrameWeightData[b][y][x] * frameWeightScales[currentFrame - 1]);
                                        }
                                    }
                                    // Same band-planar offset as the frame samples, in the weight
                                    // mapper.
                                    previewProfile.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // Any out-of-bounds access while copying a frame is reported as a
                        // dimension mismatch, and the worker cancels itself.
                        String message = "Frames can't be integrated";
                        String message2 = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, message2, message,
                                JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
                        // Cancelling here lets the check below return null before the next frame
                        // is touched.
                        this.cancel(true);
                    }
                    // Returns without clearing the task slots; done() cancels and clears them
                    // afterwards.
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Loading fills 1 to 25 %: frame 5 of 20 gives 5 / 20 × 24 + 1 = 7, and the
                    // last frame gives 25.
                    setProgress((int) ((double) currentFrame / frameCount * 24.0 + 1.0));
                    // The last frame's object array stays, because the LNC and rejection workers
                    // below receive it.
                    if (currentFrame < frameCount) {
                        mainTaskObject[1] = null;
                        mainTaskObject = null;
                    }
                }
                // Every loader slot has been nulled by now; dropping the array lets it be
                // collected.
                channelBuffers = null;
                System.gc();
            }
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // Marks the end of loading, also for cached runs that skipped it.
            setProgress(25);
            // LNC runs only when enabled. getSampleIndex returns −1 when no sample slot fits, and
            // then LNC is switched off for the rest of the run.
            if (useLnc) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " performing Local Normalization Correction on frames of integration"
                        + integrationName + " ...");
                IntegrationPanel.progressMonitor.setBusy(true);
                ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int lncReference = -1;
                // The first argument is the frame count and the second is the starting degree
                // name; labMatrix holds each frame's center and area.
                int sampleIndex = getSampleIndex(frameCount, lncSampleMode, labMatrix);
                // Clearing labMatrix means getLabMatrix returns null afterwards.
                if (sampleIndex == -1) {
                    useLnc = false;
                    labMatrix = null;
                    ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    // The worker gets this instance, the last frame's object array, the chosen
                    // slot and the center data, and runs on WorkerPools.workerExecutor.
                    LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, mainTaskObject, sampleIndex, labMatrix);
                    WorkerPools.workerExecutor.submit(lncWorker);
                    // Polls every 100 ms; a cancel here cancels the LNC worker as well.
                    while (!lncWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lncWorker.cancel(true);
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        // The worker's Object[] is kept and put into slot 27 of the result.
                        lncResult = (Object[]) lncWorker.get();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    // A failed or cancelled LNC worker has cancelled this worker above, so
                    // integration does not start.
                    if (this.isCancelled()) {
                        return null;
                    }
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            System.gc();
            // Cleared so that a run without the rejection step passes null to
            // SigmaClipper.configure.
            images2 = null;
            // Rejection methods 3, 4, 7 and 8 need the LncRejectionWorker analysis; matrixValues
            // is allocated just before it runs.
            if (inputPath.equals(TalbeVik.rejectionMethods[3]) | inputPath.equals(TalbeVik.rejectionMethods[4])
                    | inputPath.equals(TalbeVik.rejectionMethods[7]) | inputPath.equals(TalbeVik.rejectionMethods[8])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " analysing frames of integration" + integrationName
                        + " for Local Normalization Correction");
                IntegrationPanel.progressMonitor.setBusy(true);
                // [frame][band], handed to SigmaClipper.configure with the worker's result.
                matrixValues = new double[frameCount][bandCount];
                // Gets this instance and the last frame's object array, whose slot 1 image is
                // released only after this step.
                LncRejectionWorker rejectionWorker = new LncRejectionWorker(this, mainTaskObject);
                WorkerPools.workerExecutor.submit(rejectionWorker);
                while (!rejectionWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        rejectionWorker.cancel(true);
                        return null;
                    }
                }
                try {
                    // The result is kept in images2 for SigmaClipper.configure.
                    images2 = (Object[]) rejectionWorker.get();
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
                    this.cancel(true);
                } catch (CancellationException ignore) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            // Releases the image in slot 1 before the stacks are allocated. It had to stay until
            // here because LocalNormalizationWorker and LncRejectionWorker receive mainTaskObject.
            mainTaskObject[1] = null;
            System.gc();
            // Stripes are as long as the read buffer, 2,031,616 pixels in the worked example.
            int stripeLength = multiTaskLoadBufferSize;
            // With 20 frames and 2,031,616 pixels this stack is 162,529,280 bytes, and pixelStacks
            // doubles it.
            readPixelStacks = new float[frameCount][stripeLength];
            readWeightStacks = null;
            // Weight stacks are 2 bytes per entry and exist only with frame weights.
            if (frameWeightScales != null) {
                readWeightStacks = new short[frameCount][stripeLength];
            }
            pixelStacks = new float[frameCount][stripeLength];
            if (frameWeightScales != null) {
                weightStacks = new short[frameCount][stripeLength];
            }
            // One slot per band of each stripe plus one extra stripe. 12,000,000 pixels in stripes
            // of 2,031,616 give 12,000,000 / 2,031,616 = 5, plus 1, times 3 bands = 18 slots,
            // which matches 6 stripes × 3 bands.
            blockTasks = new IntegrationStripeWorker[(pixelCount / stripeLength + 1) * bandCount];
            // Incremented before each use, so the first task gets index 0.
            int taskIndex = -1;
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // The integration line goes to the progress monitor only for frame type
            // profileNames[0].
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " integrating " + frameCount + " frames of integration"
                        + integrationName + " ... ");
            }
            IntegrationPanel.progressMonitor.setBusy(false);
            // Marks the console line that the per-stripe "integrating pixels" message replaces.
            ConsolePanel.writeLineAndMark(logPrefix + " starting actual integration...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                    logPrefix + " starting actual integration...", null, 0, 0);
            // Configured once before the stripe loop and reset after it; SigmaClipper is static,
            // so two integrations at once would share it.
            SigmaClipper.configure(images2, matrixValues, gammaTable);
            int currentLine = 0;
            int lineOffset = 0;
            int lineRow = 0;
            // When paused is false the result keeps the frames' byte type.
            if (!paused) {
                // Interleaved result: sample (pixel i, band b) sits at i × bandCount + b.
                byte[] byteResult = new byte[processedTiles];
                float[] calculated = null;
                // Per-stripe scratch; areaStripes only with frame weights and weight data.
                stripes = new float[stripeLength];
                areaStripes = null;
                // Both conditions are needed, because without weight data there is nothing per
                // pixel to stage.
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                // The last stripe may be shorter; the bounds check when scattering results skips
                // positions past the image.
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    // lastPixel is used only for the console message.
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    // Replaces the previous line, so the console shows a single updating line.
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    // The inner band loop means each stripe is integrated band by band.
                    for (int b = 0; b < bandCount; b++) {
                        // taskIndex = stripe number × bandCount + band; with 3 bands, stripe 2
                        // band 1 is index 7.
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // read the next stripe ahead while the current one is being integrated
                        if (taskIndex == 0) {
                            // The first step submits task 0 and the task after it. Every later
                            // step submits only the following task, so one read is always queued
                            // ahead of the one being waited on.
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            // The next task is the next band of the same stripe, or band 0 of the
                            // following stripe.
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                // At the last band of a stripe, the read-ahead moves to the next
                                // stripe start, if one exists.
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            // Later steps queue the next band of this stripe.
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            // After the last band, the first band of the next stripe is queued;
                            // nothing is queued after the final stripe.
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        // Polls the current stripe task every 100 ms, forwarding progress and
                        // checking for cancellation.
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // setProgress needs 0 to 100; pixelProgress is passed through
                            // unchanged.
                            setProgress(pixelProgress);
                        }
                        try {
                            // Called once more after the wait, so the final value is reported
                            // before the chunk workers start.
                            setProgress(pixelProgress);
                            // get() surfaces a failure of the stripe task as ExecutionException,
                            // shown in a dialog.
                            blockTasks[taskIndex].get();
                            // Length, offset and row describe what the stripe task produced, and
                            // are handed to the copy and to ChunkWorker2.
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        // Releases the finished task; its slot is never reused.
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Only the first currentLine entries are copied; on the last short stripe
                        // the rest keep values from the previous stripe.
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        // Reset before the workers start, as they run on this instance's shared
                        // state.
                        buffersReset = false;
                        // Each of the lineBasedLoadThreads workers covers its own chunk of
                        // wideChunk2 pixels, chunk w starting at w × wideChunk2 within the stripe.
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            // Each worker gets its chunk index w, the chunk length, and the row
                            // and offset of the stripe task.
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        // Results are collected in worker order, so each chunk's output is
                        // scattered to its own positions.
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                // The returned array holds consecutive planes of wideChunk2
                                // floats: the result first, then the enabled maps.
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            // The slot is cleared so cancelAllTasks does not touch a finished
                            // worker.
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // targetPixel indexes the per-stripe map buffers and newTargetPixel
                            // the whole-image result. With bandCount 3, wideChunk2 253,952, w 2, p
                            // 5, b 1 and c 2,031,616, they are 1,523,728 and 7,618,576.
                            for (int p = 0; p < wideChunk2; p++) {
                                // Stripe-relative: position in the stripe, times bandCount, plus
                                // band.
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                // Adds the stripe start c to get the image-wide interleaved index.
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                // Skips positions past the last sample. On the final stripe,
                                // pixels beyond pixelCount map to indexes at or above
                                // processedTiles.
                                if (newTargetPixel < processedTiles) {
                                    // The float result is truncated to int, then narrowed to a
                                    // byte; 200.7 becomes 200, stored as −56.
                                    byteResult[newTargetPixel] = (byte) (int) calculated[p];
                                    // Planes follow the result in fixed order: rejection, then
                                    // weight, then normalization, each present only when enabled.
                                    // The offset of each plane depends on which earlier ones
                                    // exist.
                                    if (createRejectionMap) {
                                        // Rejection is the plane right after the result when
                                        // enabled.
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        // With rejection and weights, the weight plane is third
                                        // and normalization fourth.
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        // Without rejection, the weight plane moves up to second
                                        // place.
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        // Normalization alone sits right after the result.
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    // After all bands of a stripe, the enabled map buffers are flushed to their
                    // mappers.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        // The map files are interleaved like the result, so stripe c starts at c ×
                        // bandCount.
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            // Slot 0, since each map mapper has only one slot.
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                // The stripe stacks are released before the result raster is built, lowering peak
                // memory.
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // The result array becomes the raster's buffer directly, without a copy.
                DataBufferByte dataBuffer = new DataBufferByte(byteResult, processedTiles);
                // Pixel-interleaved with stride width × bandCount, band offsets 0 to bandCount −
                // 1.
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                // A new color model matching the result's byte type, reusing the frames' color
                // space and alpha settings.
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                // Slot 1 carries the result image and slot 27 the LNC result, which is null
                // without LNC.
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                // lncResult is stored even when LNC was switched off; the slot then holds null.
                mainTaskObject[27] = lncResult;
            } else {
                // store the 8 bit result as 16 bit
                float byteRange = (float) Math.pow(2.0, 8.0);
                // The paused variant multiplies each byte result by 256, so 200 becomes 51,200 in
                // a ushort raster.
                short[] shortResult = new short[processedTiles];
                float[] calculated = null;
                stripes = new float[stripeLength];
                areaStripes = null;
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    for (int b = 0; b < bandCount; b++) {
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (taskIndex == 0) {
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            setProgress(pixelProgress);
                            blockTasks[taskIndex].get();
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        buffersReset = false;
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int p = 0; p < wideChunk2; p++) {
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                if (newTargetPixel < processedTiles) {
                                    // 256 × 200.0 = 51,200, truncated to int and kept as the low
                                    // 16 bits.
                                    shortResult[newTargetPixel] = (short) (int) (byteRange * calculated[p]);
                                    if (createRejectionMap) {
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // Same construction as the byte result, with a ushort buffer.
                DataBufferUShort dataBuffer = new DataBufferUShort(shortResult, processedTiles);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                mainTaskObject[27] = lncResult;
            }
            // Cleared after both variants, so the next integration starts with fresh clipper
            // state.
            SigmaClipper.reset();
            // All per-thread scratch is dropped after the stripes.
            frameData = null;
            filteredData = null;
            scaledData = null;
            cmykPixels = null;
            channelBuffer = null;
            auxBuffer = null;
            blueValues = null;
            alphaValues = null;
            grayValues = null;
            // Thread.interrupted() also clears the interrupt flag, so an interrupt arriving after
            // the stripes ends the run with null.
            if (Thread.interrupted()) {
                return null;
            }
            // 98 % marks a built result; mapper cleanup and slot 15 follow.
            setProgress(98);
        } else if (pixelFormat == DataBuffer.TYPE_USHORT | pixelFormat == DataBuffer.TYPE_SHORT) {
            // TYPE_USHORT and TYPE_SHORT frames share this path; samples are stored as 16-bit
            // shorts. The scratch and plane sizing match the byte path.
            frameLoaders = new ChunkWorker2[lineBasedLoadThreads];
            if (hasFrameWeights) {
                frameData = new float[lineBasedLoadThreads][frameCount][2];
                filteredData = new float[lineBasedLoadThreads][][];
                scaledData = new float[lineBasedLoadThreads][frameCount][2];
                cmykPixels = new float[lineBasedLoadThreads][frameCount][2];
            } else {
                channelBuffer = new float[lineBasedLoadThreads][frameCount];
                auxBuffer = new float[lineBasedLoadThreads][];
                blueValues = new float[lineBasedLoadThreads][frameCount];
                alphaValues = new float[lineBasedLoadThreads][frameCount];
            }
            // Same plane count rule as for bytes: 1 + rejection + (weights and weight map) +
            // normalization.
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grayValues = new float[lineBasedLoadThreads][wideChunk2];
                        } else {
                            grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                        }
                    } else if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2];
                } else {
                    grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                } else {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 4];
                }
            } else if (!createNormalizationMap) {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
            } else {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
            }
            // Loading runs only without a cache, as in the byte path.
            if (cacheEntries == null) {
                // Samples and weights share this one array. A frame's samples are written to the
                // mapper before the weight loop overwrites the array.
                short[] shortArray = null;
                for (; currentFrame <= frameCount; currentFrame++) {
                    // Same three prefetch modes as the byte path: three ahead, one ahead, or on
                    // demand.
                    if (buffered) {
                        if (currentFrame != 1) {
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            if (currentFrame + 1 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 1]);
                            }
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                        }
                    } else if (streamed) {
                        // Streamed mode: queue loader k, then wait for loader k − 1.
                        if (currentFrame != 1) {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                        }
                    } else if (currentFrame != 1) {
                        // On-demand mode: submit and await the current frame only.
                        try {
                            if (currentFrame <= frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame - 1]);
                            }
                            while (!channelBuffers[currentFrame - 1].isDone()) {
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100L);
                            }
                            mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                            if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                double[] doubleSubFrame = null;
                                if (mainTaskObject[42] != null) {
                                    doubleSubFrame = (double[]) mainTaskObject[42];
                                }
                                File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                int frameTableLength = WorkerPools.frameTable.length;
                                for (int n = 0; n < frameTableLength; n++) {
                                    File filePath = (File) WorkerPools.frameTable[n][0];
                                    if (selectedFile.toString().equals(filePath.toString())) {
                                        WorkerPools.frameTable[n][10] = doubleSubFrame;
                                        break;
                                    }
                                }
                            }
                            channelBuffers[currentFrame - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                    }
                    // Centers and areas come from the raw 16-bit image.
                    if (useLnc) {
                        labMatrix[currentFrame - 1] = getCenterCoordinates(mainTaskObject);
                        ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                + "  in integration composition");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                        + "  in integration composition", null, 0, 0);
                    }
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Allocated once at frame 1, sized by frame 1's pixelCount.
                    if (currentFrame == 1) {
                        shortArray = new short[pixelCount];
                    }
                    // A size mismatch with frame 1 surfaces here as
                    // ArrayIndexOutOfBoundsException.
                    try {
                        for (int b = 0; b < bandCount; b++) {
                            for (int y = 0; y < imageHeight; y++) {
                                int heightTimesWidth = y * imageWidth;
                                for (int x = 0; x < imageWidth; x++) {
                                    // getSample returns the unsigned value, such as 50,000, and
                                    // the short cast keeps its 16 bits, stored as −15,536.
                                    shortArray[x + heightTimesWidth] = (short) ((BufferedImage) mainTaskObject[1]).getRaster().getSample(x, y, b);
                                }
                            }
                            // Band-planar again: band b of frame n at b × pixelCount in slot n −
                            // 1.
                            integrationMap.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + currentFrame + " to file mapper");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " wrote frame: " + currentFrame + " to file mapper", null, 0, 0);
                        // Only with weighting enabled and weight data present in slot 10.
                        if (frameWeightScales != null) {
                            byte[][][] subFrameWeightData = (byte[][][]) mainTaskObject[10];
                            // When this frame has no weight array, its slot in the weight mapper
                            // is not written.
                            if (subFrameWeightData != null & !noWeightMap) {
                                for (int b = 0; b < bandCount; b++) {
                                    for (int y = 0; y < imageHeight; y++) {
                                        int heightTimesWidth = y * imageWidth;
                                        for (int x = 0; x < imageWidth; x++) {
                                            // Reuses the sample array, which is free because the
                                            // frame's samples were already written above.
                                            shortArray[x + heightTimesWidth] = (short) (subFrameWeightData[b][y][x] * frameWeightScales[currentFrame - 1]);
                                        }
                                    }
                                    // Weights go to the same offsets in previewProfile.
                                    previewProfile.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String message = "Frames can't be integrated";
                        String message2 = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, message2, message,
                                JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Same 1 to 25 % scale as in the byte path.
                    setProgress((int) ((double) currentFrame / frameCount * 24.0 + 1.0));
                    // Keeps the last frame's object array for the LNC and rejection steps.
                    if (currentFrame < frameCount) {
                        mainTaskObject[1] = null;
                        mainTaskObject = null;
                    }
                }
                channelBuffers = null;
                System.gc();
            }
            // Reported before the cancellation check, unlike the byte path.
            setProgress(25);
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // Same LNC flow: choose a sample slot, or turn LNC off and clear labMatrix.
            if (useLnc) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " performing Local Normalization Correction on frames of integration"
                        + integrationName + " ...");
                IntegrationPanel.progressMonitor.setBusy(true);
                ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int lncReference = -1;
                // −1 means no degree name down to the first one yielded a slot.
                int sampleIndex = getSampleIndex(frameCount, lncSampleMode, labMatrix);
                if (sampleIndex == -1) {
                    useLnc = false;
                    labMatrix = null;
                    ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    // The worker receives the last frame's object array and the per-frame centers.
                    LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, mainTaskObject, sampleIndex, labMatrix);
                    WorkerPools.workerExecutor.submit(lncWorker);
                    while (!lncWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lncWorker.cancel(true);
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        lncResult = (Object[]) lncWorker.get();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            System.gc();
            // Cleared so that SigmaClipper sees null when the rejection analysis is skipped.
            images2 = null;
            // Same four rejection methods as in the byte path trigger the analysis worker.
            if (inputPath.equals(TalbeVik.rejectionMethods[3]) | inputPath.equals(TalbeVik.rejectionMethods[4])
                    | inputPath.equals(TalbeVik.rejectionMethods[7]) | inputPath.equals(TalbeVik.rejectionMethods[8])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " analysing frames of integration" + integrationName
                        + " for Local Normalization Correction");
                IntegrationPanel.progressMonitor.setBusy(true);
                // One row per frame, one value per band.
                matrixValues = new double[frameCount][bandCount];
                LncRejectionWorker rejectionWorker = new LncRejectionWorker(this, mainTaskObject);
                WorkerPools.workerExecutor.submit(rejectionWorker);
                while (!rejectionWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        rejectionWorker.cancel(true);
                        return null;
                    }
                }
                try {
                    images2 = (Object[]) rejectionWorker.get();
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
                    this.cancel(true);
                } catch (CancellationException ignore) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            // The last frame's image is no longer needed once both workers are done.
            mainTaskObject[1] = null;
            System.gc();
            // Stripe length equals the read buffer size.
            int stripeLength = multiTaskLoadBufferSize;
            // Two float stacks of frameCount × stripeLength; 20 frames × 2,031,616 × 4 bytes is
            // about 162 MB each.
            readPixelStacks = new float[frameCount][stripeLength];
            readWeightStacks = null;
            if (frameWeightScales != null) {
                readWeightStacks = new short[frameCount][stripeLength];
            }
            pixelStacks = new float[frameCount][stripeLength];
            if (frameWeightScales != null) {
                weightStacks = new short[frameCount][stripeLength];
            }
            // Same sizing as in the byte path: enough for every (stripe, band) pair.
            blockTasks = new IntegrationStripeWorker[(pixelCount / stripeLength + 1) * bandCount];
            int taskIndex = -1;
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " integrating " + frameCount + " frames of integration"
                        + integrationName + " ... ");
            }
            IntegrationPanel.progressMonitor.setBusy(false);
            ConsolePanel.writeLineAndMark(logPrefix + " starting actual integration...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                    logPrefix + " starting actual integration...", null, 0, 0);
            // Configured before the stripe loop with this run's rejection data.
            SigmaClipper.configure(images2, matrixValues, gammaTable);
            int currentLine = 0;
            int lineOffset = 0;
            int lineRow = 0;
            // Unpaused 16-bit frames give a 16-bit result.
            if (!paused) {
                // Interleaved ushort result of processedTiles entries.
                short[] shortResult = new short[processedTiles];
                float[] calculated = null;
                // Stripe scratch, areaStripes only with weights and weight data.
                stripes = new float[stripeLength];
                areaStripes = null;
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                // Same stripe walk: read one step ahead, integrate band by band.
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    for (int b = 0; b < bandCount; b++) {
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Same read-ahead scheduling: tasks 0 and 1 first, then one new task per
                        // step.
                        if (taskIndex == 0) {
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        // Waits on the current stripe task, forwarding pixelProgress.
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            setProgress(pixelProgress);
                            // The task's length, offset and row feed the copy and the chunk
                            // workers.
                            blockTasks[taskIndex].get();
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Copies the stripe into the stacks used by the chunk workers.
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        buffersReset = false;
                        // Each thread integrates chunk w of the stripe.
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // Same scattering into the interleaved result and the map buffers.
                            for (int p = 0; p < wideChunk2; p++) {
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                if (newTargetPixel < processedTiles) {
                                    // 50,000.6 truncates to 50,000, and the short keeps the bit
                                    // pattern read back by the ushort buffer.
                                    shortResult[newTargetPixel] = (short) (int) calculated[p];
                                    if (createRejectionMap) {
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    // Map buffers are flushed once per stripe at c × bandCount.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // The short array becomes a DataBufferUShort, so values are read back unsigned.
                DataBufferUShort dataBuffer = new DataBufferUShort(shortResult, processedTiles);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                // The result image goes to slot 1 and the LNC result to slot 27.
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                mainTaskObject[27] = lncResult;
            } else {
                // store the 16 bit result as float normalized to 0..1
                float ushortRange = (float) (PowerUtil.power(2.0, 16.0) - 1.0) / 1.0F;
                // Paused variant: each 16-bit result is divided by ushortRange and stored in a
                // float raster.
                float[] floatResult = new float[processedTiles];
                float[] calculated = null;
                stripes = new float[stripeLength];
                areaStripes = null;
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    for (int b = 0; b < bandCount; b++) {
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (taskIndex == 0) {
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            setProgress(pixelProgress);
                            blockTasks[taskIndex].get();
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        buffersReset = false;
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int p = 0; p < wideChunk2; p++) {
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                if (newTargetPixel < processedTiles) {
                                    // The float division keeps fractions; no clamping is applied.
                                    floatResult[newTargetPixel] = calculated[p] / ushortRange;
                                    if (createRejectionMap) {
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // Float raster of the same shape, interleaved by band.
                DataBufferFloat dataBuffer = new DataBufferFloat(floatResult, processedTiles);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                mainTaskObject[27] = lncResult;
            }
            // Resets the clipper after either variant.
            SigmaClipper.reset();
            frameData = null;
            filteredData = null;
            scaledData = null;
            cmykPixels = null;
            channelBuffer = null;
            auxBuffer = null;
            blueValues = null;
            alphaValues = null;
            grayValues = null;
            // An interrupt seen here returns null and clears the flag.
            if (Thread.interrupted()) {
                return null;
            }
            // 98 % once the ushort or float result exists.
            setProgress(98);
        } else if (pixelFormat == DataBuffer.TYPE_INT) {
            // TYPE_INT frames keep full 32-bit samples in the mapper. The scratch and plane sizing
            // match the other float-staged paths.
            frameLoaders = new ChunkWorker2[lineBasedLoadThreads];
            if (hasFrameWeights) {
                frameData = new float[lineBasedLoadThreads][frameCount][2];
                filteredData = new float[lineBasedLoadThreads][][];
                scaledData = new float[lineBasedLoadThreads][frameCount][2];
                cmykPixels = new float[lineBasedLoadThreads][frameCount][2];
            } else {
                channelBuffer = new float[lineBasedLoadThreads][frameCount];
                auxBuffer = new float[lineBasedLoadThreads][];
                blueValues = new float[lineBasedLoadThreads][frameCount];
                alphaValues = new float[lineBasedLoadThreads][frameCount];
            }
            // Plane count rule: 1 + rejection + (weights and weight map) + normalization.
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grayValues = new float[lineBasedLoadThreads][wideChunk2];
                        } else {
                            grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                        }
                    } else if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2];
                } else {
                    grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                } else {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 4];
                }
            } else if (!createNormalizationMap) {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
            } else {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
            }
            // Frames are loaded only without a cache.
            if (cacheEntries == null) {
                // Separate int buffer for samples, since an int sample does not fit the short
                // weight array.
                int[] intArray = null;
                // Weight plane buffer, allocated at frame 1 only when weights are written.
                short[] shortArray = null;
                // Loop from frame 1, whose data is already present, to frameCount.
                for (; currentFrame <= frameCount; currentFrame++) {
                    // Same prefetch modes as the other paths.
                    if (buffered) {
                        if (currentFrame != 1) {
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            if (currentFrame + 1 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 1]);
                            }
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                        }
                    } else if (streamed) {
                        if (currentFrame != 1) {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                        }
                    } else if (currentFrame != 1) {
                        try {
                            if (currentFrame <= frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame - 1]);
                            }
                            while (!channelBuffers[currentFrame - 1].isDone()) {
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100L);
                            }
                            mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                            if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                double[] doubleSubFrame = null;
                                if (mainTaskObject[42] != null) {
                                    doubleSubFrame = (double[]) mainTaskObject[42];
                                }
                                File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                int frameTableLength = WorkerPools.frameTable.length;
                                for (int n = 0; n < frameTableLength; n++) {
                                    File filePath = (File) WorkerPools.frameTable[n][0];
                                    if (selectedFile.toString().equals(filePath.toString())) {
                                        WorkerPools.frameTable[n][10] = doubleSubFrame;
                                        break;
                                    }
                                }
                            }
                            channelBuffers[currentFrame - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                    }
                    // Center and area for LNC are computed from the int image.
                    if (useLnc) {
                        labMatrix[currentFrame - 1] = getCenterCoordinates(mainTaskObject);
                        ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                + "  in integration composition");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                        + "  in integration composition", null, 0, 0);
                    }
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Allocated once at frame 1 and reused for every frame and band.
                    if (currentFrame == 1) {
                        intArray = new int[pixelCount];
                    }
                    try {
                        for (int b = 0; b < bandCount; b++) {
                            for (int y = 0; y < imageHeight; y++) {
                                int heightTimesWidth = y * imageWidth;
                                for (int x = 0; x < imageWidth; x++) {
                                    // Full int samples are copied without narrowing.
                                    intArray[x + heightTimesWidth] = ((BufferedImage) mainTaskObject[1]).getRaster().getSample(x, y, b);
                                }
                            }
                            // Written band-planar into slot currentFrame − 1.
                            integrationMap.writeInts(b * pixelCount, intArray, currentFrame - 1);
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + currentFrame + " to file mapper");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " wrote frame: " + currentFrame + " to file mapper", null, 0, 0);
                        if (frameWeightScales != null) {
                            byte[][][] subFrameWeightData = (byte[][][]) mainTaskObject[10];
                            // Weights are stored only when this frame carries them.
                            if (subFrameWeightData != null & !noWeightMap) {
                                if (currentFrame == 1) {
                                    shortArray = new short[pixelCount];
                                }
                                for (int b = 0; b < bandCount; b++) {
                                    for (int y = 0; y < imageHeight; y++) {
                                        int heightTimesWidth = y * imageWidth;
                                        for (int x = 0; x < imageWidth; x++) {
                                            // Weight byte times frame scale, narrowed to short;
                                            // 100 × 250 gives 25,000.
                                            shortArray[x + heightTimesWidth] = (short) (subFrameWeightData[b][y][x] * frameWeightScales[currentFrame - 1]);
                                        }
                                    }
                                    previewProfile.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String message = "Frames can't be integrated";
                        String message2 = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, message2, message,
                                JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Loading progress from 1 to 25.
                    setProgress((int) ((double) currentFrame / frameCount * 24.0 + 1.0));
                    if (currentFrame < frameCount) {
                        mainTaskObject[1] = null;
                        mainTaskObject = null;
                    }
                }
                channelBuffers = null;
                System.gc();
            }
            // Set after loading, before the LNC step.
            setProgress(25);
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // Same LNC step, with the sample slot chosen by getSampleIndex.
            if (useLnc) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " performing Local Normalization Correction on frames of integration"
                        + integrationName + " ...");
                IntegrationPanel.progressMonitor.setBusy(true);
                ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int lncReference = -1;
                int sampleIndex = getSampleIndex(frameCount, lncSampleMode, labMatrix);
                if (sampleIndex == -1) {
                    useLnc = false;
                    labMatrix = null;
                    ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, mainTaskObject, sampleIndex, labMatrix);
                    WorkerPools.workerExecutor.submit(lncWorker);
                    while (!lncWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lncWorker.cancel(true);
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        lncResult = (Object[]) lncWorker.get();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            System.gc();
            images2 = null;
            if (inputPath.equals(TalbeVik.rejectionMethods[3]) | inputPath.equals(TalbeVik.rejectionMethods[4])
                    | inputPath.equals(TalbeVik.rejectionMethods[7]) | inputPath.equals(TalbeVik.rejectionMethods[8])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " analysing frames of integration" + integrationName
                        + " for Local Normalization Correction");
                IntegrationPanel.progressMonitor.setBusy(true);
                // Allocated before LncRejectionWorker runs.
                matrixValues = new double[frameCount][bandCount];
                LncRejectionWorker rejectionWorker = new LncRejectionWorker(this, mainTaskObject);
                WorkerPools.workerExecutor.submit(rejectionWorker);
                while (!rejectionWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        rejectionWorker.cancel(true);
                        return null;
                    }
                }
                try {
                    images2 = (Object[]) rejectionWorker.get();
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
                    this.cancel(true);
                } catch (CancellationException ignore) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            // Released after both analysis steps.
            mainTaskObject[1] = null;
            System.gc();
            // Stripe length is the read buffer size.
            int stripeLength = multiTaskLoadBufferSize;
            readPixelStacks = new float[frameCount][stripeLength];
            readWeightStacks = null;
            if (frameWeightScales != null) {
                readWeightStacks = new short[frameCount][stripeLength];
            }
            pixelStacks = new float[frameCount][stripeLength];
            if (frameWeightScales != null) {
                weightStacks = new short[frameCount][stripeLength];
            }
            // One stripe task per (stripe, band) pair, plus one spare stripe.
            blockTasks = new IntegrationStripeWorker[(pixelCount / stripeLength + 1) * bandCount];
            int taskIndex = -1;
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " integrating " + frameCount + " frames of integration"
                        + integrationName + " ... ");
            }
            IntegrationPanel.progressMonitor.setBusy(false);
            ConsolePanel.writeLineAndMark(logPrefix + " starting actual integration...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                    logPrefix + " starting actual integration...", null, 0, 0);
            SigmaClipper.configure(images2, matrixValues, gammaTable);
            int currentLine = 0;
            int lineOffset = 0;
            int lineRow = 0;
            // Unpaused int frames give an int result.
            if (!paused) {
                // Interleaved int result.
                int[] intResult = new int[processedTiles];
                float[] calculated = null;
                stripes = new float[stripeLength];
                areaStripes = null;
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                // Stripe loop with one read ahead.
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    for (int b = 0; b < bandCount; b++) {
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // First step queues tasks 0 and 1; later steps queue one more each.
                        if (taskIndex == 0) {
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        // Waits on the current stripe task every 100 ms.
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            setProgress(pixelProgress);
                            blockTasks[taskIndex].get();
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Stripe copy into the working stacks.
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        buffersReset = false;
                        // One chunk worker per load thread.
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            // Scatter loop shared with the other paths.
                            for (int p = 0; p < wideChunk2; p++) {
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                if (newTargetPixel < processedTiles) {
                                    // The cast truncates toward zero: 1234.9 becomes 1234 and −0.5
                                    // becomes 0.
                                    intResult[newTargetPixel] = (int) calculated[p];
                                    if (createRejectionMap) {
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    // Per-stripe map flush.
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // The int array backs the result raster directly.
                DataBufferInt dataBuffer = new DataBufferInt(intResult, processedTiles);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                // Result image in slot 1, LNC result in slot 27.
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                mainTaskObject[27] = lncResult;
            } else {
                // Paused variant: the int results are stored as floats without any scaling.
                float[] floatResult = new float[processedTiles];
                float[] calculated = null;
                stripes = new float[stripeLength];
                areaStripes = null;
                if (frameWeightScales != null && !noWeightMap) {
                    areaStripes = new short[stripeLength];
                }
                for (int c = 0; c < pixelCount; c += stripeLength) {
                    int lastPixel = c + stripeLength + 1;
                    if (pixelCount - c < stripeLength) {
                        lastPixel = pixelCount;
                    }
                    ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                    IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                            logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                    for (int b = 0; b < bandCount; b++) {
                        taskIndex++;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        if (taskIndex == 0) {
                            blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                            if (b + 1 < bandCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            } else if (c + stripeLength < pixelCount) {
                                blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                                WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                            }
                        } else if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                        while (!blockTasks[taskIndex].isDone()) {
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            setProgress(pixelProgress);
                            blockTasks[taskIndex].get();
                            currentLine = blockTasks[taskIndex].getLength();
                            lineOffset = blockTasks[taskIndex].getOffset();
                            lineRow = blockTasks[taskIndex].getRow();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                        blockTasks[taskIndex] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        for (int q = 0; q < frameCount; q++) {
                            System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                            if (frameWeightScales != null) {
                                System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                            }
                        }
                        buffersReset = false;
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                            TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                        }
                        for (int w = 0; w < lineBasedLoadThreads; w++) {
                            while (!frameLoaders[w].isDone()) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ignore) {
                                }
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                setProgress(pixelProgress);
                            }
                            try {
                                calculated = (float[]) frameLoaders[w].get();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                                this.cancel(true);
                            } catch (CancellationException ignore) {
                                this.cancel(true);
                            }
                            frameLoaders[w] = null;
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            for (int p = 0; p < wideChunk2; p++) {
                                int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                                int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                                if (newTargetPixel < processedTiles) {
                                    // Copied unchanged, so 1234.9 stays 1234.9.
                                    floatResult[newTargetPixel] = calculated[p];
                                    if (createRejectionMap) {
                                        rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                        if (createWeightMap) {
                                            weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                            if (createNormalizationMap) {
                                                errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                            }
                                        } else if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                    }
                                }
                            }
                        }
                    }
                    if (createRejectionMap | createWeightMap | createNormalizationMap) {
                        int writeIndex = c * bandCount;
                        if (createRejectionMap) {
                            inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                        }
                        if (createWeightMap) {
                            outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                        }
                        if (createNormalizationMap) {
                            deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                        }
                    }
                }
                areaStripes = null;
                stripes = null;
                readPixelStacks = null;
                readWeightStacks = null;
                pixelStacks = null;
                weightStacks = null;
                ConsolePanel.writeLine(logPrefix + " constructing integration result");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " constructing integration result", null, 0, 0);
                // Float raster with the frames' color space.
                DataBufferFloat dataBuffer = new DataBufferFloat(floatResult, processedTiles);
                WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                        imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
                ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                        raster.getDataBuffer().getDataType());
                mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
                mainTaskObject[27] = lncResult;
            }
            // Clipper state reset after the stripes.
            SigmaClipper.reset();
            frameData = null;
            filteredData = null;
            scaledData = null;
            cmykPixels = null;
            channelBuffer = null;
            auxBuffer = null;
            blueValues = null;
            alphaValues = null;
            grayValues = null;
            // Interrupt check, which clears the flag.
            if (Thread.interrupted()) {
                return null;
            }
            // 98 % when the result is built.
            setProgress(98);
        } else if (pixelFormat == DataBuffer.TYPE_FLOAT) {
            // TYPE_FLOAT frames always produce a float result; this path does not read paused.
            frameLoaders = new ChunkWorker2[lineBasedLoadThreads];
            if (hasFrameWeights) {
                frameData = new float[lineBasedLoadThreads][frameCount][2];
                filteredData = new float[lineBasedLoadThreads][][];
                scaledData = new float[lineBasedLoadThreads][frameCount][2];
                cmykPixels = new float[lineBasedLoadThreads][frameCount][2];
            } else {
                channelBuffer = new float[lineBasedLoadThreads][frameCount];
                auxBuffer = new float[lineBasedLoadThreads][];
                blueValues = new float[lineBasedLoadThreads][frameCount];
                alphaValues = new float[lineBasedLoadThreads][frameCount];
            }
            // Plane count rule as in the other float-staged paths.
            if (!createRejectionMap) {
                if (hasFrameWeights) {
                    if (!createWeightMap) {
                        if (!createNormalizationMap) {
                            grayValues = new float[lineBasedLoadThreads][wideChunk2];
                        } else {
                            grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                        }
                    } else if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2];
                } else {
                    grayValues = new float[lineBasedLoadThreads][2 * wideChunk2];
                }
            } else if (hasFrameWeights) {
                if (!createWeightMap) {
                    if (!createNormalizationMap) {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
                    } else {
                        grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                    }
                } else if (!createNormalizationMap) {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
                } else {
                    grayValues = new float[lineBasedLoadThreads][wideChunk2 * 4];
                }
            } else if (!createNormalizationMap) {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 2];
            } else {
                grayValues = new float[lineBasedLoadThreads][wideChunk2 * 3];
            }
            // Frames are loaded only without a cache.
            if (cacheEntries == null) {
                // Float sample plane and short weight plane, each allocated at frame 1.
                float[] floatArray = null;
                short[] shortArray = null;
                // Frames 1 to frameCount, with the same three prefetch modes.
                for (; currentFrame <= frameCount; currentFrame++) {
                    if (buffered) {
                        if (currentFrame != 1) {
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            if (currentFrame + 1 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 1]);
                            }
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                        }
                    } else if (streamed) {
                        if (currentFrame != 1) {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                        }
                    } else if (currentFrame != 1) {
                        try {
                            if (currentFrame <= frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame - 1]);
                            }
                            while (!channelBuffers[currentFrame - 1].isDone()) {
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100L);
                            }
                            mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                            if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                double[] doubleSubFrame = null;
                                if (mainTaskObject[42] != null) {
                                    doubleSubFrame = (double[]) mainTaskObject[42];
                                }
                                File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                int frameTableLength = WorkerPools.frameTable.length;
                                for (int n = 0; n < frameTableLength; n++) {
                                    File filePath = (File) WorkerPools.frameTable[n][0];
                                    if (selectedFile.toString().equals(filePath.toString())) {
                                        WorkerPools.frameTable[n][10] = doubleSubFrame;
                                        break;
                                    }
                                }
                            }
                            channelBuffers[currentFrame - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                    }
                    // Center and area come from the float image; only samples above 0 count.
                    if (useLnc) {
                        labMatrix[currentFrame - 1] = getCenterCoordinates(mainTaskObject);
                        ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                + "  in integration composition");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                        + "  in integration composition", null, 0, 0);
                    }
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Allocated at frame 1 with frame 1's pixelCount.
                    if (currentFrame == 1) {
                        floatArray = new float[pixelCount];
                    }
                    try {
                        for (int b = 0; b < bandCount; b++) {
                            for (int y = 0; y < imageHeight; y++) {
                                int heightTimesWidth = y * imageWidth;
                                for (int x = 0; x < imageWidth; x++) {
                                    // getSampleFloat keeps fractional values.
                                    floatArray[x + heightTimesWidth] = ((BufferedImage) mainTaskObject[1]).getRaster().getSampleFloat(x, y, b);
                                }
                            }
                            // Band-planar float store in slot currentFrame − 1.
                            integrationMap.writeFloats(b * pixelCount, floatArray, currentFrame - 1);
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + currentFrame + " to file mapper");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " wrote frame: " + currentFrame + " to file mapper", null, 0, 0);
                        if (frameWeightScales != null) {
                            byte[][][] subFrameWeightData = (byte[][][]) mainTaskObject[10];
                            // Only frames with weight data get a weight slot written.
                            if (subFrameWeightData != null & !noWeightMap) {
                                if (currentFrame == 1) {
                                    shortArray = new short[pixelCount];
                                }
                                for (int b = 0; b < bandCount; b++) {
                                    for (int y = 0; y < imageHeight; y++) {
                                        int heightTimesWidth = y * imageWidth;
                                        for (int x = 0; x < imageWidth; x++) {
                                            // Weight byte times frame scale, stored as short.
                                            shortArray[x + heightTimesWidth] = (short) (subFrameWeightData[b][y][x] * frameWeightScales[currentFrame - 1]);
                                        }
                                    }
                                    previewProfile.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                                ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper", null, 0, 0);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String message = "Frames can't be integrated";
                        String message2 = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, message2, message,
                                JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Loading progress from 1 to 25.
                    setProgress((int) ((double) currentFrame / frameCount * 24.0 + 1.0));
                    if (currentFrame < frameCount) {
                        mainTaskObject[1] = null;
                        mainTaskObject = null;
                    }
                }
                channelBuffers = null;
                System.gc();
            }
            // 25 % before LNC.
            setProgress(25);
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // LNC step, as in the other paths.
            if (useLnc) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " performing Local Normalization Correction on frames of integration"
                        + integrationName + " ...");
                IntegrationPanel.progressMonitor.setBusy(true);
                ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int lncReference = -1;
                int sampleIndex = getSampleIndex(frameCount, lncSampleMode, labMatrix);
                if (sampleIndex == -1) {
                    useLnc = false;
                    labMatrix = null;
                    ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, mainTaskObject, sampleIndex, labMatrix);
                    WorkerPools.workerExecutor.submit(lncWorker);
                    while (!lncWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lncWorker.cancel(true);
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        lncResult = (Object[]) lncWorker.get();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            System.gc();
            images2 = null;
            // Rejection analysis for methods 3, 4, 7 and 8.
            if (inputPath.equals(TalbeVik.rejectionMethods[3]) | inputPath.equals(TalbeVik.rejectionMethods[4])
                    | inputPath.equals(TalbeVik.rejectionMethods[7]) | inputPath.equals(TalbeVik.rejectionMethods[8])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " analysing frames of integration" + integrationName
                        + " for Local Normalization Correction");
                IntegrationPanel.progressMonitor.setBusy(true);
                matrixValues = new double[frameCount][bandCount];
                LncRejectionWorker rejectionWorker = new LncRejectionWorker(this, mainTaskObject);
                WorkerPools.workerExecutor.submit(rejectionWorker);
                while (!rejectionWorker.isDone()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignore) {
                    }
                    if (this.isCancelled()) {
                        rejectionWorker.cancel(true);
                        return null;
                    }
                }
                try {
                    images2 = (Object[]) rejectionWorker.get();
                } catch (InterruptedException ignore) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("LNCRejectionWorker"));
                    this.cancel(true);
                } catch (CancellationException ignore) {
                    this.cancel(true);
                }
                if (this.isCancelled()) {
                    return null;
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            // Releases the last frame's image.
            mainTaskObject[1] = null;
            System.gc();
            // Stripe length equals the read buffer.
            int stripeLength = multiTaskLoadBufferSize;
            readPixelStacks = new float[frameCount][stripeLength];
            readWeightStacks = null;
            if (frameWeightScales != null) {
                readWeightStacks = new short[frameCount][stripeLength];
            }
            pixelStacks = new float[frameCount][stripeLength];
            if (frameWeightScales != null) {
                weightStacks = new short[frameCount][stripeLength];
            }
            // Stripe task slots for every (stripe, band) pair.
            blockTasks = new IntegrationStripeWorker[(pixelCount / stripeLength + 1) * bandCount];
            int taskIndex = -1;
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " integrating " + frameCount + " frames of integration"
                        + integrationName + " ... ");
            }
            IntegrationPanel.progressMonitor.setBusy(false);
            ConsolePanel.writeLineAndMark(logPrefix + " starting actual integration...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                    logPrefix + " starting actual integration...", null, 0, 0);
            // Here the result is allocated before SigmaClipper is configured; the order does not
            // matter since configure does not touch it.
            float[] floatResult = new float[processedTiles];
            float[] calculated = null;
            // Stripe scratch, areaStripes only with weights and weight data.
            stripes = new float[stripeLength];
            areaStripes = null;
            if (frameWeightScales != null && !noWeightMap) {
                areaStripes = new short[stripeLength];
            }
            // Configured once for all stripes of this run.
            SigmaClipper.configure(images2, matrixValues, gammaTable);
            int currentLine = 0;
            int lineOffset = 0;
            int lineRow = 0;
            // Stripe walk with one read queued ahead.
            for (int c = 0; c < pixelCount; c += stripeLength) {
                int lastPixel = c + stripeLength + 1;
                if (pixelCount - c < stripeLength) {
                    lastPixel = pixelCount;
                }
                ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                        logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                for (int b = 0; b < bandCount; b++) {
                    taskIndex++;
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Tasks 0 and 1 first, then one new task per step.
                    if (taskIndex == 0) {
                        blockTasks[taskIndex] = new IntegrationStripeWorker(this, c, b, stripeLength, noWeightMap, pixelFormat);
                        WorkerPools.stripeExecutor.submit(blockTasks[taskIndex]);
                        if (b + 1 < bandCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        } else if (c + stripeLength < pixelCount) {
                            blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                            WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                        }
                    } else if (b + 1 < bandCount) {
                        blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c, b + 1, stripeLength, noWeightMap, pixelFormat);
                        WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                    } else if (c + stripeLength < pixelCount) {
                        blockTasks[taskIndex + 1] = new IntegrationStripeWorker(this, c + stripeLength, 0, stripeLength, noWeightMap, pixelFormat);
                        WorkerPools.stripeExecutor.submit(blockTasks[taskIndex + 1]);
                    }
                    // Polls the current task every 100 ms with cancellation checks.
                    while (!blockTasks[taskIndex].isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        setProgress(pixelProgress);
                    }
                    try {
                        setProgress(pixelProgress);
                        blockTasks[taskIndex].get();
                        currentLine = blockTasks[taskIndex].getLength();
                        lineOffset = blockTasks[taskIndex].getOffset();
                        lineRow = blockTasks[taskIndex].getRow();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("FloatPixelReader"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    blockTasks[taskIndex] = null;
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Copies the stripe into the working stacks.
                    for (int q = 0; q < frameCount; q++) {
                        System.arraycopy(readPixelStacks[q], 0, pixelStacks[q], 0, currentLine);
                        if (frameWeightScales != null) {
                            System.arraycopy(readWeightStacks[q], 0, weightStacks[q], 0, currentLine);
                        }
                    }
                    buffersReset = false;
                    // One ChunkWorker2 per load thread for chunk w.
                    for (int w = 0; w < lineBasedLoadThreads; w++) {
                        frameLoaders[w] = new ChunkWorker2(this, w, wideChunk2, lineRow, lineOffset);
                        TalbeVik.pixelCalculationExecutor.submit(frameLoaders[w]);
                    }
                    for (int w = 0; w < lineBasedLoadThreads; w++) {
                        while (!frameLoaders[w].isDone()) {
                            try {
                                Thread.sleep(20L);
                            } catch (InterruptedException ignore) {
                            }
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                            setProgress(pixelProgress);
                        }
                        try {
                            calculated = (float[]) frameLoaders[w].get();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("FloatPixelCalculator"));
                            this.cancel(true);
                        } catch (CancellationException ignore) {
                            this.cancel(true);
                        }
                        frameLoaders[w] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Scatters the worker's result plane and the enabled map planes.
                        for (int p = 0; p < wideChunk2; p++) {
                            int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                            int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                            if (newTargetPixel < processedTiles) {
                                // Float results are stored unchanged.
                                floatResult[newTargetPixel] = calculated[p];
                                if (createRejectionMap) {
                                    rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                    if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            errorsMapFloats[targetPixel] = calculated[3 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                    }
                                } else if (createWeightMap) {
                                    weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                    if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = calculated[2 * wideChunk2 + p];
                                    }
                                } else if (createNormalizationMap) {
                                    errorsMapFloats[targetPixel] = calculated[wideChunk2 + p];
                                }
                            }
                        }
                    }
                }
                // Flushes this stripe of each enabled map.
                if (createRejectionMap | createWeightMap | createNormalizationMap) {
                    int writeIndex = c * bandCount;
                    if (createRejectionMap) {
                        inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                    }
                    if (createWeightMap) {
                        outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                    }
                    if (createNormalizationMap) {
                        deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                    }
                }
            }
            // Here the clipper is reset before the stacks are released.
            SigmaClipper.reset();
            areaStripes = null;
            stripes = null;
            readPixelStacks = null;
            readWeightStacks = null;
            pixelStacks = null;
            weightStacks = null;
            ConsolePanel.writeLine(logPrefix + " constructing integration result");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " constructing integration result", null, 0, 0);
            // The float array backs the result raster directly.
            DataBufferFloat dataBuffer = new DataBufferFloat(floatResult, processedTiles);
            WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT,
                    imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
            ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                    raster.getDataBuffer().getDataType());
            // Result image in slot 1, LNC result in slot 27.
            mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
            mainTaskObject[27] = lncResult;
            frameData = null;
            filteredData = null;
            scaledData = null;
            cmykPixels = null;
            channelBuffer = null;
            auxBuffer = null;
            blueValues = null;
            alphaValues = null;
            grayValues = null;
            // Interrupt check, which clears the flag.
            if (Thread.interrupted()) {
                return null;
            }
            // 98 % when the float result is built.
            setProgress(98);
        } else if (pixelFormat == DataBuffer.TYPE_DOUBLE) {
            // TYPE_DOUBLE frames: one ChunkWorker per thread returns double arrays. This path
            // reads stripes itself instead of using stripe tasks, and runs neither the rejection
            // analysis nor SigmaClipper.configure.
            doubleCalcTasks = new ChunkWorker[lineBasedLoadThreads];
            // Frames are loaded only without a cache.
            if (cacheEntries == null) {
                // Double sample plane and short weight plane, allocated at frame 1.
                double[] doubleArray = null;
                short[] shortArray = null;
                // Frames 1 to frameCount.
                for (; currentFrame <= frameCount; currentFrame++) {
                    // Same three prefetch modes as the other paths.
                    if (buffered) {
                        if (currentFrame != 1) {
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            if (currentFrame + 1 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 1]);
                            }
                            if (currentFrame + 2 < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame + 2]);
                            }
                        }
                    } else if (streamed) {
                        if (currentFrame != 1) {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                            try {
                                while (!channelBuffers[currentFrame - 1].isDone()) {
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                    Thread.sleep(100L);
                                }
                                mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                                if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                    double[] doubleSubFrame = null;
                                    if (mainTaskObject[42] != null) {
                                        doubleSubFrame = (double[]) mainTaskObject[42];
                                    }
                                    File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                    int frameTableLength = WorkerPools.frameTable.length;
                                    for (int n = 0; n < frameTableLength; n++) {
                                        File filePath = (File) WorkerPools.frameTable[n][0];
                                        if (selectedFile.toString().equals(filePath.toString())) {
                                            WorkerPools.frameTable[n][10] = doubleSubFrame;
                                            break;
                                        }
                                    }
                                }
                                channelBuffers[currentFrame - 1] = null;
                                ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                        logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                                System.gc();
                            } catch (InterruptedException ignore) {
                                this.cancel(true);
                            } catch (ExecutionException e) {
                                WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                                this.cancel(true);
                            } catch (CancellationException e) {
                                this.cancel(true);
                            }
                        } else {
                            if (currentFrame < frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame]);
                            }
                        }
                    } else if (currentFrame != 1) {
                        try {
                            if (currentFrame <= frameCount) {
                                conversionExecutor.submit(channelBuffers[currentFrame - 1]);
                            }
                            while (!channelBuffers[currentFrame - 1].isDone()) {
                                if (this.isCancelled()) {
                                    cancelFrameTasks();
                                    cancelAllTasks();
                                    return null;
                                }
                                Thread.sleep(100L);
                            }
                            mainTaskObject = (Object[]) channelBuffers[currentFrame - 1].get();
                            if (channelBuffers[currentFrame - 1].isDarkScaled()) {
                                double[] doubleSubFrame = null;
                                if (mainTaskObject[42] != null) {
                                    doubleSubFrame = (double[]) mainTaskObject[42];
                                }
                                File selectedFile = channelBuffers[currentFrame - 1].getFrameFile();
                                int frameTableLength = WorkerPools.frameTable.length;
                                for (int n = 0; n < frameTableLength; n++) {
                                    File filePath = (File) WorkerPools.frameTable[n][0];
                                    if (selectedFile.toString().equals(filePath.toString())) {
                                        WorkerPools.frameTable[n][10] = doubleSubFrame;
                                        break;
                                    }
                                }
                            }
                            channelBuffers[currentFrame - 1] = null;
                            ConsolePanel.writeLine(logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " loaded frame " + currentFrame + " of " + frameCount + " frames", null, 0, 0);
                            System.gc();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("GeneralImageLoader"));
                            this.cancel(true);
                        } catch (CancellationException e) {
                            this.cancel(true);
                        }
                    }
                    // LNC centers come from the double image.
                    if (useLnc) {
                        labMatrix[currentFrame - 1] = getCenterCoordinates(mainTaskObject);
                        ConsolePanel.writeLine(logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                + "  in integration composition");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " LNC: got center coordinates and area of frame " + currentFrame
                                        + "  in integration composition", null, 0, 0);
                    }
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Allocated once with frame 1's pixelCount.
                    if (currentFrame == 1) {
                        doubleArray = new double[pixelCount];
                    }
                    try {
                        for (int b = 0; b < bandCount; b++) {
                            for (int y = 0; y < imageHeight; y++) {
                                int heightTimesWidth = y * imageWidth;
                                for (int x = 0; x < imageWidth; x++) {
                                    // getSampleDouble keeps full precision.
                                    doubleArray[x + heightTimesWidth] = ((BufferedImage) mainTaskObject[1]).getRaster().getSampleDouble(x, y, b);
                                }
                            }
                            // Band-planar double store, 8 bytes per sample.
                            integrationMap.writeDoubles(b * pixelCount, doubleArray, currentFrame - 1);
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        ConsolePanel.writeLine(logPrefix + " wrote frame: " + currentFrame + " to file mapper");
                        IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                logPrefix + " wrote frame: " + currentFrame + " to file mapper", null, 0, 0);
                        // Weights are stored when weighting is on and the frame has weight data.
                        if (frameWeightScales != null) {
                            byte[][][] subFrameWeightData = (byte[][][]) mainTaskObject[10];
                            // Non-short-circuit &, as in the other paths.
                            if (subFrameWeightData != null & !noWeightMap) {
                                if (currentFrame == 1) {
                                    shortArray = new short[pixelCount];
                                }
                                for (int b = 0; b < bandCount; b++) {
                                    for (int y = 0; y < imageHeight; y++) {
                                        int heightTimesWidth = y * imageWidth;
                                        for (int x = 0; x < imageWidth; x++) {
                                            // Weight byte times frame scale, stored as short.
                                            shortArray[x + heightTimesWidth] = (short) (subFrameWeightData[b][y][x] * frameWeightScales[currentFrame - 1]);
                                        }
                                    }
                                    previewProfile.writeShorts(b * pixelCount, shortArray, currentFrame - 1);
                                    if (this.isCancelled()) {
                                        cancelFrameTasks();
                                        cancelAllTasks();
                                        return null;
                                    }
                                }
                            }
                            ConsolePanel.writeLine(logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper");
                            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                                    logPrefix + " wrote weights of frame: " + currentFrame + " to file mapper", null, 0, 0);
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        String message = "Frames can't be integrated";
                        String message2 = "These frames don't have the same image dimensions," + System.lineSeparator()
                                + "so these frames can't and shouldn't be integrated." + System.lineSeparator()
                                + System.lineSeparator() + "APP will cancel this integration task...";
                        JOptionPane.showMessageDialog(TalbeVik.mainFrame, message2, message,
                                JOptionPane.WARNING_MESSAGE, TalbeVik.errorIcon);
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Loading progress from 1 to 25.
                    setProgress((int) ((double) currentFrame / frameCount * 24.0 + 1.0));
                    if (currentFrame < frameCount) {
                        mainTaskObject[1] = null;
                        mainTaskObject = null;
                    }
                }
                channelBuffers = null;
                System.gc();
            }
            // Marks the end of loading.
            setProgress(25);
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // LNC runs as in the other paths; there is no rejection analysis step after it.
            if (useLnc) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " performing Local Normalization Correction on frames of integration"
                        + integrationName + " ...");
                IntegrationPanel.progressMonitor.setBusy(true);
                ConsolePanel.writeLine(logPrefix + " LNC: starting Local Normalization Correction...");
                IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                        logPrefix + " LNC: starting Local Normalization Correction...", null, 0, 0);
                int lncReference = -1;
                int sampleIndex = getSampleIndex(frameCount, lncSampleMode, labMatrix);
                if (sampleIndex == -1) {
                    useLnc = false;
                    labMatrix = null;
                    ConsolePanel.writeLine(logPrefix + " LNC: turning off LNC, can't get sample size");
                    IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                            logPrefix + " LNC: turning off LNC, can't get sample size", null, 0, 0);
                } else {
                    LocalNormalizationWorker lncWorker = new LocalNormalizationWorker(this, mainTaskObject, sampleIndex, labMatrix);
                    WorkerPools.workerExecutor.submit(lncWorker);
                    while (!lncWorker.isDone()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignore) {
                        }
                        if (this.isCancelled()) {
                            lncWorker.cancel(true);
                            return null;
                        }
                    }
                    lncResult = null;
                    try {
                        lncResult = (Object[]) lncWorker.get();
                    } catch (InterruptedException ignore) {
                        this.cancel(true);
                    } catch (ExecutionException e) {
                        WorkerErrorDialog.showWorkerError(e, new String("LNCWorker"));
                        this.cancel(true);
                    } catch (CancellationException e) {
                        this.cancel(true);
                    }
                    if (this.isCancelled()) {
                        return null;
                    }
                }
                IntegrationPanel.progressMonitor.setBusy(false);
            }
            // Releases the last frame's image after LNC.
            mainTaskObject[1] = null;
            System.gc();
            // 20 frames × 2,031,616 × 8 bytes is about 325 MB.
            doublePixelStacks = new double[frameCount][multiTaskLoadBufferSize];
            // Weight stacks only with frame weights.
            if (frameWeightScales != null) {
                weightStacks = new short[frameCount][multiTaskLoadBufferSize];
            }
            // Progress-monitor line only for profileNames[0].
            if (colorProfileName.equals(TalbeVik.profileNames[0])) {
                IntegrationPanel.progressMonitor.writeLineAndMark(logPrefix + " integrating " + frameCount + " frames of integration"
                        + integrationName + " ... ");
            }
            IntegrationPanel.progressMonitor.setBusy(false);
            ConsolePanel.writeLineAndMark(logPrefix + " starting actual integration...");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleAndGetStartOfLastLineString", 0, 0,
                    logPrefix + " starting actual integration...", null, 0, 0);
            if (this.isCancelled()) {
                cancelFrameTasks();
                cancelAllTasks();
                return null;
            }
            // Interleaved double result of processedTiles entries.
            double[] doubleResult = new double[processedTiles];
            double[] calculated = null;
            // A local that shrinks on the last stripe; the budget sizing used its full value.
            int stripeLength = multiTaskLoadBufferSize;
            // One frame row of one band per read.
            double[] stripeBuffer = new double[stripeLength];
            // Weight read buffer, only with weights and weight data.
            short[] weightBuffer = null;
            if (frameWeightScales != null && !noWeightMap) {
                weightBuffer = new short[stripeLength];
            }
            // Each stripe is read band by band, frame by frame, directly from the mapper.
            for (int c = 0; c < pixelCount; c += stripeLength) {
                int lastPixel = c + stripeLength + 1;
                if (pixelCount - c < stripeLength) {
                    lastPixel = pixelCount;
                }
                ConsolePanel.replaceLastLine(logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel);
                IntegrationPanel.progressMonitor.sendToConsole("replaceLastLineOfConsoleString", 0, 0,
                        logPrefix + " integrating pixels " + (c + 1) + " to " + lastPixel, null, 0, 0);
                // For each band, all frames' rows are read, then the chunk workers run.
                for (int b = 0; b < bandCount; b++) {
                    // 1-based frame counter; mapper slots use frame − 1.
                    int frame = 1;
                    if (this.isCancelled()) {
                        cancelFrameTasks();
                        cancelAllTasks();
                        return null;
                    }
                    // Reads one row per frame for this band and stripe.
                    for (; frame <= frameCount; frame++) {
                        // the last stripe is shorter
                        if (pixelCount - c < stripeLength) {
                            stripeLength = pixelCount - c;
                        }
                        // Band b's stripe c starts at b × pixelCount + c; with 12,000,000 pixels,
                        // band 2 at c = 2,031,616 starts at 26,031,616. On the last stripe,
                        // stripeLength becomes the remainder, 1,841,920 here.
                        integrationMap.readDoubles(b * pixelCount + c, stripeLength, frame - 1, stripeBuffer);
                        // Only stripeLength values are copied, so on the last stripe the tail of
                        // each row keeps older values.
                        System.arraycopy(stripeBuffer, 0, doublePixelStacks[frame - 1], 0, stripeLength);
                        // Weights are needed only when frame weights exist.
                        if (frameWeightScales != null) {
                            if (noWeightMap) {
                                // Without weight data, every entry of the row is set to the
                                // frame's scale, such as 250.
                                Arrays.fill(weightStacks[frame - 1], frameWeightScales[frame - 1]);
                            } else {
                                // Otherwise per-pixel weights are read from the same offset in
                                // previewProfile.
                                previewProfile.readShorts(b * pixelCount + c, stripeLength, frame - 1, weightBuffer);
                                System.arraycopy(weightBuffer, 0, weightStacks[frame - 1], 0, stripeLength);
                            }
                        }
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Progress spans 25 to 95. Frame 10 of 20, band 0 of 3, stripe 2,031,616
                        // of 12,000,000 and c = 0 give (0.5 × 0.5 × 1/3 × 0.1693) × 70 + 25 ≈
                        // 25.99, so 25.
                        setProgress((int) ((0.5 * ((double) frame / frameCount) * (1.0 / bandCount) * ((double) stripeLength / pixelCount)
                                + (double) b / bandCount * ((double) stripeLength / pixelCount) + (double) c / pixelCount) * 70.0 + 25.0));
                    }
                    // Each thread works on chunk w of the stripe using doublePixelStacks and
                    // weightStacks.
                    for (int w = 0; w < lineBasedLoadThreads; w++) {
                        // Takes only the thread index and chunk length.
                        doubleCalcTasks[w] = new ChunkWorker(this, w, wideChunk2);
                        TalbeVik.pixelCalculationExecutor.submit(doubleCalcTasks[w]);
                    }
                    // Results are collected in thread order.
                    for (int w = 0; w < lineBasedLoadThreads; w++) {
                        // Polls isDone in a tight loop without sleeping, checking for cancellation
                        // each pass.
                        while (!doubleCalcTasks[w].isDone()) {
                            if (this.isCancelled()) {
                                cancelFrameTasks();
                                cancelAllTasks();
                                return null;
                            }
                        }
                        try {
                            // Double planes: the result first, then the enabled maps in the same
                            // order as the float paths.
                            calculated = (double[]) doubleCalcTasks[w].get();
                        } catch (InterruptedException ignore) {
                            this.cancel(true);
                        } catch (ExecutionException e) {
                            WorkerErrorDialog.showWorkerError(e, new String("DoublePixelCalculator"));
                            this.cancel(true);
                        } catch (CancellationException ignore) {
                            this.cancel(true);
                        }
                        // Slot cleared after use.
                        doubleCalcTasks[w] = null;
                        if (this.isCancelled()) {
                            cancelFrameTasks();
                            cancelAllTasks();
                            return null;
                        }
                        // Same index arithmetic as the float paths.
                        for (int p = 0; p < wideChunk2; p++) {
                            int targetPixel = b + (w * wideChunk2 + p) * bandCount;
                            int newTargetPixel = b + (c + w * wideChunk2 + p) * bandCount;
                            if (newTargetPixel < processedTiles) {
                                // Double results are stored without conversion.
                                doubleResult[newTargetPixel] = calculated[p];
                                if (createRejectionMap) {
                                    rejectionMapBytes[targetPixel] = toRejectionByte(calculated[wideChunk2 + p]);
                                    if (createWeightMap) {
                                        weightsMapBytes[targetPixel] = toWeightByte(calculated[2 * wideChunk2 + p]);
                                        if (createNormalizationMap) {
                                            // Normalization values are narrowed to float for the
                                            // float map.
                                            errorsMapFloats[targetPixel] = (float) calculated[3 * wideChunk2 + p];
                                        }
                                    } else if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = (float) calculated[2 * wideChunk2 + p];
                                    }
                                } else if (createWeightMap) {
                                    weightsMapBytes[targetPixel] = toWeightByte(calculated[wideChunk2 + p]);
                                    if (createNormalizationMap) {
                                        errorsMapFloats[targetPixel] = (float) calculated[2 * wideChunk2 + p];
                                    }
                                } else if (createNormalizationMap) {
                                    errorsMapFloats[targetPixel] = (float) calculated[wideChunk2 + p];
                                }
                            }
                        }
                    }
                }
                // Per-stripe flush of the enabled maps.
                if (createRejectionMap | createWeightMap | createNormalizationMap) {
                    int writeIndex = c * bandCount;
                    if (createRejectionMap) {
                        inputProfile.writeBytes(writeIndex, rejectionMapBytes, 0);
                    }
                    if (createWeightMap) {
                        outputProfile.writeBytes(writeIndex, weightsMapBytes, 0);
                    }
                    if (createNormalizationMap) {
                        deviceProfile.writeFloats(writeIndex, errorsMapFloats, 0);
                    }
                }
                // Requests a collection after each stripe; the JVM may ignore it.
                System.gc();
            }
            // Stacks are released before the result raster is built.
            doublePixelStacks = null;
            weightStacks = null;
            ConsolePanel.writeLine(logPrefix + " constructing integration result");
            IntegrationPanel.progressMonitor.sendToConsole("writeLineToConsoleString", 0, 0,
                    logPrefix + " constructing integration result", null, 0, 0);
            // The double array backs the result raster directly.
            DataBufferDouble dataBuffer = new DataBufferDouble(doubleResult, processedTiles);
            WritableRaster raster = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE,
                    imageWidth, imageHeight, bandCount, imageWidth * bandCount, bandIndices), dataBuffer, null);
            ComponentColorModel model = new ComponentColorModel(colorSpace, hasAlpha, alphaPremultiplied, renderingIntent,
                    raster.getDataBuffer().getDataType());
            // Result image in slot 1, LNC result in slot 27.
            mainTaskObject[1] = new BufferedImage(model, raster, false, new Properties());
            mainTaskObject[27] = lncResult;
            // Interrupt check, which clears the flag.
            if (Thread.interrupted()) {
                return null;
            }
            // 98 % when the double result is built.
            setProgress(98);
        }
        // Unless they are kept, the frame and weight mappers are closed and nulled here, and
        // done() then finds nothing left to close.
        if (!keepIntegrationMap) {
            integrationMap.close();
            integrationMap = null;
            if (previewProfile != null) {
                previewProfile.close();
                previewProfile = null;
            }
        }
        // Task arrays are released; every slot is already null after normal completion.
        blockTasks = null;
        frameLoaders = null;
        doubleCalcTasks = null;
        // Channel counts return in slot 15, whether they came from frame 1 or from the cache.
        mainTaskObject[15] = channelCounts;
        // A final interrupt check; it returns null and clears the flag.
        if (Thread.interrupted()) {
            return null;
        }
        // 100 % just before the result is handed to get().
        setProgress(100);
        // The 47-slot or loader-provided array, with the result image in slot 1.
        return mainTaskObject;
    }
}
