package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

/**
 * A background Swing task whose constructor stores the integration settings and writes a summary
 * of them to the console. No work of its own is done here; the settings are only recorded and
 * reported.
 */
public class ImageIntegrator extends SwingWorker implements PropertyChangeListener {
   boolean createNormalizationMap;
   /**
    * This is static, so every instance shares one prefix and each new construction overwrites it.
    * If the frame type matches none of the five handled types, the previous instance's prefix is
    * kept, or null before any instance set it.
    */
   static String logPrefix;
   /**
    * When this is non-null, element 2 must be an Integer holding the frame count. The count is
    * then taken from here instead of from the buffer array.
    */
   private Object[] cacheEntries;
   private boolean generateMetadata;
   boolean isDithering;
   String lncSampleMode;
   /**
    * This may be null only when cacheEntries is given. Otherwise its length is read for the frame
    * count.
    */
   private ImageLoader[] channelBuffers;
   String integrationMode;
   int frameCount;
   int columnIndex;
   double outlierKappa;
   String inputPath;
   /**
    * Null means the frames carry no per-frame weights. hasFrameWeights mirrors exactly that.
    */
   short[] frameWeightScales;
   boolean createRejectionMap;
   boolean createWeightMap;
   private String integrationName;
   boolean hasFrameWeights;
   int diffractionProtection;
   private String colorProfileName;
   int localNormOrder;
   private boolean paused;
   float[][][] cmykPixels;
   private Object[][] integrationMapData;
   private Object[][] colorGrid;
   private boolean keepWeightsMap;
   private boolean keepIntegrationMap;
   boolean lncEnabled;
   int localNormIterations;
   /**
    * This is 2^8 - 1 = 255, which keeps the low 8 bits of a value.
    */
   private static final short BYTE_MASK = (short)((int)(Math.pow(2.0D, 8.0D) - 1.0D));
   public boolean clipToGamut;
   public boolean finished;

