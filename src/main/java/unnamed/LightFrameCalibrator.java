package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Extends raw SwingWorker, and calibrate returns null on every path, so the calibrated light ends
 * up in frameData and its image, while the loaded masters stay in the static fields, not in the
 * worker result.
 */
public class LightFrameCalibrator extends SwingWorker {
/**
 * Label handed to every GeneralImageLoader this class creates, taken from the first entry of
 * TalbeVik.loaderLabels.
 */
static final String processingLabel=TalbeVik.loaderLabels[0];
/**
 * Passed as the argument array to each master loader; it is null.
 */
private static final Object[] noArgs=null;
/**
 * First entry of TalbeVik.loaderModes, passed as the mode of every master loader.
 */
private static final String defaultMode=TalbeVik.loaderModes[0];
String name;
/**
 * The light being calibrated: slot 1 holds its BufferedImage, which is read for size, bands and
 * data type and rewritten in place, and slot 23 receives its maximum pixel value before any flat
 * pass. The float conversion replaces the whole array.
 */
Object[] frameData;
private File biasFile;
private String biasName;
/**
 * Master bias shared by all instances: slot 1 is its image and slot 39 holds one value per row of
 * its noise analysis, filled once and then reused by later lights.
 */
public static Object[] masterBias;
/**
 * File whose bias is cached in masterBias; calibrate compares it with != and not equals, so a
 * different File object, even for the same path, forces a reload.
 */
public static File masterBiasFile;
private File darkFile;
private String darkName;
/**
 * Master dark shared by all instances: slot 1 is its image, slots 39 to 41 hold three columns of
 * its noise analysis, and slots 17 and 18 are two doubles handed to DarkScaler.
 */
public static Object[] masterDark;
public static File masterDarkFile;
private File flatFile;
private String flatName;
/**
 * Master flat shared by all instances: slot 1 is its image and slot 5 holds the per-channel values
 * copied into flatMedians.
 */
public static Object[] masterFlat;
public static File masterFlatFile;
/**
 * Per-channel values from masterFlat slot 5; their count must equal lightChannels or flat
 * calibration is refused, and the field is set to null after each flat pass.
 */
double[] flatMedians;
/**
 * Maximum pixel value of the light from Statistics.maxPixelValue; it is read at the start, again
 * after the float conversion, and again from slot 23 before the flat passes.
 */
double frameScale;
private File bpmFile;
private String bpmName;
/**
 * Bad pixel map shared by all instances; only band 0 of its image is ever read.
 */
public static Object[] bpmFrame;
public static File lastBpmFile;
/**
 * Band 0 of the bad pixel map, one int per pixel in row-major order, read once before the
 * per-channel passes.
 */
int[] samples;
/**
 * One light channel as doubles; a fresh array is made for each channel, all
 * BadPixelMapCalibratorWorker bands of that channel share it, and it is written back only after
 * every band has finished.
 */
double[] channelSamples;
/**
 * Width times height of the last master checked; it sizes samples and channelSamples, which
 * matches the light because every master's size is checked first.
 */
private int pixelCount;
/**
 * Triangular weights filled by buildKernel over the offsets from -kernelRadius to +kernelRadius.
 */
double[] kernel;
private double kernelRadius;
/**
 * Samples per unit of offset, so kernel index j stands for offset -kernelRadius + j/1000.
 */
double kernelSamplesPerUnit;
/**
 * Odd kernel width derived from sigma, with kernelCenter as its middle index; for sigma 12 they
 * come out as 25 and 12.
 */
int kernelSize;
int kernelCenter;
private double sigma;
/**
 * Size and band count of the most recent master checked, taken in the order bias, dark, flat, bad
 * pixel map; each must match the light's size, and frameHeight sets the row bands of every
 * parallel pass.
 */
int frameWidth;
int frameHeight;
int channelCount;
/**
 * Size and band count of the light's raster, read at the start of calibrate and used as the
 * reference for every master.
 */
private int lightWidth;
private int lightHeight;
int lightChannels;
/**
 * When true and no precomputed curve was passed, the branches with both bias and dark build a
 * curve with DarkScaler.
 */
private boolean autoCurve;
private double[] precomputedCurve;
/**
 * Curve used by the last run that had both bias and dark: either the precomputed one or the one
 * DarkScaler returned; it stays null in all other branches.
 */
private double[] curve;
/**
 * Range handed to DarkScaler together with the curve inputs.
 */
private double pedestalMin;
private double pedestalMax;
/**
 * Forced off by the constructor when neither bias nor dark is given.
 */
boolean adaptivePedestal;
/**
 * Static, so it carries over from light to light: it rises each time a pass clips too many pixels
 * and goes back to 0 whenever a bias, dark or flat is reloaded or an instance is built with
 * adaptive mode off.
 */
static double pedestalLevel;
/**
 * Pixels clampValue pulled up to 0 inside the crop during the current pass; it is reset before
 * every pass and read only after all bands have finished.
 */
private int clippedCount;
/**
 * Set after one pass that made no raise or after the third raise; the next pass without a raise
 * then ends the loop.
 */
boolean pedestalSettled;
/**
 * Raises made since the last reset, capped at 3; being static, lights that share the same masters
 * also share this budget.
 */
private static int pedestalIterations;
/**
 * Crop margins in the order left, right, top, bottom.
 */
private int[] cropBorders;
/**
 * Crop edges in pixels; clampValue counts a clip only strictly inside them.
 */
private int cropLeft;
private int cropTop;
private int cropRight;
private int cropBottom;
/**
 * Set when the light or any master in use holds float data; all frames are then brought to
 * normalized floats before the pixel passes.
 */
private boolean is32Bit = false;

/**
 * Returns null unless a branch with both bias and dark has run, and hands out the precomputed
 * curve itself when one was given.
 */
public double[] getCurve() {
return curve;
}

/**
 * Looks up the calibration row for one light frame in WorkerPools.frameTable and returns a
 * copy of its first eleven columns, or null when the table is unset or no row matches the file.
 * Column 1 is the master bias, 3 the dark, 5 the flat and 7 the bad pixel map; 9 flags dark
 * scaling and 10 holds saved scale factors.
 */
public static Object[] findCalibration(File lightFile) {
// Used only for the log: with saved factors {1.0, 0.5, 8.0, 10.0} it is 1.0 + 2*0.5*(10.0 - 8.0) =
// 3.0.
double scaleFactor;
// Without a table there is nothing to search, so the caller gets null, the same as for a file with
// no matching row.
if (WorkerPools.frameTable==null) return null;
ConsolePanel.writeLine("2) CALIBRATE: trying to find calibration details of light frame: "+lightFile);
int rows=WorkerPools.frameTable.length;
Object[] sourceRow=null;
for (int e=0; e<rows; e++) {
// Rows match through File.equals on column 0, so the stored path must equal the light's path in
// the same form.
if(lightFile.equals((File) WorkerPools.frameTable[e][0])==false) {
continue;
}
// The copy is a new array, but it holds the same File and array objects as the table row.
sourceRow=new Object[11];
sourceRow[0]=WorkerPools.frameTable[e][0];
sourceRow[1]=WorkerPools.frameTable[e][1];
sourceRow[2]=WorkerPools.frameTable[e][2];
sourceRow[3]=WorkerPools.frameTable[e][3];
sourceRow[4]=WorkerPools.frameTable[e][4];
sourceRow[5]=WorkerPools.frameTable[e][5];
sourceRow[6]=WorkerPools.frameTable[e][6];
sourceRow[7]=WorkerPools.frameTable[e][7];
sourceRow[8]=WorkerPools.frameTable[e][8];
sourceRow[9]=WorkerPools.frameTable[e][9];
sourceRow[10]=WorkerPools.frameTable[e][10];
boolean completelyNull=true;
String consoleMessage="";
if (WorkerPools.frameTable[e][1]!=null) {
completelyNull=false;
consoleMessage=consoleMessage+"2) CALIBRATE: Master Bias : "+((File) WorkerPools.frameTable[e][1]).toString() +System.lineSeparator();
}
if (WorkerPools.frameTable[e][3]!=null) {
completelyNull=false;
// Column 9 is unboxed here, so any row with a dark in column 3 must hold a Boolean in column 9.
if ((Boolean) WorkerPools.frameTable[e][9]) {
consoleMessage=consoleMessage+"2) CALIBRATE: Master Dark : "+((File) WorkerPools.frameTable[e][3]).toString()+" applying dark frame scaling..." +System.lineSeparator();
// Without saved factors the message only announces the calculation; nothing is computed here.
if (WorkerPools.frameTable[e][10]==null) {
consoleMessage=consoleMessage+"2) CALIBRATE: calculating dark scale factor... " +System.lineSeparator();
} else {
double[] aalOf_scaling = (double[]) WorkerPools.frameTable[e][10];
scaleFactor=(aalOf_scaling[0]+(2*aalOf_scaling[1]*(aalOf_scaling[3]-aalOf_scaling[2])));
consoleMessage=consoleMessage+"2) CALIBRATE: using previously found dark scale factors: " +System.lineSeparator();
consoleMessage=consoleMessage+"2) CALIBRATE: scale_1 : "+ScientificFormatter.formatScientific(aalOf_scaling[0], 10)+System.lineSeparator();
consoleMessage=consoleMessage+"2) CALIBRATE: scale_2 : "+ScientificFormatter.formatScientific(aalOf_scaling[1], 10)+System.lineSeparator();
consoleMessage=consoleMessage+"2) CALIBRATE: scale_3 : "+ScientificFormatter.formatScientific(scaleFactor, 10)+System.lineSeparator();
aalOf_scaling=null;
}
} else {
consoleMessage=consoleMessage+"2) CALIBRATE: Master Dark : "+((File) WorkerPools.frameTable[e][3]).toString()+System.lineSeparator();
}
}
if (WorkerPools.frameTable[e][5]!=null) {
completelyNull=false;
consoleMessage=consoleMessage+"2) CALIBRATE: Master Flat : "+((File) WorkerPools.frameTable[e][5]).toString() +System.lineSeparator();
}
if (WorkerPools.frameTable[e][7]!=null) {
completelyNull=false;
consoleMessage=consoleMessage+"2) CALIBRATE: Bad Pixel Map : "+((File) WorkerPools.frameTable[e][7]).toString() +System.lineSeparator();
}
// A matching row with no masters in columns 1, 3, 5 and 7 still returns its copy; only the log
// message differs.
if (completelyNull==false) {
consoleMessage="2) CALIBRATE: found calibration masters for light frame: "+lightFile +System.lineSeparator()+consoleMessage;
} else {
consoleMessage="2) CALIBRATE: DID NOT FIND calibration masters for light frame: "+lightFile;
}
ConsolePanel.writeLine(consoleMessage);
consoleMessage=null;
rows=0;
// Stops at the first match, so later rows for the same file are never seen.
break;
}
return sourceRow;
}

/**
 * Takes the light's object array, each master file with its display name, the curve options, the
 * pedestal range and setting, and the four crop margins; nothing is loaded until calibrate runs.
 */
public LightFrameCalibrator(Object[] light, File biasFile, String biasName, File darkFile, String darkName, File flatFile, String flatName, File bpmFile, String bpmName, boolean curve, double[] precomputedCurve, String name, double pedestalMin, double pedestalMax, boolean adaptivePedestal, int[] cropBorders) {
    this.frameData = light;
    this.biasFile = biasFile;
    this.biasName = biasName;
    this.darkFile = darkFile;
    this.darkName = darkName;
    this.flatFile = flatFile;
    this.flatName = flatName;
    this.bpmFile = bpmFile;
    this.bpmName = bpmName;
    this.autoCurve = curve;
    this.precomputedCurve = precomputedCurve;
    this.name = name;
    this.pedestalMin = pedestalMin;
    this.pedestalMax = pedestalMax;
    this.adaptivePedestal = adaptivePedestal;
    // The adaptive pedestal needs a bias or a dark, so it is forced off when both are missing.
    if (this.adaptivePedestal == true && this.darkFile == null && this.biasFile == null) {
        this.adaptivePedestal = false;
        ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: is disabled, no MasterBias or MasterDark present");
    }
    String adaptivePedestalMessage="enabled";
    if (this.adaptivePedestal == false) {
        adaptivePedestalMessage="disabled";
    }
    ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal: "+adaptivePedestalMessage);
    adaptivePedestalMessage=null;
    // pedestalLevel is static, so the value logged is the one left by the previous light, or 0
    // after a reset.
    if (this.adaptivePedestal == true) {
        ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal set at: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
    } else {
        // With adaptive mode off, each new instance resets the shared pedestal and raise count, so
        // a later adaptive light starts again from 0.
        pedestalLevel=0;
        pedestalIterations=0;
    }
    this.cropBorders=cropBorders;
    // Each light starts unsettled; with adaptive mode off, every pass sets this back to true at
    // its start.
    pedestalSettled=false;
}

/**
 * Runs the whole calibration on the background thread and returns null on every path. It checks
 * for cancellation between steps and returns early on a cancel, on a failed child worker or on a
 * size mismatch, in which case the later steps do not run. Progress moves through 1, 5, 10, 20 and
 * 25, then to about 95 during the pixel passes.
 */
protected Void calibrate() {
double pedestal;
if (this.isCancelled()) {
return null;
}
setProgress(1);
// Copy of WorkerPools.frameRows, searched below for each master's row: column 1 holds its type,
// column 2 its File and column 15 its mono setting.
Object[][] data=MatrixOperations.copyObjects2D(WorkerPools.frameRows);
// The light's own raster size is the reference that every master below is checked against.
lightWidth=((BufferedImage) this.frameData[1]).getRaster().getWidth();
lightHeight=((BufferedImage) this.frameData[1]).getRaster().getHeight();
this.lightChannels=((BufferedImage) this.frameData[1]).getRaster().getNumBands();
// For a 100 x 80 light with borders {10, 10, 20, 20}: cropLeft 10, cropRight 10 + 80 = 90, cropTop
// 20, cropBottom 20 + 40 = 60.
this.cropLeft=this.cropBorders[0];
this.cropTop=this.cropBorders[2];
int cropRightWidth=lightWidth-this.cropLeft-this.cropBorders[1];
int cropBottomHeight=lightHeight-this.cropTop-this.cropBorders[3];
this.cropRight=this.cropLeft+cropRightWidth;
this.cropBottom=this.cropTop+cropBottomHeight;
// Starting scale of the light; the float conversion and the flat branches replace it later.
this.frameScale=Statistics.maxPixelValue(this.frameData);
if (this.biasFile!=null) {
// Reloads only when the File reference differs from the cached one; the same File object keeps the
// already analysed master. A reload also resets the shared pedestal and its raise count.
if (this.biasFile!=masterBiasFile) {
masterBias=null;
pedestalLevel=0;
if (this.adaptivePedestal==true) {
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
}
pedestalIterations=0;
// Loader options come from the pattern combo box and the force CFA check box as they stand when
// this runs.
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceMono=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceMono=true;
}
// Loads the bias as a raw linear image tagged with frameTypeNames[9]; the dark, flat and map
// loaders below use entries 8, 7 and 6.
GeneralImageLoader loader=new GeneralImageLoader(this.biasName, "rawLinearImage", true, this.biasFile, 1.0, 1.0, 1.0, false, LightFrameCalibrator.processingLabel, fileType, forceMono, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0, LightFrameCalibrator.noArgs, LightFrameCalibrator.defaultMode, null, false, false, false, 1.0, 1.0, null, false, WorkerPools.loaderSetting, null, null, null, "getComposition", false, 0.0, TalbeVik.frameTypeNames[9], false, null, false);
loader.execute();
// Polls every 100 ms: an interrupt during the sleep is swallowed and the loop goes on, while a
// cancel of this worker cancels the loader and ends calibrate.
while (!loader.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
loader.cancel(true);
loader=null;
return null;
}
}
// Any failure in get cancels this worker, and the isCancelled check below then ends the run.
try {
masterBias=(Object[]) loader.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
loader=null;
if (this.isCancelled()) {
return null;
}
}
// Slot 39 is filled once per cached master, so a reused bias skips the analysis.
if (masterBias[39]==null) {
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceBW=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceBW=true;
}
ConsolePanel.writeLine("2) CALIBRATE: analysing MasterBias...");
String applyMonochromePostSubtraction="no";
String monoType="RGGB";
String fileName=this.biasFile.toString();
// Finds the bias's own row in the frame list by type and path; the first match supplies column 15.
for (int hhFSb=0; hhFSb<data.length; hhFSb++) {
if (WorkerPools.frameTypeOf(( (String) data[hhFSb][1]).toString()).equals(TalbeVik.frameTypeNames[9])) {
String currentName=(( (File) data[hhFSb][2]).toString());
if (fileName.equals(currentName)) {
applyMonochromePostSubtraction=(String) data[hhFSb][15];
break;
}
}
}
// Column 15 holds yes, no or a pattern name; a pattern name means yes with that pattern, so RGGB
// is only the default.
if (applyMonochromePostSubtraction.equals("no")==false && applyMonochromePostSubtraction.equals("yes")==false) {
monoType=applyMonochromePostSubtraction;
applyMonochromePostSubtraction="yes";
}
// The force CFA check box overrides the row: the answer becomes yes with the combo's pattern, or
// with RGGB when the combo shows patternNames[0].
if (forceBW==true) {
applyMonochromePostSubtraction="yes";
monoType=fileType;
if (monoType.equals(TalbeVik.patternNames[0])) {
monoType="RGGB";
}
}
if (this.isCancelled()) {
return null;
}
// Runs on WorkerPools.analysisExecutor, and this thread polls it the same way as the loader.
NoiseEstimateWorker noiseWorker=new NoiseEstimateWorker(masterBias, applyMonochromePostSubtraction, monoType);
WorkerPools.analysisExecutor.submit(noiseWorker);

// wait
while (!noiseWorker.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
noiseWorker.cancel(true);
noiseWorker=null;
return null;
}
}

// get result
Object[][] result= null;
try {
result=(Object[][]) noiseWorker.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
monoType=null;
fileName=null;
fileName=null;
noiseWorker=null;
// Keeps column 1 of each result row, one value per row, as slot 39.
double[] bias=new double[result.length];
for (int p=0; p<result.length; p++) {
bias[p]=(Double) result[p][1];
}
// Stored in the static master, so later lights with the same file reuse it without a new analysis.
masterBias[39]=(Object) bias;
ConsolePanel.writeLine("2) CALIBRATE: MasterBias analysed");
result= null;
bias=null;
}
if (this.isCancelled()) {
return null;
}
// Recorded only after load and analysis, so a run that stops earlier leaves the old reference and
// the next run with this file loads it again.
masterBiasFile=this.biasFile;
// A size mismatch with the light shows a WarningDialog and returns before any pixel work.
this.frameWidth=((BufferedImage) masterBias[1]).getWidth();
this.frameHeight=((BufferedImage) masterBias[1]).getHeight();
this.channelCount=((BufferedImage) masterBias[1]).getRaster().getNumBands();
this.pixelCount=this.frameWidth*this.frameHeight;
boolean differentDimensions=false;
differentDimensions=(this.frameWidth!=lightWidth)|(this.frameHeight!=lightHeight);
if (differentDimensions==true) {
JTextArea messageLabelTextArea=new JTextArea();
messageLabelTextArea.append(" Bias calibration is not possible due to different frame dimensions"+System.lineSeparator());
messageLabelTextArea.append(" the light to be calibrated has a dimension of: "+lightWidth+" x "+lightHeight+System.lineSeparator());
messageLabelTextArea.append(" the calibration frame has a dimension of: "+this.frameWidth+" x "+this.frameHeight+System.lineSeparator());
WarningDialog masterFlatExceedsDirectoryStorageLimit=new WarningDialog();
masterFlatExceedsDirectoryStorageLimit.showWarning(messageLabelTextArea);
masterFlatExceedsDirectoryStorageLimit=null;
messageLabelTextArea=null;
return null;
}
}
if (this.isCancelled()) {
return null;
}
setProgress(5);
if (this.darkFile!=null) {
if (this.darkFile!=masterDarkFile) {
masterDark=null;
pedestalLevel=0;
if (this.adaptivePedestal==true) {
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
}
pedestalIterations=0;
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceMono=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceMono=true;
}
GeneralImageLoader loader=new GeneralImageLoader(this.darkName, "rawLinearImage", true, this.darkFile, 1.0, 1.0, 1.0, false, LightFrameCalibrator.processingLabel, fileType, forceMono, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0, LightFrameCalibrator.noArgs, LightFrameCalibrator.defaultMode, null, false, false, false, 1.0, 1.0, null, false, WorkerPools.loaderSetting, null, null, null, "getComposition", false, 0.0, TalbeVik.frameTypeNames[8], false, null, false);
loader.execute();
while (!loader.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
loader.cancel(true);
loader=null;
return null;
}
}
try {
masterDark=(Object[]) loader.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
loader=null;
if (this.isCancelled()) {
return null;
}
}
// If any one of slots 39 to 41 is missing, the full dark analysis runs.
if ((masterDark[39]==null)|(masterDark[40]==null)|(masterDark[41]==null)) {
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceBW=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceBW=true;
}
ConsolePanel.writeLine("2) CALIBRATE: analysing MasterDark...");
String applyMonochromePostSubtraction="no";
String monoType="RGGB";
String fileName=this.darkFile.toString();
if (this.isCancelled()) {
return null;
}
for (int hhFSb=0; hhFSb<data.length; hhFSb++) {
if (this.isCancelled()) {
return null;
}
if (WorkerPools.frameTypeOf(( (String) data[hhFSb][1]).toString()).equals(TalbeVik.frameTypeNames[8])) {
String currentName=(( (File) data[hhFSb][2]).toString());
if (fileName.equals(currentName)) {
applyMonochromePostSubtraction=(String) data[hhFSb][15];
break;
}
}
}
if (applyMonochromePostSubtraction.equals("no")==false && applyMonochromePostSubtraction.equals("yes")==false) {
monoType=applyMonochromePostSubtraction;
applyMonochromePostSubtraction="yes";
}
if (forceBW==true) {
applyMonochromePostSubtraction="yes";
monoType=fileType;
if (monoType.equals(TalbeVik.patternNames[0])) {
monoType="RGGB";
}
}
if (this.isCancelled()) {
return null;
}
NoiseEstimateWorker noiseWorker=new NoiseEstimateWorker(masterDark, applyMonochromePostSubtraction, monoType);
WorkerPools.analysisExecutor.submit(noiseWorker);

// wait
while (!noiseWorker.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
noiseWorker.cancel(true);
noiseWorker=null;
return null;
}
}

// get result
Object[][] result= null;
try {
result=(Object[][]) noiseWorker.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
monoType=null;
fileName=null;
fileName=null;
noiseWorker=null;
double[] bias=new double[result.length];
// Slot 40 gets the mean deviation of each channel, as a master dark's SIGMA cards fill it.
double[] medians=new double[result.length];
double[] sigmas=new double[result.length];
// Columns 1, 2 and 3 of each result row fill slots 39, 40 and 41 in that order.
for (int p=0; p<result.length; p++) {
bias[p]=(Double) result[p][1];
medians[p]=(Double) result[p][2];
sigmas[p]=(Double) result[p][3];
}
masterDark[39]=(Object) bias;
masterDark[40]=(Object) medians;
masterDark[41]=(Object) sigmas;
bias=null;
medians=null;
sigmas=null;
result= null;
ConsolePanel.writeLine("2) CALIBRATE: MasterDark analysed");
}
// With both masters present, slot 39 is compared channel by channel; a bias value at or above the
// dark's only writes a warning, and calibration goes on.
if ((this.darkFile!=null)&&(this.biasFile!=null)) {
double[] bias=(double[]) masterBias[39];
double[] medians=(double[]) masterDark[39];
int channels=bias.length;
for (int i_10=0; i_10<channels; i_10++) {
if (bias[i_10]>=medians[i_10]) {
ConsolePanel.writeLine("2) CALIBRATE: WARNING !!! we have detected a possible sensor offset issue between the MasterBias and the Masterdark !"+System.lineSeparator()+"2) CALIBRATE: WARNING !!! the MasterBias has a median value of: "+ScientificFormatter.formatScientific(bias[i_10], 10)+" for channel "+(i_10+1)+System.lineSeparator()+"2) CALIBRATE: WARNING !!! the MasterDark has a median value of: "+ScientificFormatter.formatScientific(medians[i_10], 10)+" for channel "+(i_10+1)+System.lineSeparator()+"2) CALIBRATE: WARNING !!! normally, the median value of the MasterDark should be the same or larger than the median value of the MasterBias"+System.lineSeparator()+"2) CALIBRATE: WARNING !!! because a dark should always contain the entire bias signal plus the dark current and possible amp glow signals"+System.lineSeparator()+"2) CALIBRATE: WARNING !!! some CMOS sensors however exhibit this behaviour due to CMOS technology.");
}
}
bias=null;
medians=null;
}
// As with the bias, the file is recorded only once load and analysis are done.
masterDarkFile=this.darkFile;
this.frameWidth=((BufferedImage) masterDark[1]).getWidth();
this.frameHeight=((BufferedImage) masterDark[1]).getHeight();
this.channelCount=((BufferedImage) masterDark[1]).getRaster().getNumBands();
this.pixelCount=this.frameWidth*this.frameHeight;
boolean differentDimensions=false;
differentDimensions=(this.frameWidth!=lightWidth)|(this.frameHeight!=lightHeight);
if (differentDimensions==true) {
JTextArea messageLabelTextArea=new JTextArea();
messageLabelTextArea.append(" Dark calibration is not possible due to different frame dimensions"+System.lineSeparator());
messageLabelTextArea.append(" the light to be calibrated has a dimension of: "+lightWidth+" x "+lightHeight+System.lineSeparator());
messageLabelTextArea.append(" the calibration frame has a dimension of: "+this.frameWidth+" x "+this.frameHeight+System.lineSeparator());
WarningDialog masterFlatExceedsDirectoryStorageLimit=new WarningDialog();
masterFlatExceedsDirectoryStorageLimit.showWarning(messageLabelTextArea);
masterFlatExceedsDirectoryStorageLimit=null;
messageLabelTextArea=null;
return null;
}
}
if (this.isCancelled()) {
return null;
}
setProgress(10);
if (this.flatFile!=null) {
if (this.flatFile!=masterFlatFile) {
masterFlat=null;
pedestalLevel=0;
if (this.adaptivePedestal==true) {
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal re-initialized at: 0");
}
pedestalIterations=0;
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceMono=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceMono=true;
}
GeneralImageLoader loader=new GeneralImageLoader(this.flatName, "rawLinearImage", true, this.flatFile, 1.0, 1.0, 1.0, false, LightFrameCalibrator.processingLabel, fileType, forceMono, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0, LightFrameCalibrator.noArgs, LightFrameCalibrator.defaultMode, null, false, false, false, 1.0, 1.0, null, false, WorkerPools.loaderSetting, null, null, null, "getComposition", false, 0.0, TalbeVik.frameTypeNames[7], false, null, false);
loader.execute();
while (!loader.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
loader.cancel(true);
loader=null;
return null;
}
}
try {
masterFlat=(Object[]) loader.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
loader=null;
if (this.isCancelled()) {
return null;
}
}
// Slot 5 is computed once per cached flat.
if (masterFlat[5]==null) {
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceBW=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceBW=true;
}
ConsolePanel.writeLine("2) CALIBRATE: analysing MasterFlat for normalization of flat-field correction...");
if (this.isCancelled()) {
return null;
}
String applyMonochromePostSubtraction="no";
String monoType="RGGB";
String fileName=this.flatFile.toString();
for (int hhFSb=0; hhFSb<data.length; hhFSb++) {
if (this.isCancelled()) {
return null;
}
if (WorkerPools.frameTypeOf(( (String) data[hhFSb][1]).toString()).equals(TalbeVik.frameTypeNames[7])) {
String currentName=(( (File) data[hhFSb][2]).toString());
if (fileName.equals(currentName)) {
applyMonochromePostSubtraction=(String) data[hhFSb][15];
break;
}
}
}
if (applyMonochromePostSubtraction.equals("no")==false && applyMonochromePostSubtraction.equals("yes")==false) {
monoType=applyMonochromePostSubtraction;
applyMonochromePostSubtraction="yes";
}
if (forceBW==true) {
applyMonochromePostSubtraction="yes";
monoType=fileType;
if (monoType.equals(TalbeVik.patternNames[0])) {
monoType="RGGB";
}
}
if (this.isCancelled()) {
return null;
}
double[] medians=null;
// By this point applyMonochromePostSubtraction is either yes or no, so exactly one of these two
// calls fills slot 5.
if (applyMonochromePostSubtraction.equals("yes")) {
medians=CalibrationPanel.extractBayerChannels(((BufferedImage) masterFlat[1]),monoType);
} else if (applyMonochromePostSubtraction.equals("no")) {
medians=CalibrationPanel.computeChannelMeans(((BufferedImage) masterFlat[1]));
}
masterFlat[5]=(Object) medians;
monoType=null;
fileName=null;
fileName=null;
medians=null;
}
// Read on every run, whether slot 5 was just computed or came from the cache.
this.flatMedians=(double[]) masterFlat[5];
if (this.isCancelled()) {
return null;
}
masterFlatFile=this.flatFile;
this.frameWidth=((BufferedImage) masterFlat[1]).getWidth();
this.frameHeight=((BufferedImage) masterFlat[1]).getHeight();
this.channelCount=((BufferedImage) masterFlat[1]).getRaster().getNumBands();
this.pixelCount=this.frameWidth*this.frameHeight;
boolean differentDimensions=false;
differentDimensions=(this.frameWidth!=lightWidth)|(this.frameHeight!=lightHeight);
if (differentDimensions==true) {
JTextArea messageLabelTextArea=new JTextArea();
messageLabelTextArea.append(" Flat field calibration is not possible due to different frame dimensions"+System.lineSeparator());
messageLabelTextArea.append(" the light to be calibrated has a dimension of: "+lightWidth+" x "+lightHeight+System.lineSeparator());
messageLabelTextArea.append(" the calibration frame has a dimension of: "+this.frameWidth+" x "+this.frameHeight+System.lineSeparator());
WarningDialog masterFlatExceedsDirectoryStorageLimit=new WarningDialog();
masterFlatExceedsDirectoryStorageLimit.showWarning(messageLabelTextArea);
masterFlatExceedsDirectoryStorageLimit=null;
messageLabelTextArea=null;
return null;
}
// Besides its size, the flat must have one value per light channel, or flat calibration is
// refused.
if (this.flatMedians.length!=this.lightChannels) {
JTextArea messageLabelTextArea=new JTextArea();
messageLabelTextArea.append(" Flat field calibration is not possible"+System.lineSeparator());
messageLabelTextArea.append(" The masterflat and the light frame aren't compatible"+System.lineSeparator());
messageLabelTextArea.append(" The masterflat has "+this.flatMedians.length+" channels and "+System.lineSeparator());
messageLabelTextArea.append(" the light frame has "+this.lightChannels+" channels."+System.lineSeparator());
WarningDialog masterFlatExceedsDirectoryStorageLimit=new WarningDialog();
masterFlatExceedsDirectoryStorageLimit.showWarning(messageLabelTextArea);
masterFlatExceedsDirectoryStorageLimit=null;
messageLabelTextArea=null;
return null;
}
}
if (this.isCancelled()) {
return null;
}
setProgress(20);
if (this.bpmFile!=null) {
// The map has no analysis step, and reloading it does not reset the pedestal.
if (this.bpmFile!=lastBpmFile) {
bpmFrame=null;
String fileType=TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
boolean forceMono=false;
if (TalbeVik.forceCfaCheckBox.isSelected()) {
forceMono=true;
}
GeneralImageLoader loader=new GeneralImageLoader(this.bpmName, "rawLinearImage", true, this.bpmFile, 1.0, 1.0, 1.0, false, LightFrameCalibrator.processingLabel, fileType, forceMono, false, false, null, null, false, null, null, false, null, null, false, null, null, false, (Object[][][]) null, 0, LightFrameCalibrator.noArgs, LightFrameCalibrator.defaultMode, null, false, false, false, 1.0, 1.0, null, false, WorkerPools.loaderSetting, null, null, null, "getComposition", false, 0.0, TalbeVik.frameTypeNames[6], false, null, false);
loader.execute();
while (!loader.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
loader.cancel(true);
loader=null;
return null;
}
}
try {
bpmFrame=(Object[]) loader.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
loader=null;
if (this.isCancelled()) {
return null;
}
}
// The map's band count decides below whether the map pass runs at all.
lastBpmFile=this.bpmFile;
this.frameWidth=((BufferedImage) bpmFrame[1]).getWidth();
this.frameHeight=((BufferedImage) bpmFrame[1]).getHeight();
this.pixelCount=this.frameWidth*this.frameHeight;
this.channelCount=((BufferedImage) bpmFrame[1]).getRaster().getNumBands();
boolean differentDimensions=false;
differentDimensions=(this.frameWidth!=lightWidth)|(this.frameHeight!=lightHeight);
if (differentDimensions==true) {
JTextArea messageLabelTextArea=new JTextArea();
messageLabelTextArea.append(" BPM calibration is not possible due to different frame dimensions"+System.lineSeparator());
messageLabelTextArea.append(" the light to be calibrated has a dimension of: "+lightWidth+" x "+lightHeight+System.lineSeparator());
messageLabelTextArea.append(" the calibration frame has a dimension of: "+this.frameWidth+" x "+this.frameHeight+System.lineSeparator());
WarningDialog masterFlatExceedsDirectoryStorageLimit=new WarningDialog();
masterFlatExceedsDirectoryStorageLimit.showWarning(messageLabelTextArea);
masterFlatExceedsDirectoryStorageLimit=null;
messageLabelTextArea=null;
return null;
}
}
if (this.isCancelled()) {
return null;
}
setProgress(25);