   /**
    * Frame type selects both the console log prefix and which group of GUI controls is read for
    * the summary. The summary reflects the GUI selections at construction time, which can differ
    * from the arguments passed in.
    */
   public ImageIntegrator(ImageLoader[] buffers, boolean createIntegrationMap, Object[] cacheObject, String integrationMode, boolean pauseConsole, int filterIterations, double filterKappa, String protectionMethod, String frameType, String rejectionFilterType, short[] frameRejectionWeights, boolean isFrameDithering, boolean createFrameRejectionMap, boolean createFrameWeightMap, boolean createResultNormalizationMap, boolean useLNC, int lncDegree, String lncSampleMode, int lncIterations, String integrationName, boolean generateMetadata, Object[][] integrationMapData, boolean keepWeightsMap, Object[][] colorGrid) {
      this.keepIntegrationMap = createIntegrationMap;
      this.cacheEntries = cacheObject;
      this.integrationName = integrationName;
      this.clipToGamut = false;
      this.finished = false;
      this.channelBuffers = buffers;
      this.integrationMode = integrationMode;
      // The cast unboxes element 2. A non-Integer there throws ClassCastException. A null there
      // throws NullPointerException.
      if (this.cacheEntries == null) {
         this.frameCount = this.channelBuffers.length;
      } else {
         this.frameCount = (Integer)this.cacheEntries[2];
      }

      this.paused = pauseConsole;
      // The rejection iteration count is kept in columnIndex. The light-frame summary prints this
      // value as "outlier rejection iterations".
      this.columnIndex = filterIterations;
      this.outlierKappa = filterKappa;
      // "none" maps to 0. Any other value must parse as a decimal int, or NumberFormatException is
      // thrown. A null argument fails here with NullPointerException.
      if (protectionMethod.equals("none")) {
         this.diffractionProtection = 0;
      } else {
         this.diffractionProtection = Integer.parseInt(protectionMethod);
      }

      this.colorProfileName = frameType;
      // The types are matched by position in frameTypes: 0 light, 1 flat, 2 dark, 3 bias, 11 dark
      // flat. Reordering that array changes which prefix and which summary branch apply.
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

      this.inputPath = rejectionFilterType;
      this.frameWeightScales = frameRejectionWeights;
      if (this.frameWeightScales == null) {
         this.hasFrameWeights = false;
      } else {
         this.hasFrameWeights = true;
      }

      this.isDithering = isFrameDithering;
      this.createRejectionMap = createFrameRejectionMap;
      this.createWeightMap = createFrameWeightMap;
      this.createNormalizationMap = createResultNormalizationMap;
      this.lncEnabled = useLNC;
      this.localNormOrder = lncDegree;
      this.lncSampleMode = lncSampleMode;
      this.localNormIterations = lncIterations;
      // A null sample mode is stored as "none", so later string comparisons on it need no null
      // check.
      if (this.lncSampleMode == null) {
         this.lncSampleMode = "none";
      }

      this.generateMetadata = generateMetadata;
      this.integrationMapData = integrationMapData;
      this.keepWeightsMap = keepWeightsMap;
      this.colorGrid = colorGrid;
      // summary of the integration settings, written to the console below
      String typeLogString = null;
      // The light-frame summary reads the light-integration controls. Its layout depends on
      // whether regular, Drizzle or Bayer Drizzle integration is selected.
      if (this.colorProfileName.equals(TalbeVik.frameTypes[0])) {
         String compositionMode = logPrefix + " composition: " + (String)TalbeVik.compositionComboBox.getItemAt(TalbeVik.compositionComboBox.getSelectedIndex()) + System.lineSeparator();
         String weightingMode = logPrefix + " integration weights: " + (String)TalbeVik.integrationWeightsComboBox.getItemAt(TalbeVik.integrationWeightsComboBox.getSelectedIndex()) + System.lineSeparator();
         String normalizationScaling;
         if (TalbeVik.backgroundNeutralizationCheckBox.isSelected()) {
            normalizationScaling = logPrefix + " applying background neutralization in normalization" + System.lineSeparator();
         } else {
            normalizationScaling = logPrefix + " NOT applying background neutralization in normalization" + System.lineSeparator();
         }

         String projectionMode = (String)TalbeVik.projectionComboBox.getItemAt(TalbeVik.projectionComboBox.getSelectedIndex());
         String projection;
         if (projectionMode.equals(TalbeVik.projectionModes[0])) {
            projection = logPrefix + " projection of data: " + projectionMode + System.lineSeparator();
         } else {
            projection = logPrefix + " projection of data: " + projectionMode + "(only possible in calibrated projective registration mode)" + System.lineSeparator();
         }

         // The scale combo box must hold Float items. The value is widened to double only for
         // printing, so 2.0f prints as "2.0x".
         double scaleFactor = (Float)TalbeVik.scaleComboBox.getItemAt(TalbeVik.scaleComboBox.getSelectedIndex());
         String resamplingMode = (String)TalbeVik.integrationTypeComboBox.getItemAt(TalbeVik.integrationTypeComboBox.getSelectedIndex());
         String demosaicingAlgorithm = (String)TalbeVik.demosaicAlgorithmComboBox.getItemAt(TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
         String CFApattern = (String)TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
         String CFAstatus = "";
         if (TalbeVik.forceCfaCheckBox.isSelected()) {
            CFAstatus = "Force CFA enabled: forcing demosaicing of frames";
         } else {
            CFAstatus = "Force CFA disabled: only demosaicing frames if frames contain relevant metadata";
         }

         String resamplingFilter = null;
         String upscaling = null;
         String demosaicLogString = null;
         // Entry 0 of integrationTypes is the regular, non-Drizzle path. Only this path reports
         // the resampling filter and the scale.
         if (resamplingMode.equals(TalbeVik.integrationTypes[0])) {
            String resamplingMethod = (String)TalbeVik.resamplingFilterComboBox.getItemAt(TalbeVik.resamplingFilterComboBox.getSelectedIndex());
            String NUOSstatus = "";
            String upscalingFactor;
            if (TalbeVik.nuosCheckBox.isSelected()) {
               NUOSstatus = "-NUOS";
            }

            // The NUOS suffix is shown only for filters other than entries 0 and 1 of
            // resamplingFilters. For those two, the checkbox state is not reported.
            if (!resamplingMethod.equals(TalbeVik.resamplingFilters[0]) && !resamplingMethod.equals(TalbeVik.resamplingFilters[1])) {
               upscalingFactor = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingMethod + NUOSstatus + System.lineSeparator();
            } else {
               upscalingFactor = logPrefix + " regular integration/no Drizzle: data resampling filter: " + resamplingMethod + System.lineSeparator();
            }

            resamplingFilter = upscalingFactor;
            upscaling = logPrefix + " scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
            demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
         } else {
            // The droplet size combo box must hold Double items. Both the droplet size and the
            // kernel are read even though they are printed only in the Drizzle branches.
            double reconstructionKernelSizeDouble = (Double)TalbeVik.dropletSizeComboBox.getItemAt(TalbeVik.dropletSizeComboBox.getSelectedIndex());
            String reconstructionKernel = (String)TalbeVik.drizzleKernelComboBox.getItemAt(TalbeVik.drizzleKernelComboBox.getSelectedIndex());
            // If the mode is neither entry 1 nor entry 2 of integrationTypes, resamplingFilter,
            // upscaling and demosaicLogString stay null. String concatenation then prints them as
            // "null".
            if (resamplingMode.equals(TalbeVik.integrationTypes[1])) {
               resamplingFilter = logPrefix + " Drizzle integration: kernel: " + reconstructionKernel + System.lineSeparator() + logPrefix + " Drizzle integration: droplet size: " + reconstructionKernelSizeDouble + "x pixel" + System.lineSeparator();
               upscaling = logPrefix + " Drizzle integration: scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
               demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            } else if (resamplingMode.equals(TalbeVik.integrationTypes[2])) {
               resamplingFilter = logPrefix + " Bayer Drizzle integration: kernel: " + reconstructionKernel + System.lineSeparator() + logPrefix + " Bayer Drizzle integration: droplet size: " + reconstructionKernelSizeDouble + "x pixel" + System.lineSeparator();
               upscaling = logPrefix + " Bayer Drizzle integration: scaling integration/increasing resolution: " + scaleFactor + "x" + System.lineSeparator();
               String CFAtype = null;
               // For Bayer Drizzle the summary prints a label derived from the chosen algorithm
               // rather than the algorithm itself. Entries 5, 7 and 9 give one label; 8, 6 and
               // 11–13 each give their own; every other entry falls back to entry 0 of the list.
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

               // Bayer Drizzle does not demosaic, so the force-CFA text is reworded to speak of
               // CFA processing. The earlier CFAstatus value is discarded.
               if (TalbeVik.forceCfaCheckBox.isSelected()) {
                  CFAstatus = "Force CFA enabled: forcing Bayer CFA processing";
               } else {
                  CFAstatus = "Force CFA disabled: only processing Bayer CFA frames if frames contain relevant metadata";
               }

               demosaicLogString = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (Bayer Drizzle)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + CFAtype + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            }
         }

         String protectionString;
         // Entry 0 of lightRejectionFilters reports only the filter name. For any other filter,
         // the summary adds iterations, kappa, the raw protectionMethod string (not its parsed
         // int) and the rejection-map flag.
         if (this.inputPath.equals(TalbeVik.lightRejectionFilters[0])) {
            protectionString = logPrefix + " outlier rejection filter: " + this.inputPath + System.lineSeparator();
         } else {
            protectionString = logPrefix + " outlier rejection filter: " + this.inputPath + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + this.columnIndex + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + this.outlierKappa + System.lineSeparator() + logPrefix + " outlier rejection diffraction protection: " + protectionMethod + System.lineSeparator() + logPrefix + " create rejection map: " + this.createRejectionMap + System.lineSeparator();
         }

         String scalingMode = null;
         String LNCorrectionStatus = null;
         if (this.lncEnabled) {
            LNCorrectionStatus = logPrefix + " use Local Normalization Correction: " + this.lncEnabled + System.lineSeparator() + logPrefix + " Local Normalization Correction degree: " + this.lncSampleMode + System.lineSeparator() + logPrefix + " Local Normalization Correction iterations: " + this.localNormIterations + System.lineSeparator();
         } else {
            LNCorrectionStatus = logPrefix + " use Local Normalization Correction: " + this.lncEnabled + System.lineSeparator();
         }

         scalingMode = logPrefix + " integration mode: " + this.integrationMode + System.lineSeparator();
         // This only changes the log text for Drizzle modes. The integrationMode field keeps
         // whatever the caller passed.
         if (!resamplingMode.equals(TalbeVik.integrationTypes[0])) {
            scalingMode = logPrefix + " integration mode: " + this.integrationMode + "(" + resamplingMode + " so forcing " + this.integrationMode + " integration mode for flux conservation of drizzle integration)" + System.lineSeparator();
         }

         String normalization = (String)TalbeVik.normalizationModeComboBox.getItemAt(TalbeVik.normalizationModeComboBox.getSelectedIndex());
         String normalizationMethod = (String)TalbeVik.normalizationMethodComboBox.getItemAt(TalbeVik.normalizationMethodComboBox.getSelectedIndex());
         String normalizationLogString = logPrefix + " normalization mode: " + normalization + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethod + System.lineSeparator();
         typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + compositionMode + weightingMode + projection + scalingMode + resamplingFilter + upscaling + demosaicLogString + normalizationLogString + normalizationScaling + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + protectionString + logPrefix + " create weight map (MBB and/or Drizzle): " + this.createWeightMap + System.lineSeparator() + logPrefix + " create normalization map: " + this.createNormalizationMap + System.lineSeparator() + LNCorrectionStatus;
      } else if (this.colorProfileName.equals(TalbeVik.frameTypes[1])) {
         String modeLogString = (String)TalbeVik.flatIntegrationModeComboBox.getItemAt(TalbeVik.flatIntegrationModeComboBox.getSelectedIndex());
         // From here on the parameters are reassigned from the flat-frame controls. The fields
         // were already set from the original arguments, so these values affect only the printed
         // summary.
         filterIterations = (Integer)TalbeVik.flatRejectionIterationsComboBox.getItemAt(TalbeVik.flatRejectionIterationsComboBox.getSelectedIndex());
         filterKappa = (Double)TalbeVik.flatRejectionKappaComboBox.getItemAt(TalbeVik.flatRejectionKappaComboBox.getSelectedIndex());
         rejectionFilterType = (String)TalbeVik.flatRejectionFilterComboBox.getItemAt(TalbeVik.flatRejectionFilterComboBox.getSelectedIndex());
         String blur = (String)TalbeVik.flatBlurMethodComboBox.getItemAt(TalbeVik.flatBlurMethodComboBox.getSelectedIndex());
         String normalizationMethod = (String)TalbeVik.flatNormalizationMethodComboBox.getItemAt(TalbeVik.flatNormalizationMethodComboBox.getSelectedIndex());
         String flatStatisticsLogString = logPrefix + " normalization mode: " + "regular" + System.lineSeparator() + logPrefix + " normalization method: " + normalizationMethod + System.lineSeparator() + logPrefix + " blur method: " + blur + System.lineSeparator();
         // This local shadows the createRejectionMap field. The checkbox read below changes only
         // the log line, not the field.
         boolean createRejectionMap = false;
         String ARKLogString = null;
         // Entry 0 of calibrationRejectionFilters reports the filter name alone. Other filters
         // also list iterations, kappa and the rejection-map checkbox state.
         if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
            ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
         } else {
            if (TalbeVik.flatRejectionMapCheckBox.isSelected()) {
               createRejectionMap = true;
            } else {
               createRejectionMap = false;
            }

            ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
         }

         String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
         // Calibration frames are not resampled, so this line is fixed text.
         String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
         String demosaicingAlgorithm = (String)TalbeVik.demosaicAlgorithmComboBox.getItemAt(TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
         String CFApattern = (String)TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
         String CFAstatus = "";
         if (TalbeVik.forceCfaCheckBox.isSelected()) {
            CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
         } else {
            CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
         }

         // Calibration works on raw CFA pixels. The summary therefore states that no demosaicing
         // happens but still prints the selected algorithm and pattern.
         CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
         typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + flatStatisticsLogString + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
      } else {
         // The dark, bias and dark-flat branches share one layout and differ only in which
         // controls they read. Unlike the flat branch, they omit the normalization and blur lines.
         String modeLogString = null;
         String ARKLogString = null;
         String CFApattern;
         if (this.colorProfileName.equals(TalbeVik.frameTypes[2])) {
            modeLogString = (String)TalbeVik.darkIntegrationModeComboBox.getItemAt(TalbeVik.darkIntegrationModeComboBox.getSelectedIndex());
            // As in the flat branch, these reassignments feed only the summary text. The fields
            // keep the constructor arguments.
            filterIterations = (Integer)TalbeVik.darkRejectionIterationsComboBox.getItemAt(TalbeVik.darkRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = (Double)TalbeVik.darkRejectionKappaComboBox.getItemAt(TalbeVik.darkRejectionKappaComboBox.getSelectedIndex());
            rejectionFilterType = (String)TalbeVik.darkRejectionFilterComboBox.getItemAt(TalbeVik.darkRejectionFilterComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.darkRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = (String)TalbeVik.demosaicAlgorithmComboBox.getItemAt(TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
            CFApattern = (String)TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
            String CFAstatus = "";
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
               CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
               CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
         } else if (this.colorProfileName.equals(TalbeVik.frameTypes[3])) {
            modeLogString = (String)TalbeVik.biasIntegrationModeComboBox.getItemAt(TalbeVik.biasIntegrationModeComboBox.getSelectedIndex());
            filterIterations = (Integer)TalbeVik.biasRejectionIterationsComboBox.getItemAt(TalbeVik.biasRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = (Double)TalbeVik.biasRejectionKappaComboBox.getItemAt(TalbeVik.biasRejectionKappaComboBox.getSelectedIndex());
            rejectionFilterType = (String)TalbeVik.biasRejectionFilterComboBox.getItemAt(TalbeVik.biasRejectionFilterComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.biasRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = (String)TalbeVik.demosaicAlgorithmComboBox.getItemAt(TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
            CFApattern = (String)TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
            String CFAstatus = "";
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
               CFAstatus = "Force CFA enabled: forcing Bayer CFA processing of frames";
            } else {
               CFAstatus = "Force CFA disabled: only Bayer CFA processing of frames if frames contain relevant metadata";
            }

            CFAstatus = logPrefix + " " + CFAstatus + System.lineSeparator() + logPrefix + " NOT demosaicing (calibration on CFA pixels)" + System.lineSeparator() + logPrefix + " demosaic algorithm: " + demosaicingAlgorithm + System.lineSeparator() + logPrefix + " demosaic pattern: " + CFApattern + System.lineSeparator();
            typeLogString = logPrefix + " starting integration task..." + System.lineSeparator() + scalingMode + resamplingFilter + CFAstatus + logPrefix + " number of frames: " + this.frameCount + System.lineSeparator() + logPrefix + " frame type: " + this.colorProfileName + System.lineSeparator() + ARKLogString;
         } else if (this.colorProfileName.equals(TalbeVik.frameTypes[11])) {
            modeLogString = (String)TalbeVik.darkFlatIntegrationModeComboBox.getItemAt(TalbeVik.darkFlatIntegrationModeComboBox.getSelectedIndex());
            filterIterations = (Integer)TalbeVik.darkFlatRejectionIterationsComboBox.getItemAt(TalbeVik.darkFlatRejectionIterationsComboBox.getSelectedIndex());
            filterKappa = (Double)TalbeVik.darkFlatRejectionKappaComboBox.getItemAt(TalbeVik.darkFlatRejectionKappaComboBox.getSelectedIndex());
            rejectionFilterType = (String)TalbeVik.darkFlatRejectionFilterComboBox.getItemAt(TalbeVik.darkFlatRejectionFilterComboBox.getSelectedIndex());
            boolean createRejectionMap = false;
            if (rejectionFilterType.equals(TalbeVik.calibrationRejectionFilters[0])) {
               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator();
            } else {
               if (TalbeVik.darkFlatRejectionMapCheckBox.isSelected()) {
                  createRejectionMap = true;
               } else {
                  createRejectionMap = false;
               }

               ARKLogString = logPrefix + " outlier rejection filter: " + rejectionFilterType + System.lineSeparator() + logPrefix + " outlier rejection iterations: " + filterIterations + System.lineSeparator() + logPrefix + " outlier rejection kappa: " + filterKappa + System.lineSeparator() + logPrefix + " create rejection map: " + createRejectionMap + System.lineSeparator();
            }

            String scalingMode = logPrefix + " integration mode: " + modeLogString + System.lineSeparator();
            String resamplingFilter = logPrefix + " regular integration/no Drizzle: data resampling filter: not applicable" + System.lineSeparator();
            String demosaicingAlgorithm = (String)TalbeVik.demosaicAlgorithmComboBox.getItemAt(TalbeVik.demosaicAlgorithmComboBox.getSelectedIndex());
            CFApattern = (String)TalbeVik.demosaicPatternComboBox.getItemAt(TalbeVik.demosaicPatternComboBox.getSelectedIndex());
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
      // through the logger as a "writeLineToConsoleString" message.
      ConsolePanel.writeLine(typeLogString);
      ConsoleLogger.panel.sendToConsole("writeLineToConsoleString", 0, 0, typeLogString, null, 0, 0);
   }
}