// calibrate in 32 bit floats as soon as one of the frames holds float data
if (((BufferedImage) this.frameData[1]).getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_FLOAT) {
this.is32Bit=true;
}
if ((this.biasFile!=null)&&(masterBias!=null)&&(((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_FLOAT)) {
this.is32Bit=true;
}
if ((this.darkFile!=null)&&(masterDark!=null)&&(((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_FLOAT)) {
this.is32Bit=true;
}
if ((this.flatFile!=null)&&(masterFlat!=null)&&(((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType()==DataBuffer.TYPE_FLOAT)) {
this.is32Bit=true;
}
// Float data in the light or in any master in use switches the whole run to floats, so every frame
// below is brought to TYPE_FLOAT with a maximum of 1.0.
if (this.is32Bit==true) {
ConsolePanel.writeLine("2) CALIBRATE: performing calibration in 32bits normalized floats...");
// A frame is converted when it is not float or its maximum is not exactly 1.0; a float frame that
// already peaks at 1.0 is left as it is.
if ((((BufferedImage) this.frameData[1]).getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_FLOAT)|(Statistics.maxPixelValue(frameData)!=1.0)) {
ConsolePanel.writeLine("2) CALIBRATE: converting data to 32bits normalized floats...");
// Converts on WorkerPools.conversionExecutor to TYPE_FLOAT with target 1.0; the returned array
// replaces frameData.
ImageConversionWorker converter = new ImageConversionWorker(this.frameData, DataBuffer.TYPE_FLOAT,1.0,true);
WorkerPools.conversionExecutor.submit(converter);
while (!converter.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
converter.cancel(true);
converter=null;
return null;
}
}
try {
this.frameData=(Object[]) converter.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (java.util.concurrent.ExecutionException e) {
// Only these conversion waits show an error dialog when they fail; the other waits just cancel.
WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
converter=null;
// frameScale follows the converted light.
this.frameScale=Statistics.maxPixelValue(this.frameData);
}
// Converted masters replace the static caches, so later lights with the same files reuse the float
// versions.
if ((this.biasFile!=null)&&(masterBias!=null)&&((((BufferedImage) masterBias[1]).getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_FLOAT)|(Statistics.maxPixelValue(masterBias)!=1.0))) {
ConsolePanel.writeLine("2) CALIBRATE: converting MasterBias to 32bits normalized floats...");
ImageConversionWorker converter = new ImageConversionWorker(masterBias, DataBuffer.TYPE_FLOAT,1.0,true);
WorkerPools.conversionExecutor.submit(converter);
while (!converter.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
converter.cancel(true);
converter=null;
return null;
}
}
try {
masterBias=(Object[]) converter.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (java.util.concurrent.ExecutionException e) {
WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
converter=null;
}
if ((this.darkFile!=null)&&(masterDark!=null)&&((((BufferedImage) masterDark[1]).getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_FLOAT)|(Statistics.maxPixelValue(masterDark)!=1.0))) {
ConsolePanel.writeLine("2) CALIBRATE: converting MasterDark to 32bits normalized floats...");
ImageConversionWorker converter = new ImageConversionWorker(masterDark, DataBuffer.TYPE_FLOAT,1.0,true);
WorkerPools.conversionExecutor.submit(converter);
while (!converter.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
converter.cancel(true);
converter=null;
return null;
}
}
try {
masterDark=(Object[]) converter.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (java.util.concurrent.ExecutionException e) {
WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
converter=null;
}
if ((this.flatFile!=null)&&(masterFlat!=null)&&((((BufferedImage) masterFlat[1]).getRaster().getDataBuffer().getDataType()!=DataBuffer.TYPE_FLOAT)|(Statistics.maxPixelValue(masterFlat)!=1.0))) {
ConsolePanel.writeLine("2) CALIBRATE: converting MasterFlat to 32bits normalized floats...");
ImageConversionWorker converter = new ImageConversionWorker(masterFlat, DataBuffer.TYPE_FLOAT,1.0,true);
WorkerPools.conversionExecutor.submit(converter);
while (!converter.isDone()) {
try {
Thread.sleep(100);
} catch (InterruptedException e) {
;
}
if (this.isCancelled()) {
converter.cancel(true);
converter=null;
return null;
}
}
try {
masterFlat=(Object[]) converter.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (java.util.concurrent.ExecutionException e) {
WorkerErrorDialog.showWorkerError(e, new String("ImageObjectConverterWorker"));
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
converter=null;
}
}
// Splits frameHeight into threadCount row bands of height frameHeight/threadCount + 1, with the
// last band cut at frameHeight. For 1000 rows and 8 threads the bands are 126 rows long, start at
// 0, 126, ... 882, and the last ends at 1000. When there are more threads than rows, late bands
// start above their capped end.
final int division=TalbeVik.threadCount;
int workLoad = (frameHeight/ division) + 1;
int[][] subdivision=new int[division][2];
for (int i_16=0; i_16<division; i_16++) {
subdivision[i_16][0]=i_16*workLoad;
subdivision[i_16][1]=(i_16*workLoad)+workLoad;
if (subdivision[i_16][1]>frameHeight) {
subdivision[i_16][1]=frameHeight;
}
}
if (this.isCancelled()) {
return null;
}
// At most one branch runs, chosen by which of bias, dark and flat are set; with none set, no
// branch runs. The bad pixel map pass below does not depend on this choice.
if ((this.biasFile!=null)&&(this.darkFile==null)&&(this.flatFile==null)) {
// Pedestal loop: if a pass clips more than 100 pixels inside the crop and a master dark is set for this light, pedestalLevel rises and the
// pass repeats, at most 3 times per master set, since the count is static. One pass with 100 or
// fewer clips settles the pedestal, and the next pass ends the loop, so an adaptive run takes at
// least two passes.
for (boolean repeat=true; repeat==true;) {
// In this branch darkFile is null, so no raise can happen: an adaptive run makes two passes and
// any other run makes one.
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
// One FrameSubtractWorker per row band on TalbeVik.workerExecutor, each given this object and its
// row range; every band of a pass finishes before the clip count is read.
FrameSubtractWorker[] threads = new FrameSubtractWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new FrameSubtractWorker(this,subdivision[i_16][0],subdivision[i_16][1]);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
// Waits on the workers in order, polling every 50 ms; only the first worker's progress moves the
// bar, mapped from 0..100 to 25..95, so a progress of 50 shows as 60.
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
// An interrupt here cancels every unfinished worker and ends calibrate without cancelling this
// worker.
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
// A failed worker cancels this worker, and the check below then cancels the remaining ones.
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)&(this.darkFile!=null)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
// The raise is 8 times slot 40 of the dark, its mean deviation: the single channel for mono, the
// middle channel for three bands, and the mean of channels 1 and 2 for four bands. This needs a
// master dark.
double[] medians=(double[]) masterDark[40];
// A four-band dark with slot 40 {a, 0.002, 0.004, d} raises the pedestal by (0.002 + 0.004)/2*8 =
// 0.024; any other band count still uses up a raise but adds nothing.
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
// Reaching the cap marks the pedestal settled, so the next pass is the last one.
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
// The first pass without a raise only settles the pedestal, and a second such pass stops the loop,
// so every adaptive run repeats its final pass once.
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
} else if ((this.biasFile==null)&&(this.darkFile!=null)&&(this.flatFile==null)) {
// Pass loop for a dark alone, with DifferenceWorker bands.
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
DifferenceWorker[] threads = new DifferenceWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new DifferenceWorker(this,subdivision[i_16][0],subdivision[i_16][1]);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
// Unlike the bias branch, there is no darkFile test here, since the dark is always set in this
// branch.
if ((pedestalIterations<3)&(this.clippedCount>100)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
} else if ((this.biasFile!=null)&&(this.darkFile!=null)&&(this.flatFile==null)) {
// The curve workers get precomputedCurve, or, when autoCurve is on and none was given, the curve
// DarkScaler builds from bias slot 39, dark slots 39 and 41, dark slots 18 and 17 and the pedestal
// range, in that argument order.
double[] curveOf_scaledRatioScaleFactors=this.precomputedCurve;
this.curve=this.precomputedCurve;
if ((this.autoCurve==true)&(this.precomputedCurve==null)) {
double[] bias=(double[]) masterBias[39];
double[] medians=(double[]) masterDark[39];
double[] stDevs=(double[]) masterDark[41];
double scale1=(Double) masterDark[17];
double scale2=(Double) masterDark[18];
DarkScaler curveBuilder = new DarkScaler(this,bias,medians,stDevs,scale2,this.pedestalMin,scale1,this.pedestalMax);
TalbeVik.workerExecutor.submit(curveBuilder);
// An interrupt during this wait cancels DarkScaler and ends calibrate.
while (!curveBuilder.isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (curveBuilder!=null) {
if (!(curveBuilder.isDone())) {
curveBuilder.cancel(true);
}
curveBuilder=null;
}
return null;
}
}
try {
curveOf_scaledRatioScaleFactors=(double[]) curveBuilder.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
curveBuilder=null;
this.curve=curveOf_scaledRatioScaleFactors;
bias=null;
medians=null;
stDevs=null;
}
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
CurveCorrectionWorker[] threads = new CurveCorrectionWorker [division];
for (int i_16=0; i_16<division; i_16++) {
// Each CurveCorrectionWorker gets autoCurve and the chosen curve, which is null when autoCurve is
// off and no curve was given.
threads[i_16]=new CurveCorrectionWorker(this,subdivision[i_16][0],subdivision[i_16][1],this.autoCurve,curveOf_scaledRatioScaleFactors);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
} else if ((this.biasFile==null)&&(this.darkFile==null)&&(this.flatFile!=null)) {
// Stores the light's current maximum in slot 23 and copies it into frameScale before the flat
// pass.
this.frameData[23]=Statistics.maxPixelValue(this.frameData);
this.frameScale=(Double) this.frameData[23];
// The constructor turns adaptivePedestal off when there is neither bias nor dark, so this loop
// always runs exactly one pass.
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
ScaledRatioWorker[] threads = new ScaledRatioWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new ScaledRatioWorker(this,subdivision[i_16][0],subdivision[i_16][1]);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
// Only the field is cleared here; the cached values stay in masterFlat slot 5.
flatMedians=null;
} else if ((this.biasFile!=null)&&(this.darkFile==null)&&(this.flatFile!=null)) {
this.frameData[23]=Statistics.maxPixelValue(this.frameData);
this.frameScale=(Double) this.frameData[23];
// darkFile is null in this branch, so the raise cannot fire and an adaptive run makes two passes.
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
ScaledDivideWorker[] threads = new ScaledDivideWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new ScaledDivideWorker(this,subdivision[i_16][0],subdivision[i_16][1]);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)&(this.darkFile!=null)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
flatMedians=null;
} else if ((this.biasFile==null)&&(this.darkFile!=null)&&(this.flatFile!=null)) {
this.frameData[23]=Statistics.maxPixelValue(this.frameData);
this.frameScale=(Double) this.frameData[23];
// Same pass rules as the dark-only loop, with ScaledDifferenceWorker bands.
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
ScaledDifferenceWorker[] threads = new ScaledDifferenceWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new ScaledDifferenceWorker(this,subdivision[i_16][0],subdivision[i_16][1]);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
flatMedians=null;
} else if ((this.biasFile!=null)&&(this.darkFile!=null)&&(this.flatFile!=null)) {
// Combines the slot 23 setup of the flat branches with the curve choice of the bias-plus-dark
// branch before running ScaledCurveCorrectionWorker passes.
this.frameData[23]=Statistics.maxPixelValue(this.frameData);
this.frameScale=(Double) this.frameData[23];
double[] curveOf_scaledRatioScaleFactors=this.precomputedCurve;
this.curve=this.precomputedCurve;
if ((this.autoCurve==true)&(this.precomputedCurve==null)) {
double[] bias=(double[]) masterBias[39];
double[] medians=(double[]) masterDark[39];
double[] stDevs=(double[]) masterDark[41];
double scale1=(Double) masterDark[17];
double scale2=(Double) masterDark[18];
DarkScaler curveBuilder = new DarkScaler(this,bias,medians,stDevs,scale2,this.pedestalMin,scale1,this.pedestalMax);
TalbeVik.workerExecutor.submit(curveBuilder);
while (!curveBuilder.isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (curveBuilder!=null) {
if (!(curveBuilder.isDone())) {
curveBuilder.cancel(true);
}
curveBuilder=null;
}
return null;
}
}
try {
curveOf_scaledRatioScaleFactors=(double[]) curveBuilder.get();
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
curveBuilder=null;
this.curve=curveOf_scaledRatioScaleFactors;
bias=null;
medians=null;
stDevs=null;
}
for (boolean repeat=true; repeat==true;) {
this.clippedCount=0;
if (this.adaptivePedestal==false) {
pedestalSettled=true;
}
ScaledCurveCorrectionWorker[] threads = new ScaledCurveCorrectionWorker [division];
for (int i_16=0; i_16<division; i_16++) {
threads[i_16]=new ScaledCurveCorrectionWorker(this,subdivision[i_16][0],subdivision[i_16][1],this.autoCurve,curveOf_scaledRatioScaleFactors);
TalbeVik.workerExecutor.submit(threads[i_16]);
}
for (int i_16=0; i_16<threads.length; i_16++) {
while (!threads[i_16].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (i_16==0) {
setProgress((int) ((threads[i_16].getProgress()*0.70)+25));
}
}
try {
threads[i_16].get();
threads[i_16]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
if (this.adaptivePedestal==true) {
if ((pedestalIterations<3)&(this.clippedCount>100)) {
int channels=0;
pedestalIterations=pedestalIterations+1;
double[] medians=(double[]) masterDark[40];
channels=medians.length;
if (channels==1) {
pedestal=medians[0]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==3) {
pedestal=medians[1]*8;
pedestalLevel=pedestalLevel+pedestal;
} else if (channels==4) {
pedestal=((medians[1]+medians[2])/2)*8;
pedestalLevel=pedestalLevel+pedestal;
}
pedestal=0;
channels=0;
ConsolePanel.writeLine("2) CALIBRATE: Adaptive Data Pedestal raised to: "+ScientificFormatter.formatScientific(pedestalLevel, 10));
if (pedestalIterations==3) {
pedestalSettled=true;
}
} else {
if (pedestalSettled==false) {
pedestalSettled=true;
} else {
repeat=false;
}
}
} else {
repeat=false;
}
}
flatMedians=null;
}

// prepare for bpm calibration
if (this.bpmFile!=null) {
// read the bad pixel map
this.samples=new int[this.pixelCount];
((BufferedImage) bpmFrame[1]).getRaster().getSamples(0,0,frameWidth,frameHeight,0,samples);
// With sigma 12, kernelSize becomes ceil(24) = 24, made odd as 25, so kernelRadius and
// kernelCenter are both 12.
this.sigma=12.0;
this.kernelSize=(int) Math.ceil(sigma*2.0);
// An even size gets one more, so the kernel has a middle sample.
if((kernelSize & 1) == 0) {
kernelSize++;
}
this.kernelRadius=(kernelSize-1)/2;
this.kernelCenter=(kernelSize-1)/2;
// build kernel
this.buildKernel(this.sigma);
if (this.isCancelled()) {
return null;
}
// The map is applied per light channel when its band count equals the light's or when it has a
// single band; any other band count skips the map pass. Both branches use only band 0 of the map.
if (this.channelCount == this.lightChannels) {
for (int j=0;j<this.lightChannels;j++) {
// A fresh array for each channel; the bands share it, and it is written back only after all of
// them have finished.
this.channelSamples=new double[this.pixelCount];
((BufferedImage) frameData[1]).getRaster().getSamples(0,0,frameWidth,frameHeight,j,channelSamples);
BadPixelMapCalibratorWorker[] threads = new BadPixelMapCalibratorWorker [division];
for (int k=0; k<division; k++) {
threads[k]=new BadPixelMapCalibratorWorker(this,subdivision[k][0],subdivision[k][1]);
TalbeVik.workerExecutor.submit(threads[k]);
}
for (int k=0; k<threads.length; k++) {
while (!threads[k].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (k==0) {
// For three channels, on channel 1 with worker progress 50, this gives 1/3*0.70 + 50*2/3*0.70 + 25
// ≈ 48.6, cast to 48.
setProgress((int) (((j/(double) this.lightChannels)*0.70)+((threads[k].getProgress()*((j+1)/(double) this.lightChannels))*0.70)+25));
}
}
try {
threads[k].get();
threads[k]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
// now write the corrected channel back
((BufferedImage) frameData[1]).getRaster().setSamples(0,0,frameWidth,frameHeight,j,channelSamples);
channelSamples=null;
}
} else if (this.channelCount == 1) {
for (int j=0;j<this.lightChannels;j++) {
this.channelSamples=new double[this.pixelCount];
((BufferedImage) frameData[1]).getRaster().getSamples(0,0,frameWidth,frameHeight,j,channelSamples);
BadPixelMapCalibratorWorker[] threads = new BadPixelMapCalibratorWorker [division];
for (int k=0; k<division; k++) {
threads[k]=new BadPixelMapCalibratorWorker(this,subdivision[k][0],subdivision[k][1]);
TalbeVik.workerExecutor.submit(threads[k]);
}
for (int k=0; k<threads.length; k++) {
while (!threads[k].isDone()) {
try {
Thread.sleep(50);
} catch (InterruptedException e) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
if (k==0) {
setProgress((int) (((j/(double) this.lightChannels)*0.70)+((threads[k].getProgress()*((j+1)/(double) this.lightChannels))*0.70)+25));
}
}
try {
threads[k].get();
threads[k]=null;
} catch (InterruptedException ignore) {
this.cancel(true);
} catch (ExecutionException e) {
this.cancel(true);
} catch (CancellationException ignore) {
this.cancel(true);
}
if (this.isCancelled()) {
if (threads!=null) {
for (int i1=0; i1<threads.length; i1++) {
if (threads[i1]!=null) {
if (!(threads[i1].isDone())) {
threads[i1].cancel(true);
}
threads[i1]=null;
}
}
threads=null;
}
return null;
}
}
threads=null;
// now write the corrected channel back
((BufferedImage) frameData[1]).getRaster().setSamples(0,0,frameWidth,frameHeight,j,channelSamples);
channelSamples=null;
}
}
// Drops the map buffers and the kernel once all channels are done.
channelSamples=null;
samples=null;
kernel=null;
}
subdivision=null;
return null;
}

/**
 * Runs on the event thread once calibrate ends: get rethrows a failure as ExecutionException,
 * which is shown in a dialog, while interrupts and cancellation pass silently.
 */
@Override
public void done() {
try {
this.get();
} catch (InterruptedException ignore) {
} catch (ExecutionException e) {
WorkerErrorDialog.showWorkerError(e, new String("LightFrameCalibration"));
} catch (CancellationException ignore) {
}
// Clears this instance's references; the static masters, the pedestal state and curve are kept.
this.frameData=null;
this.biasFile=null;
this.biasName=null;
this.darkFile=null;
this.darkName=null;
this.flatFile=null;
this.flatName=null;
this.bpmFile=null;
this.bpmName=null;
this.samples=null;
this.channelSamples=null;
this.kernel=null;
}

/**
 * Clamps a value to the range 0 to normalizeToValue. Only values below 0 are counted, and only
 * when flagClipping is set and the pixel lies strictly inside the crop: with cropLeft 10 and
 * cropRight 90, x from 11 to 89 counts. Values above the limit are capped without being counted.
 */
final double clampValue(double value, double normalizeToValue, boolean flagClipping, int xPixel, int yPixel) {
if (value<0) {
value=0;
// count clipped pixels inside the crop area
if ((flagClipping==true)&(xPixel>this.cropLeft)&(xPixel<this.cropRight)&(yPixel>this.cropTop)&(yPixel<this.cropBottom)) {
// The count is shared by all bands of a pass and read only after they have all finished.
this.clippedCount++;
}
} else if (value>normalizeToValue) {
value=normalizeToValue;
}
return value;
}

/**
 * Fills kernel with a triangle of height sigma over offsets -kernelRadius to +kernelRadius in
 * steps of 1/1000; kernelRadius must be set first. With radius and sigma 12 there are 24001
 * samples: kernel[0] and kernel[24000] are 0, kernel[6000] at offset -6 is 6, and kernel[12000] is
 * 12.
 */
private void buildKernel(double sigma) {
this.kernelSamplesPerUnit=1000.0;
// sample a triangular kernel at 1/kernelSamplesPerUnit steps
this.kernel=new double[(int) Math.ceil((kernelRadius*2.0*kernelSamplesPerUnit)+1.0)];
for (int j=0; j<this.kernel.length; j++) {
double width=-this.kernelRadius+(j/this.kernelSamplesPerUnit);
double deltaWidth=Math.abs(width);
// Offsets at or beyond sigma get 0, so the triangle ends where the offset's size reaches sigma.
if (deltaWidth<sigma) {
kernel[j]=sigma-deltaWidth;
} else {
kernel[j]=0.0;
}
}
}

/**
 * Background entry point of the SwingWorker; its null result is what get in done returns.
 */
@Override
protected Object doInBackground() {
return this.calibrate();
}
}
