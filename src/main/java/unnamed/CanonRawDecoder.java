/*
 * Decodes a CR2 raw file into a 16-bit, three-band interleaved raster and then into a
 * BufferedImage. A caller opens the file, calls describe to read the IFD chain, and calls
 * loadMetadata to copy geometry, slice layout, white balance scalars, color space id, raw data
 * offset and model into fields. decodeRaw then parses the lossless JPEG stream at that offset and
 * writes each sample into the band that its 2x2 CFA position selects. White balance, black level,
 * scaling, matrix conversion, output image, lookup and crop follow, and they share pixelData,
 * rasterData, the scale factors and outputImage, so their order matters.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.stream.FileImageInputStream;

/**
 * Decoder for Canon CR2 raw camera files.
 */
public class CanonRawDecoder
{
    /** Camera model to color matrix, CFA map and white level. */
    public final static Map cameraProfiles = new ConcurrentHashMap();

    /**
     * sRGB to XYZ matrix.
     */
    private static final double[][] xyzToSrgbMatrix = {
        {0.4124564, 0.3575761, 0.1804375},
        {0.2126729, 0.7151522, 0.0721750},
        {0.0193339, 0.1191920, 0.9503041}
    };

    /**
     * Adobe RGB to XYZ matrix.
     */
    private static final double[][] xyzToAdobeRgbMatrix = {
        {0.5767309, 0.1855540, 0.1881852},
        {0.2973769, 0.6273491, 0.0752741},
        {0.0270343, 0.0706872, 0.9911085}
    };

    /** Raw image data CFA pattern. */
    private static final int[] rggbPattern = {0, 1, 1, 2};
    /** Raw image data CFA pattern. */
    private static final int[] gbrgPattern = {1, 2, 0, 1};
    
    /** RandomAccessFile for CR2 image file. */
    public RandomAccessFile rafFile;
    /** FileImageInputStream for CR2 image file. */
    public FileImageInputStream imageStream;
    /** ImageDataInput, adapts raw input for CR2 data. */
    public ImageDataInput reader;
    /** CR2 byte order, read from first two bytes of file. */
    public short endianMark;

    /** IFD for CR2 metadata. */
    private Ifd[] ifds = new Ifd[5];
    
    /**
     * Raster width in pixels, from sensorInfo[1]; decodeRaw also uses it to bound slice widths and
     * drop columns past the right edge.
     */
    private int rawWidth;
    /**
     * Raster height from sensorInfo[2]; when it is odd, decodeRaw shifts decoded rows up by one.
     */
    private int rawHeight;
    /**
     * Copied from IFD 0 by loadMetadata; it is only read back through getIso.
     */
    private int iso;
    /**
     * Slice info from IFD 3. decodeRaw reads [1] as the width of each full slice and [2] as the
     * width of the last slice, then nulls the field, so a repeated decodeRaw sees no slicing.
     */
    private int[] sliceDimensions;
    /**
     * Camera scalars from the maker note; applyWhiteBalance reads indices 0 to 3 and divides each
     * by 1024.
     */
    private double[] whiteBalanceScale;
    /**
     * Sensor info array. [1] and [2] are the full width and height, [5] and [6] the left and top
     * borders, and [7] and [8] the last active column and row, as getActiveArea subtracts them
     * from width - 1 and height - 1.
     */
    private int[] imageGeometry;
    /**
     * 1 and 2 pick different matrices; any other value is handled like 1.
     */
    private int colorSpaceId;
    /**
     * File position of the lossless JPEG stream; both readPreviewQuality and decodeRaw require a
     * 0xFFD8 start marker there.
     */
    private long rawDataOffset;

    /**
     * Upper-cased, trimmed model string; it must equal a cameraProfiles key exactly for a profile
     * to be used.
     */
    private String cameraModel;
    
    /**
     * Loop counters kept as fields rather than locals. offsetIndex and scanIndex serve both
     * Huffman table parsing and row decoding in decodeRaw, and rowIndex and columnIndex serve
     * convertToSrgb.
     */
    private int componentIndex;
    private int rowIndex;
    private int columnIndex;
    private int blockIndex;
    private int lineIndex;
    private int sampleIndex;
    private int offsetIndex;
    private int scanIndex;

    /**
     * The four channel scales start at 1.0 and are multiplied in place by applyWhiteBalance and
     * normalizeLevels, so a second call to either compounds with the first.
     */
    private double redScale = 1.0f;
    private double greenScale = 1.0f;
    private double greenScale2 = 1.0f;
    private double blueScale = 1.0f;
    /**
     * 65535 / (saturationLevel - blackLevel), set by normalizeLevels and reported by
     * getNormalization.
     */
    private double normalizeFactor;
    /**
     * White level from the profile, or 2^nBits - 1, set during the scan header of decodeRaw.
     */
    private int saturationLevel;
    /**
     * Measured from the masked border by normalizeLevels, or 0; applyDenoise does nothing while it
     * is 0.
     */
    private int blackLevel;
    
    /**
     * Raster built by decodeRaw or taken from setImage; pixelData and floatPixels are views of its
     * buffer.
     */
    private WritableRaster rasterData;
    /** Interleaved pixel data from raster. */
    private short[] pixelData;


    /**
     * True only after setImage received a float buffer; open resets it, and interpolate uses it to
     * pick the float path.
     */
    private boolean isFloatData;
    /** Float pixel data from raster. */
    private float[] floatPixels;

    /**
     * Pattern name handed to PixelLevelAdjuster and to CfaHoleFixWorker; it is set by
     * detectCfaPattern and decodeRaw.
     */
    String cfaPattern = "";
    
    /**
     * Number of interleaved bands; decodeRaw sets it to 3.
     */
    int colorPlanes;
    
    /**
     * Shorts per raster row, colorPlanes * rawWidth, used to turn a row and column into a buffer
     * index.
     */
    private int stride;
    
    /**
     * Nine profile values scaled by 10000; while null, convertToSrgb skips the matrix step.
     */
    private int[] cameraMatrix = null;
    /**
     * Matrix chosen by selectColorSpace; convertToSrgb multiplies the camera matrix by it.
     */
    private double[][] colorMatrix;
    /**
     * Name that applyColorLookup compares to choose a lookup table and that convertColorSpace
     * passes to ImageFactory.
     */
    private String colorSpace = "";

    /** Buffered Image providing externally viewable and processable data. */
    private BufferedImage outputImage = null; // image data for output
    
    /**
     * Band index for each 2x2 CFA cell, in the order top-left, top-right, bottom-left,
     * bottom-right. With {0, 1, 1, 2}, named RGGB, the top-left sample goes to band 0 and the
     * bottom-right to band 2.
     */
    private int[] cfaMap;

    /** Data buffer type of the raster. */
    private int dataType;
    
    // Band data: offsets, numbers
    private int[] bandOffsets;


    /**
     * Band count of the raster built in decodeRaw, always equal to bandOffsets.length, which is 3.
     */
    private int bandCount;
    
    /**
     * Constructor for Canon CR2 decoder.
     * Stores custom color matrices and pattern values in static collection.
     */
    public CanonRawDecoder()
    {
        // Each entry holds three rows: nine matrix values scaled by 10000, a four-entry CFA map,
        // and a one-element white level where 0 makes decodeRaw use 2^nBits - 1. The map is
        // static, so every construction puts the same keys again and replaces the earlier arrays
        // with equal new ones.
        cameraProfiles.put("CANON EOS", new int[][] {
            {8197, -2000, -1118, -6714, 14335, 2592, -2536, 3178, 8266}, {0, 1, 1, 2}, {0}});

        // Consecutive keys often carry identical rows, but each put builds its own arrays, so
        // changing one entry's array does not affect another.
        cameraProfiles.put("CANON EOS-1D C", new int[][] {
            {6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846}, {0, 1, 1, 2}, {15438}});
        cameraProfiles.put("CANON EOS-1D X", new int[][] {
            {6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846}, {0, 1, 1, 2}, {15438}});
        cameraProfiles.put("CANON EOS-1D X MARK II", new int[][] {
            {7596, -978, -967, -4808, 12571, 2503, -1398, 2567, 5752}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS-1D", new int[][] {
            {6806, -179, -1020, -8097, 16415, 1687, -3267, 4236, 7690}, {0, 1, 1, 2}, {3616}});
        cameraProfiles.put("CANON EOS-1D MARK II", new int[][] {
            {6264, -582, -724, -8312, 15948, 2504, -1744, 1919, 8664}, {0, 1, 1, 2}, {3712}});
        cameraProfiles.put("CANON EOS-1D MARK II N", new int[][] {
            {6240, -466, -822, -8180, 15825, 2500, -1801, 1938, 8042}, {0, 1, 1, 2}, {3712}});
        cameraProfiles.put("CANON EOS-1D MARK III", new int[][] {
            {6291, -540, -976, -8350, 16145, 2311, -1714, 1858, 7326}, {0, 1, 1, 2}, {15280}});
        // A second row of {1, 2, 0, 1} matches gbrgPattern, so detectCfaPattern and decodeRaw
        // report GBRG for this key.
        cameraProfiles.put("CANON EOS-1D MARK IV", new int[][] {
            {6014, -220, -795, -4109, 12014, 2361, -561, 1824, 5787}, {1, 2, 0, 1}, {15280}});
        
        cameraProfiles.put("CANON EOS-1DS", new int[][] {
            {4374, 3631, -1743, -7520, 15212, 2472, -2892, 3632, 8161}, {0, 1, 1, 2}, {3616}});
        cameraProfiles.put("CANON EOS-1DS MARK II", new int[][] {
            {6517, -602, -867, -8180, 15926, 2378, -1618, 1771, 7633}, {0, 1, 1, 2}, {3712}});
        cameraProfiles.put("CANON EOS-1DS MARK III", new int[][] {
            {5859, -211, -930, -8255, 16017, 2353, -1732, 1887, 7448}, {0, 1, 1, 2}, {15280}});
        
        // Lookup uses the upper-cased model from loadMetadata, so a key matches only when it is
        // written in the same case.
        cameraProfiles.put("CANON EOS 100D", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        cameraProfiles.put("CANON EOS REBEL SL1", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        cameraProfiles.put("CANON EOS KISS X7", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        
        cameraProfiles.put("CANON EOS 200D", new int[][] {
            {7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS REBEL SL2", new int[][] {
            {7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS KISS X9", new int[][] {
            {7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 20DA", new int[][] {
            {14155, -5065, -1382, -6550, 14633, 2039, -1623, 1824, 6561}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 20D", new int[][] {
            {6599, -537, -891, -8071, 15783, 2424, -1983, 2234, 7462}, {0, 1, 1, 2}, {4095}});
        cameraProfiles.put("CANON EOS 30D", new int[][] {
            {6257, -303, -1000, -7880, 15621, 2396, -1714, 1904, 7046}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 350D DIGITAL", new int[][] {
            {6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        cameraProfiles.put("CANON EOS DIGITAL REBEL XT", new int[][] {
            {6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        cameraProfiles.put("CANON EOS KISS DIGITAL N", new int[][] {
            {6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        cameraProfiles.put("CANON EOS 40D", new int[][] {
            {6071, -747, -856, -7653, 15365, 2441, -2025, 2553, 7315}, {0, 1, 1, 2}, {16224}});
        cameraProfiles.put("CANON EOS 400D DIGITAL", new int[][] {
            {7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        cameraProfiles.put("CANON EOS DIGITAL REBEL XTI", new int[][] {
            {7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        cameraProfiles.put("CANON EOS KISS DIGITAL X", new int[][] {
            {7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        cameraProfiles.put("CANON EOS 450D", new int[][] {
            {5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        cameraProfiles.put("CANON EOS REBEL XSI", new int[][] {
            {5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        cameraProfiles.put("CANON EOS KISS X2", new int[][] {
            {5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        cameraProfiles.put("CANON EOS 5D", new int[][] {
            {6347, -479, -972, -8297, 15954, 2480, -1968, 2131, 7649}, {0, 1, 1, 2}, {3692}});
        cameraProfiles.put("CANON EOS 5D MARK II", new int[][] {
            {4716, 603, -830, -7798, 15474, 2480, -1496, 1937, 6651}, {1, 2, 0, 1}, {15600}});
        cameraProfiles.put("CANON EOS 5D MARK III", new int[][] {
            {6722, -635, -963, -4287, 12460, 2028, -908, 2162, 5668}, {0, 1, 1, 2}, {15488}});
        // A white level of 0 here means decodeRaw falls back to the full range of the stream's bit
        // depth, for example 16383 for 14 bits.
        cameraProfiles.put("CANON EOS 5D MARK IV", new int[][] {
            {6446, -366, -864, -4436, 12204, 2513, -952, 2496, 6348}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 5DS", new int[][] {
            {6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610}, {0, 1, 1, 2}, {15510}});
        cameraProfiles.put("CANON EOS 5DS R", new int[][] {
            {6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610}, {0, 1, 1, 2}, {15510}});
        cameraProfiles.put("CANON EOS 50D", new int[][] {
            {4920, 616, -593, -6493, 13964, 2784, -1774, 3178, 7005}, {1, 2, 0, 1}, {15763}});
        cameraProfiles.put("CANON EOS 500D", new int[][] {
            {4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        cameraProfiles.put("CANON EOS REBEL T1I", new int[][] {
            {4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        cameraProfiles.put("CANON EOS KISS X3", new int[][] {
            {4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        cameraProfiles.put("CANON EOS 550D", new int[][] {
            {6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        cameraProfiles.put("CANON EOS REBEL T2I", new int[][] {
            {6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        cameraProfiles.put("CANON EOS KISS X4", new int[][] {
            {6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        cameraProfiles.put("CANON EOS 6D", new int[][] {
            {7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758}, {0, 1, 1, 2}, {15490}});
        cameraProfiles.put("CANON EOS 6D Mark II", new int[][] {
            {6875, -970, -932, -4691, 12459, 2501, -874, 1953, 5809}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 60D", new int[][] {
            {6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051}, {1, 2, 0, 1}, {12279}});
        cameraProfiles.put("CANON EOS 60DA", new int[][] {
            {6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051}, {1, 2, 0, 1}, {12279}});
        cameraProfiles.put("CANON EOS 600D", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS REBEL T3I", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS KISS X5", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS 650D", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        cameraProfiles.put("CANON EOS REBEL T4I", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        cameraProfiles.put("CANON EOS KISS X6I", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        cameraProfiles.put("CANON EOS 7D", new int[][] {
            {6844, -996, -856, -3876, 11761, 2396, -593, 1772, 6198}, {1, 2, 0, 1}, {13584}});
        
        cameraProfiles.put("CANON EOS 70D", new int[][] {
            { 7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758 }, { 0, 1, 1, 2 },{ 15303 } });
        cameraProfiles.put("CANON EOS 77D", new int[][] {
            { 7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758 }, { 0, 1, 1, 2 },{ 15303 } });
        
        cameraProfiles.put("CANON EOS 7D MARK II", new int[][] {
            {7268, -1082, -969, -4186, 11839, 2663, -825, 2029, 5839}, {0, 1, 1, 2}, {13584}});
        cameraProfiles.put("CANON EOS 700D", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        cameraProfiles.put("CANON EOS REBEL T5I", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        cameraProfiles.put("CANON EOS KISS X7I", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        cameraProfiles.put("CANON EOS 750D", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        cameraProfiles.put("CANON EOS REBEL T6I", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        cameraProfiles.put("CANON EOS KISS X8I", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        cameraProfiles.put("CANON EOS 760D", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        cameraProfiles.put("CANON EOS REBEL T6S", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        cameraProfiles.put("CANON EOS 8000D", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        cameraProfiles.put("CANON EOS 80D", new int[][] {
            { 7457, -671, -937, -4849, 12495, 2643, -1213, 2354, 5492 }, { 0, 1, 1, 2 },{ 0 } });
        cameraProfiles.put("CANON EOS 800D", new int[][] {
            { 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 }, { 0, 1, 1, 2 },{ 0 } });
        cameraProfiles.put("CANON EOS REBEL T7I", new int[][] {
            { 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 }, { 0, 1, 1, 2 },{ 0 } });
        cameraProfiles.put("CANON EOS KISS X9I", new int[][] {
            { 6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601 }, { 0, 1, 1, 2 },{ 0 } });
        cameraProfiles.put("CANON EOS 1000D", new int[][] {
            {6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        cameraProfiles.put("CANON EOS REBEL XS", new int[][] {
            {6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        cameraProfiles.put("CANON EOS KISS F", new int[][] {
            {6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        cameraProfiles.put("CANON EOS 1100D", new int[][] {
            {6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        cameraProfiles.put("CANON EOS REBEL T3", new int[][] {
            {6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        cameraProfiles.put("CANON EOS KISS X50", new int[][] {
            {6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        cameraProfiles.put("CANON EOS 1200D", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        cameraProfiles.put("CANON EOS REBEL T5", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        cameraProfiles.put("CANON EOS KISS X70", new int[][] {
            {6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        cameraProfiles.put("CANON EOS 1300D", new int[][] {
            {6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS REBEL T6", new int[][] {
            {6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS KISS X80", new int[][] {
            {6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        cameraProfiles.put("CANON EOS 1500D", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS REBEL T7", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS KISS X90", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS 2000D", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        
        cameraProfiles.put("CANON EOS 3000D", new int[][] {
            {6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS M", new int[][] {
            {6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        cameraProfiles.put("CANON EOS M3", new int[][] {
            {6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS M5", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS M6", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        
        cameraProfiles.put("CANON EOS M10", new int[][] {
            {6400, -480, -888, -5294, 13416, 2047, -1296, 2203, 6137}, {0, 1, 1, 2}, {0}});
        
        cameraProfiles.put("CANON EOS M100", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        cameraProfiles.put("CANON EOS M50", new int[][] {
            {8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        
    }
    
    /**
     * Open the raw image file and prepare the input stream.
     * 
     * @param imageFile for Canon CR2 format image
     * @throws java.io.FileNotFoundException if the image file can't be found
     */
    public void open(File imageFile) throws FileNotFoundException
    {
        // Reset so that an instance reused after a float setImage decodes into shorts again.
        isFloatData = false;
        // Opens the file read-only; a missing file raises FileNotFoundException before any field
        // below is assigned.
        rafFile = new RandomAccessFile(imageFile, "r");
        imageStream = new FileImageInputStream(rafFile);
        // Every later read goes through this adapter, which offers seeking, a byte order setting
        // and a Huffman mode for entropy-coded data.
        reader = new ImageStreamAdapter(imageStream);
    }
    
    /**
     * Assigns IFD readers for CR2 images.
     * Returns a text description of the IFD information read from the Canon CR2 image.
     * @return text description of CR2 IFD information.
     * @throws java.io.IOException if an I/O error occurs
     */
    public String describe() throws IOException
    {
        // By the TIFF layout, the first IFD offset follows the 2-byte byte-order mark and the
        // 2-byte magic, which puts it at byte 4.
        final int cr2OffsetWord = 4;
        final int cr2Ifd0Offset = 0;
        
        // get IFDs from CR2 file
        // read CR2 file header
        reader.seek(cr2Ifd0Offset);
        // The order mark is kept raw and passed to every TiffByteReader.readInt and Ifd call,
        // which read with it.
        endianMark = TiffByteReader.readShort(reader);
        int offset;
        int count = 0;
        reader.seek(cr2OffsetWord);
        // Each offset is read from wherever the reader stands after the previous Ifd was built.
        // The loop ends at a zero offset or once all five slots are filled.
        while (count < ifds.length && (offset = TiffByteReader.readInt(reader, endianMark)) != 0) {
            // count++ in the index runs before the constructor arguments, so count - 1 is the slot
            // being filled, 0 for the first IFD.
            ifds[count++] = new Ifd(reader, endianMark, cr2Ifd0Offset, offset, count - 1, "IFD");
        }
        // IFDs 0 to 3 and the exif and maker note of IFD 0 must all exist for the summary; only
        // IFD 4 is optional.
        String text = "CR2 IFDs, Exif, MakerNote";        
        text += "\n" + ifds[0].summary;
        text += "\n" + ifds[0].exif.description;
        text += "\n" + ifds[0].exif.canonMakerNote.description;
        text += "\n" + ifds[1].summary;
        text += "\n" + ifds[2].summary;
        text += "\n" + ifds[3].summary;
        if ( ifds[4] != null ) {
            text += "\n" + ifds[4].summary;
        }
        return text;
    }
    
    /**
     * Get CR2 image information from the CR2 IFDs.
     */
    public void loadMetadata() {
        // Requires describe to have filled ifds; the width and height come from positions 1 and 2
        // of the sensor info.
        rawWidth = ifds[0].exif.canonMakerNote.sensorInfo[1];
        rawHeight = ifds[0].exif.canonMakerNote.sensorInfo[2];
                
        // slice sizes of the raw data
        sliceDimensions = ifds[3].sliceInfo;
        
        // white balance scalars
        whiteBalanceScale = ifds[0].exif.canonMakerNote.colorData;
        
        // image size and border positions
        imageGeometry = ifds[0].exif.canonMakerNote.sensorInfo;
        
        // color space
        colorSpaceId = ifds[0].exif.canonMakerNote.colorSpace;

        // offset for raw data
        rawDataOffset = ifds[3].dataOffset;
        
        // iso value for gain
        iso = ifds[0].iso;
        
        // Upper-casing and trimming let the cameraProfiles lookup ignore letter case and padding
        // in the stored model.
        cameraModel = ifds[0].model.toUpperCase().trim();
        
    }

    /**
     * Select the color space and assign corresponding color matrices.
     */
    public void selectColorSpace() {

        // Only id 2 selects the second matrix; id 1 and every other id fall back to the first.
        if (colorSpaceId == 1) {
        	colorSpace = "sRGB";
        	colorMatrix = xyzToSrgbMatrix;
        } else if (colorSpaceId == 2) {
        	colorSpace = "Adobe RGB";
        	colorMatrix = xyzToAdobeRgbMatrix;
        } else {
        	colorSpace = "sRGB";
        	colorMatrix = xyzToSrgbMatrix;
        }
        
    }
    
    /**
     * Detect the sensor type and set the corresponding Color Filter Array pattern.
     * @return CFA pattern.
     */
    
    public String detectCfaPattern() {
        // check for camera signature in color matrices
        if (cameraProfiles.get(cameraModel) != null) {
        	// The profile's first row becomes the camera matrix later used by convertToSrgb. If
        	// its CFA map matches neither known pattern, cfaPattern keeps its earlier value.
        	int[][] sdata = (int[][])cameraProfiles.get(cameraModel);
            cameraMatrix = sdata[0];
            cfaMap = sdata[1];
            if (cfaMap[0] == rggbPattern[0] 
                    && cfaMap[1] == rggbPattern[1]
                    && cfaMap[2] == rggbPattern[2]
                    && cfaMap[3] == rggbPattern[3])
            {
                cfaPattern = "RGGB";
            } else if (cfaMap[0] == gbrgPattern[0] 
                    && cfaMap[1] == gbrgPattern[1]
                    && cfaMap[2] == gbrgPattern[2]
                    && cfaMap[3] == gbrgPattern[3])
            {
                cfaPattern = "GBRG";
            }
        } else {
            // Models without a profile get the RGGB layout and keep cameraMatrix as it was, which
            // is null on a fresh instance.
            cfaMap = new int[]{0, 1, 1, 2};
            cfaPattern = "RGGB";
        }
        return cfaPattern;
    }
    
    /**
     * Get the image camera model.
     * @return camera model name.
     */
    public String getCameraModel() {
    	return cameraModel;
    }
    
    /**
     * Get the image ISO.
     * @return image ISO value.
     */
    public int getIso() {
    	return iso;
    }
    
    /**
     * Get the image exposure time.
     * @return image exposure time.
     */
    public double getExposureTime() {
    	return ifds[0].exif.exposureTime;
    }
    
    /**
     * Get the image F/Number.
     * @return image F/Number.
     */
    public double getFNumber() {
    	return ifds[0].exif.fNumber;
    }
    /**
     * Get the image lens model.
     * @return image lens model.
     */
    public String getLensModel() {
    	return ifds[0].exif.lensModel;
    }
    
    /**
     * Get the image cropping sizes.
     * @return integer array of the cropped width and height
     * 		followed by the full width and height.
     */
    public int[] getActiveArea() {
    	// Returns the active width and height, then the full size. Example: full width 5360, [5] =
    	// 168 and [7] = 5359 give crop_l = 168 and crop_r = 0, so the active width is 5360 - 168 -
    	// 0 = 5192.
    	int[] activeArea = new int[4];
        int crop_l = imageGeometry[5];
        int crop_r = imageGeometry[1] - 1 - imageGeometry[7];
        int crop_t = imageGeometry[6];
        int crop_b = imageGeometry[2] - 1 - imageGeometry[8];
        // crop rect
        activeArea[0] = imageGeometry[1] - crop_l - crop_r;
        activeArea[1] = imageGeometry[2] - crop_t - crop_b;
        // image rect
        activeArea[2] = imageGeometry[1];
        activeArea[3] = imageGeometry[2];
        return activeArea;
    }
    
    /**
     * Read the bit depth from the lossless JPEG header of the raw data.
     * @return bit depth, or 0 if it is not found.
     * @throws IOException if an I/O error occurs
     */
    public int readPreviewQuality() throws IOException {
        // The JPEG stream is big-endian whatever the TIFF order mark says, so the order is set
        // before reading.
        reader.setByteOrder(ByteOrder.BIG_ENDIAN);
        reader.seek(rawDataOffset);
        short tag = reader.readShort();
        // 0xFFD8 is the JPEG start-of-image marker; anything else aborts with the value in hex.
        if (tag != (short) 0xFFD8) {
             throw new RuntimeException("Bad magic: " + Integer.toHexString(tag & 0xFFFF));
        }
        // Jumps 64 bytes past the start marker before it looks for the frame header.
        reader.seek(reader.getStreamPosition() + 64);
        
        int size;
        int count = 0;
        // Reads tag and length pairs back to back, at most five. The first 0xFFC3 tag ends the
        // search; if the fifth pair is not it, 0 is returned.
        for (;;) {
            tag = reader.readShort();
            size = reader.readShort();
            count++;
            if (tag == (short) 0xFFC3) {
                break;
            } else if (count > 4) {
            	return 0;
            }
        }
        // The byte after the 0xFFC3 length is the sample precision; masking makes it unsigned, so
        // 0x0E reads as 14.
        return reader.readByte() & 0xFF;
    }

    /**
     * Get the name of the color space.
     * @return color space name.
     */
    public String getColorSpaceName() {
        // Same id mapping as selectColorSpace, with a longer display name for id 2.
        String colorName = "";
    	
        if (colorSpaceId == 1) {
       	colorName = "sRGB";
       } else if (colorSpaceId == 2) {
    	    colorName = "Adobe RGB 1998";
       } else {
    	    colorName = "sRGB";
      	}
        
    	return colorName;
    }
    
    /**
     * Decode the Canon CR2 raw data.
     * @param cfaSetting requested CFA pattern to use.
     * @param fullRangeSetting true to use the camera's white level,
     * 		false to use the full bit range.
     * @throws IOException if an I/O error occurs
     */
    public void decodeRaw(String cfaSetting, boolean fullRangeSetting) throws IOException {
        
        // Canon CR2 uses big endian byte order
        reader.setByteOrder(ByteOrder.BIG_ENDIAN);
        // The raw data is a lossless JPEG stream at rawDataOffset, read big-endian from its start
        // marker.
        reader.seek(rawDataOffset);
        short trait = reader.readShort();
        short current;

        if (trait != (short) 0xFFD8) {
            throw new RuntimeException("Bad magic: " + Integer.toHexString(trait & 0xFFFF));

        }
        
        // One slot for each Huffman table id 0 to 3, filled by 0xFFC4 segments and picked by id in
        // the scan header.
        HuffmanTable[] tree = new HuffmanTable[4];
        byte[] scratchData = null;
        int dataLength = 0;

        int compCount = 0;

        short[] row = null;
        // maximum bit depth is 16
        int nBits = 16;
        int height = 0;
        int width = 0;
        int[] pred = null;
        
        // Handles segments in stream order. The loop only ends by returning after the first scan
        // or by throwing.
        while (true) {

            current = reader.readShort();
            
            // read marker segment size for computed bounds of next segment
            int markerSize = reader.readShort() - 2;
            
            // stop when no valid segment marker is found
           if (!((current & 0xFFFF) > 0xFF00)  || (markerSize > 0xFF) || (markerSize < 0)) {
                throw new RuntimeException("Bad tag:"
                    + Integer.toHexString(current & 0xFFFF));
           }
            
            // Only the Huffman table, frame header and scan header markers are acted on; other
            // markers go to the empty default.
            switch (current) {
                case (short) 0xFFC4:
                	// The whole table segment is copied into memory so that several tables in it
                	// can be parsed one after another.
                	scratchData = new byte[markerSize];
                    reader.readFully(scratchData);
                    
                    // decode Huffman tables
                    int huffNum = 0;
                    offsetIndex = 0;
                    // Each table starts with a class and id byte. The loop runs while that byte is
                    // below 4, which means class 0 with id 0 to 3.
                    while (offsetIndex < markerSize && scratchData[offsetIndex] < 4) {
                        huffNum = scratchData[offsetIndex++];
                        if (huffNum < 0 || offsetIndex + 16 > markerSize) {
                            throw new RuntimeException("Bad Huffman table");
                        }
                        // cnt starts at 16 for the count bytes and adds each code count, so temp
                        // covers the counts plus their symbols. Counts summing to 12 give cnt =
                        // 28.
                        int cnt = 16;
                        for (scanIndex = offsetIndex; scanIndex < offsetIndex + 16; ++scanIndex) {
                            cnt += scratchData[scanIndex];
                        }
                        // Count bytes are signed, so values of 128 or more make the sum drop; a
                        // sum below 16 or past the segment end is refused.
                        if (cnt < 16 || cnt > markerSize - offsetIndex) {
                            throw new RuntimeException("Bad Huffman table");
                        }
                        byte[] temp = new byte[cnt];
                        System.arraycopy(scratchData, offsetIndex, temp, 0, temp.length);
                        tree[huffNum] = (new HuffmanTable()).parse(temp, 0);
                        // Moves past this table so the next class and id byte, if any, is
                        // examined.
                        offsetIndex += cnt;
                    }
                    break;

                case (short) 0xFFC3:
                    // high bit depth
                    nBits = reader.readByte() & 0xff;
                    // Height is the number of encoded lines; width is samples per line for each
                    // component, read unsigned.
                    height = reader.readShort();
                    width = reader.readShort() & 0xffff;
                    compCount = reader.readByte() & 0xff;
                    
                    // A decoded line holds all components interleaved, so a width of 1340 with 4
                    // components gives 5360 shorts.
                    dataLength = width * compCount;
                    // skip bytes not needed
                    reader.skipBytes(markerSize - 6);
                    
                    row = new short[dataLength];
                    pred = new int[compCount];
                	for (componentIndex = 0; componentIndex < compCount; componentIndex++) {
                		// Shift binds more loosely than minus, so this is 1 << (nBits - 1): 8192
                		// for 14-bit data, the starting predictor of each component.
                		pred[componentIndex] =  1 << nBits - 1;
                    }
                    break;

                case (short) 0xFFDA:
                	// decoded predicted image pixel value
                    int count = reader.readUnsignedByte();
                    // Component ids in the scan are 1-based and become 0-based slots. The high
                    // nibble of the next byte selects the table.
                    HuffmanTable[] index = new HuffmanTable[count];
                    for( int i = 0; i < count; i++) {
                        int componentId = reader.readUnsignedByte() - 1;
                        int tableId = reader.readUnsignedByte() >> 4;
                        if (componentId < 0 || componentId >= count || tableId >= tree.length) {
                            throw new RuntimeException("Bad scan component");
                        }
                    	index[componentId] = tree[tableId];
                    }
                    // The frame header must come first, since it allocates row, and the scan must
                    // name at least compCount components, each with a table.
                    if (row == null || compCount > count) {
                        throw new RuntimeException("Bad scan header");
                    }
                    for (int i = 0; i < compCount; i++) {
                        if (index[i] == null) {
                            throw new RuntimeException("Bad scan header");
                        }
                    }
                    // Skips the three trailing scan header bytes: spectral start, spectral end and
                    // successive approximation.
                    reader.skipBytes(3);
               		
                    // retrieve CFA map and CFA sensor colors
                    if (cameraProfiles.get(cameraModel) != null) {
                    	// Same profile lookup as detectCfaPattern, plus the white level. A stored
                    	// 0 means all bits are used, for example (1 << 14) - 1 = 16383.
                    	int[][] sdata = (int[][])cameraProfiles.get(cameraModel);
                        cameraMatrix = sdata[0];
                        cfaMap = sdata[1];
                        if (sdata[2][0] == 0) {
                        	saturationLevel = ((0x1 << nBits) - 1);
                        } else {
                        	saturationLevel = sdata[2][0];
                        }
                        if (cfaMap[0] == rggbPattern[0] 
                        		&& cfaMap[1] == rggbPattern[1]
                        	    && cfaMap[2] == rggbPattern[2]
                        	    && cfaMap[3] == rggbPattern[3]) {
                        	cfaPattern = "RGGB";
                        } else if (cfaMap[0] == gbrgPattern[0] 
                        		&& cfaMap[1] == gbrgPattern[1]
                                && cfaMap[2] == gbrgPattern[2]
                                && cfaMap[3] == gbrgPattern[3]) {
                        	cfaPattern = "GBRG";
                        }
                    } else {
                        saturationLevel = ((0x1 << nBits) - 1);
                    	// default for unknown cameras
                        cfaMap = new int[]{0, 1, 1, 2};
                        cfaPattern = "RGGB";
                    }
                    
                    // use the full bit range if requested
                    if (!fullRangeSetting) {
                    	saturationLevel = ((0x1 << nBits) - 1);
                    }
                    // override CFA mapping if selected
                    if (cfaSetting.equals("RGGB")) {
                    	cfaMap = new int[]{0, 1, 1, 2};
                    	cfaPattern = "RGGB";
                    } else if (cfaSetting.equals("GBRG")) {
                    	cfaMap = new int[]{1, 2, 0, 1};
                    	cfaPattern = "GBRG";
                    } else if (cfaSetting.equals("BGGR")) {
                    	cfaMap = new int[]{2, 1, 1, 0};
                    	cfaPattern = "BGGR";
                    } else if (cfaSetting.equals("GRBG")) {
                    	cfaMap = new int[]{1, 0, 2, 1};
                    	cfaPattern = "GRBG";
                    }
                    
                    // Huffman coded image data follows
                    reader.setHuffmanMode(true);
                    
                    int w0 = 0;
                    int w1 = 0;
                    // Canon CR2 slice dimensions
                    if (sliceDimensions != null) {
                        if (sliceDimensions.length < 3) {
                            throw new RuntimeException("Bad slice information");
                        }
						w0 = sliceDimensions[1];
						w1 = sliceDimensions[2];
                    }
                    // Slice widths must lie within the raster width. w1 is only checked when
                    // slicing is active.
                    if (w0 < 0 || w0 > rawWidth || (w0 != 0 && (w1 <= 0 || w1 > rawWidth))) {
                        throw new RuntimeException("Bad slice information");
                    }
                    
                    // get image parameters and create Raster for image
                    sliceDimensions = null;
                    dataType = DataBuffer.TYPE_USHORT;
                    bandOffsets = new int []{0, 1, 2};
                    bandCount = bandOffsets.length;
                    colorPlanes = bandCount;
                    stride = colorPlanes * rawWidth;
                    // A new zeroed three-band raster holds one sample per pixel, in one band; the
                    // other two bands of that pixel stay 0 until later steps fill them.
                    rasterData = Raster.createInterleavedRaster(
                    		dataType, rawWidth, rawHeight, stride, colorPlanes, bandOffsets, null);
                    // getData returns the buffer's own array, so writes to pixelData change
                    // rasterData directly.
                    pixelData = ((DataBufferUShort)rasterData.getDataBuffer()).getData();
                    
                    int slice = 0;
                    // Canon CR2 slice width / # of slices
                    int slices = (w0 != 0) ? (rawWidth - w1) / w0 : 0;
                    // With an odd raster height every row moves up by one, so the first decoded
                    // row is dropped.
                    int oddHeight = ( rawHeight % 2 == 1) ? 1 : 0; // odd height adjustment needed
                    
                    // get data from input stream
                    int rowLength = row.length;
                    // Decodes one line of interleaved samples into row, then scatters that line
                    // into the raster.
                    for (blockIndex = 0; blockIndex < height; ++blockIndex) {
                        offsetIndex = 0;
                        for (lineIndex = 0; lineIndex < width; ++lineIndex) {
                            for (sampleIndex = 0; sampleIndex < compCount; ++sampleIndex) {
                                HuffmanTable tableIdx = index[sampleIndex];
                                
                                // Each sample is a Huffman-coded length followed by that many
                                // difference bits, which decodeDifference turns into a signed
                                // difference.
                                int n1 = tableIdx.decodeLength(reader);
                                int n2 = tableIdx.decodeDifference(reader, n1);
                                
                                // The first sample of each component in a line builds on that
                                // component's running predictor, which carries over from line to
                                // line. Later samples add to the same component's previous sample
                                // in this line. The short cast keeps 16 bits, read back unsigned
                                // later.
                                row[offsetIndex] = (short)(lineIndex == 0 ? (pred[sampleIndex] += n2)
                                        : (row[offsetIndex - compCount] + n2));
                                ++offsetIndex;
                            }
                        }

                        int outIdx = 0;
                        int mcuRow = blockIndex;
                        int mcuCol = 0;
                        for (lineIndex = 0; lineIndex < rowLength; ++lineIndex) {
                        	short pixelVal = row[lineIndex];
                        	
                    	    mcuCol = lineIndex;
                    	    mcuRow = blockIndex;
                            // get CR2 slice parts, reposition pixels to correct CFA locations
                            if ( w0 != 0) {
                                // With slicing, samples follow one another slice by slice, each
                                // slice w0 wide and rawHeight tall. With w0 = 1728 and rawHeight =
                                // 3516, index 1728 * 3516 + 5 lands in slice 1 at column 1733 of
                                // row 0.
                                outIdx = blockIndex * rowLength + lineIndex;
                                slice = outIdx / (w0 * rawHeight);  
                                if ( slice < slices) {
                                	mcuCol = outIdx % w0 + slice * w0;
                                	mcuRow = (outIdx / w0) % rawHeight;
                                } else {
                                    // The last, narrower slice holds whatever is left after all
                                    // full slices, laid out w1 wide from column w0 * slices.
                                    outIdx -= (w0 * rawHeight * slices);
                                    mcuCol = outIdx % w1 + w0 * slices;
                                    mcuRow = outIdx / w1;
                                }
                            }
                    	
                    		// skip right border pixels
                            if (mcuCol < 0 || mcuCol >= rawWidth) {
                                continue;
                            }
                      	
                      		// use adjusted image height
                            int imgRow = mcuRow - oddHeight;
                            // skip rows outside the image
                            if (imgRow < 0 || imgRow >= rawHeight) {
                        	   continue;
                            }
                      	
                            //~column 0-1
                            int cfaColumn = mcuCol % 2;
                            //~row 0-1
                            int cfaRow = imgRow % 2;
                            // Picks the 2x2 cell by row and column parity. Row 3 and column 4 give
                            // cell 1 * 2 + 0 = 2, which RGGB maps to band 1.
                            int cfaChannel = cfaRow * 2 + cfaColumn; // position in the 2x2 CFA block
                            // Buffer index is row * stride + column * 3 + band, so each sample
                            // sets exactly one band of its pixel.
                            int jidx = imgRow * stride + mcuCol * colorPlanes + cfaMap[cfaChannel];
                            pixelData[jidx] = pixelVal;
                         }

                    }
                    // Decoding stops after the first scan; no later segment in the stream is read.
                    return;
                 
                default:
            }
        }

    }

    /**
     * Apply white balance values.
     * @param redMult red White Balance multiplier.
     * @param greenMult green White Balance multiplier.
     * @param blueMult blue White Balance multiplier.
     * @param applyDcrawLevels true to include the camera white balance scalars,
     * 		false to use unmodified values.
     */
    public void applyWhiteBalance(double redMult, double greenMult, double blueMult, boolean applyDcrawLevels) 
    {        
        // Camera scalars are divided by 1024: a red scalar of 2048 with redMult 1.0 doubles
        // redScale. Both green scales take greenMult.
        if (applyDcrawLevels) {
            redScale *= (1.0 / 1024.0) * whiteBalanceScale[0] * redMult;
            greenScale *= (1.0 / 1024.0) * whiteBalanceScale[1] * greenMult;
            greenScale2 *= (1.0 / 1024.0) * whiteBalanceScale[2] * greenMult;
            blueScale *= (1.0 / 1024.0) * whiteBalanceScale[3] * blueMult;
        } else if (!applyDcrawLevels) {
            // Without camera scalars, only the caller's multipliers are folded into the running
            // scales.
            redScale *= redMult;
            greenScale *= greenMult;
            greenScale2 *= greenMult;
            blueScale *= blueMult;
        }
    }
    
    /**
     * Determine pixel level parameters.
     * @param applyDcrawLevels true if the black level should be measured in the border,
     * 		false to use a black level of 0.
     */
    public void normalizeLevels(boolean applyDcrawLevels)
    {
        if (applyDcrawLevels) {
            // average the masked border area left of the image
            int startX = 2;
            int startY = imageGeometry[6] - 5;
            int endY = Math.min(imageGeometry[2] - 1, (imageGeometry[8] + 5));
            int endX = imageGeometry[5] - 13;
            double[] accum = new double[2];
            for (int y = startY; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    int red = rasterData.getSample(x, y, 0);
                    int green = rasterData.getSample(x, y, 1);
                    int blue = rasterData.getSample(x, y, 2);
            	    // After decodeRaw only one band per pixel is nonzero, so the three-band sum
            	    // equals the raw sample. Sums are split by column parity.
            	    accum[x & 1] += (double) (red + green + blue);
      			}
            }
            int totPixels = (endY - startY + 1) * (endX - startX + 1);
            // The divisor 2 * (totPixels / 2) uses integer division, so it equals totPixels when
            // that is even and is one less when odd; 10 columns by 99 rows gives 990.
            blackLevel = (int)((accum[0] + accum[1]) / (2 * (totPixels / 2)));
        } else {
        	blackLevel = 0;
        }
        // Stretches the range from the black level to the white level over 16 bits; saturation
        // 15000 and black 2000 give 65535 / 13000, about 5.04.
        normalizeFactor = (0x10000 - 1.0) / (saturationLevel - blackLevel);
        // incorporate normalizeFactor and camera white balance together
        redScale *= normalizeFactor;
        greenScale *= normalizeFactor;
        greenScale2 *= normalizeFactor;
        blueScale *= normalizeFactor;
    }
    
    /**
     * Offer normalization calculation values for processing preference.
     * @return an array of 2 values: normalizeFactor and 16.0.
     */
    public double[] getNormalization() {
        // The first value is the factor from normalizeLevels, 0 before it runs; the second is
        // always 16.0.
        double[] normalization = new double[2];
    	normalization[0] = normalizeFactor;
        normalization[1] = 16.0;
        return normalization;
    }
    
    /**
     * Subtract the black level from the raw pixel data.
     */
    public void applyDenoise() {
        // Runs only when normalizeLevels measured a nonzero black level, and only on pixelData, so
        // it needs a short raster.
        if ((blackLevel != 0)) {
            int oddHeight = 0;
            // For this one model string an odd height is reduced by one row; every other model
            // uses the full raster height.
            if (cameraModel.equals("CANON EOS-1DS MARK II")) {
            	oddHeight = ( rawHeight % 2 == 1) ? rawHeight - 1 : rawHeight;
            } else {
            	oddHeight = rawHeight;
            }
            (new PixelLevelAdjuster()).subtractBlack(cfaPattern, pixelData, colorPlanes, stride, rawWidth, oddHeight, blackLevel);
        }
    }
    
    
    /**
     * Scale the pixels by the white balance and normalization factors,
     * using float or 16 bit integer data as held by the raster.
     */
    public void interpolate() {
        // Same row-count rule as applyDenoise, so both passes cover the same rows.
        int oddHeight = 0;
        if (cameraModel.equals("CANON EOS-1DS MARK II")) {
        	oddHeight = ( rawHeight % 2 == 1) ? rawHeight - 1 : rawHeight;
        } else {
        	oddHeight = rawHeight;
        }
        
        // The float path applies only after setImage has given a float buffer; otherwise the short
        // view of the raster is scaled.
        if (isFloatData) {
            (new PixelLevelAdjuster()).normalizeFloats(cfaPattern, floatPixels, colorPlanes, stride, 
                rawWidth, oddHeight, redScale, greenScale, greenScale2, blueScale);
        } else {
        	(new PixelLevelAdjuster()).normalizeShorts(cfaPattern, pixelData, colorPlanes, stride, rawWidth, oddHeight, redScale,
                greenScale, greenScale2, blueScale);
        }

    }

    /**
     * Get the CFA pattern.
     * @return CFA pattern.
     */
    public String getCfaPattern() {
    	return cfaPattern;
    }
    
    /**
     * Convert the image pixels to the chosen color space.
     */
    public void convertToSrgb() {

        // Conversion needs a profile matrix. Without one, the method only releases pixelData and
        // the matrices.
        if (cameraMatrix != null) {
            // Camera matrix times the chosen space matrix. Rows are scaled to sum to 1, so (1, 1,
            // 1) maps to itself; the inverse keeps that property and applies the correction per
            // pixel.
            double[][] cameraToSpace = multiply(toMatrix(cameraMatrix), colorMatrix);
            double[][] correction = invert(normalizeRows(cameraToSpace));

            // alter raw pixel data to use selected color space
            for (rowIndex = 0; rowIndex < rawHeight; rowIndex++) {
                // Start of this row in the interleaved buffer; each pixel takes colorPlanes
                // consecutive shorts.
                int offset = rawWidth * colorPlanes * rowIndex;
                for (columnIndex = 0; columnIndex < rawWidth * colorPlanes - colorPlanes; columnIndex += colorPlanes) {
                    int idx = columnIndex + offset;
                    // Each band is read unsigned with 0xffff; the weighted sums are clamped to 0
                    // to 65535 before being stored back as shorts.
                    short red = clampToShort(correction[0][0] * (pixelData[idx] & 0xffff) + correction[0][1]
                              * (pixelData[idx + 1] & 0xffff) + correction[0][2] * (pixelData[idx + 2] & 0xffff));
                    short green = clampToShort(correction[1][0] * (pixelData[idx] & 0xffff) + correction[1][1]
                              * (pixelData[idx + 1] & 0xffff) + correction[1][2] * (pixelData[idx + 2] & 0xffff));
                     short blue = clampToShort(correction[2][0] * (pixelData[idx] & 0xffff) + correction[2][1]
                             * (pixelData[idx + 1] & 0xffff) + correction[2][2] * (pixelData[idx + 2] & 0xffff));

                    // set image data to selected color space
                    pixelData[idx] = red;
                    pixelData[idx + 1] = green;
                    pixelData[idx + 2] = blue;
                }
            }
        }
        // Once converted, the pixel array is released; applyDenoise or interpolate after this
        // point need setImage to supply a buffer again.
        pixelData = null;
        cameraMatrix = null;
        colorMatrix = null;
    }
    
    private static final short clampToShort(double value) {
        // Clamps to the unsigned 16-bit range: 70000 becomes 65535, stored as short -1, which
        // reads back as 65535 after masking; -5 becomes 0.
        if (value > 0xffff) {
            value = 0xffff;
        }
        if (value < 0) {
            value = 0;
        }

        return (short)value;
    }

    /**
     * Build a 3x3 matrix from 9 values scaled by 10000.
     */
    private static final double[][] toMatrix(int[] values) {
        // Fills row by row, so values[3] begins the second row; a stored 6602 becomes 0.6602.
        double[][] matrix = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                matrix[row][col] = values[col + row * 3] / 10000.0;
            }
        }
        return matrix;
    }

    private static final double[][] multiply(double[][] left, double[][] right) {
        // Ordinary 3x3 product: each entry is the dot product of a row of left with a column of
        // right.
        double[][] product = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                product[row][col] = left[row][0] * right[0][col] + left[row][1] * right[1][col]
                        + left[row][2] * right[2][col];
            }
        }
        return product;
    }

    /**
     * Scale each row so that its elements sum to 1.
     */
    private static final double[][] normalizeRows(double[][] matrix) {
        double[][] normalized = new double[3][3];
        for (int row = 0; row < 3; row++) {
            // Divides each entry by its row sum, so {1, 2, 1} becomes {0.25, 0.5, 0.25}.
            double sum = matrix[row][0] + matrix[row][1] + matrix[row][2];
            normalized[row][0] = matrix[row][0] / sum;
            normalized[row][1] = matrix[row][1] / sum;
            normalized[row][2] = matrix[row][2] / sum;
        }
        return normalized;
    }

    /**
     * Invert a 3x3 matrix; a singular matrix gives the identity matrix.
     */
    private static final double[][] invert(double[][] matrix) {
        double[][] inverse = new double[3][3];
        double[][] transposed = new double[3][3];
        double[][] cofactors = new double[3][3];
        // Determinant by expansion along the first row; only an exact 0.0 counts as singular.
        double det = matrix[0][0] * (matrix[1][1] * matrix[2][2] - matrix[1][2] * matrix[2][1])
                - matrix[0][1] * (matrix[1][0] * matrix[2][2] - matrix[1][2] * matrix[2][0])
                + matrix[0][2] * (matrix[1][0] * matrix[2][1] - matrix[1][1] * matrix[2][0]);
        if (det == 0.0) {
            double[][] identity = new double[3][3];
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    if (row == col) {
                        identity[row][col] = 1.0;
                    } else {
                        identity[row][col] = 0.0;
                    }
                }
            }
            return identity;
        }
        // The cofactors of the transpose form the adjugate; dividing them by the determinant gives
        // the inverse.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                transposed[row][col] = matrix[col][row];
            }
        }
        cofactors[0][0] = 1.0 * (transposed[1][1] * transposed[2][2] - transposed[1][2] * transposed[2][1]);
        cofactors[0][1] = -1.0 * (transposed[1][0] * transposed[2][2] - transposed[1][2] * transposed[2][0]);
        cofactors[0][2] = 1.0 * (transposed[1][0] * transposed[2][1] - transposed[1][1] * transposed[2][0]);
        cofactors[1][0] = -1.0 * (transposed[0][1] * transposed[2][2] - transposed[0][2] * transposed[2][1]);
        cofactors[1][1] = 1.0 * (transposed[0][0] * transposed[2][2] - transposed[0][2] * transposed[2][0]);
        cofactors[1][2] = -1.0 * (transposed[0][0] * transposed[2][1] - transposed[0][1] * transposed[2][0]);
        cofactors[2][0] = 1.0 * (transposed[0][1] * transposed[1][2] - transposed[0][2] * transposed[1][1]);
        cofactors[2][1] = -1.0 * (transposed[0][0] * transposed[1][2] - transposed[0][2] * transposed[1][0]);
        cofactors[2][2] = 1.0 * (transposed[0][0] * transposed[1][1] - transposed[0][1] * transposed[1][0]);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                inverse[row][col] = cofactors[row][col] / det;
            }
        }
        return inverse;
    }
    

    /**
     * Set this image to an existing BufferedImage.
     * <br>Resets current raster, floatPixels, and shortPixels.
     * @param newImage desired image, BufferedImage
     */
    public void setImage(BufferedImage newImage) {
    	// remove previous image pixel data
        pixelData = null;
        // Both views are dropped first, so a buffer type other than unsigned short or float leaves
        // both null.
        rasterData = null;
        
        // get Raster from newImage and set associated image data
    	rasterData = newImage.getRaster();
    	if (rasterData.getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
    		// Aliases the new image's buffer, so later pixel steps change newImage itself.
    		pixelData = ((DataBufferUShort)rasterData.getDataBuffer()).getData();
        } else if (rasterData.getDataBuffer().getDataType() == DataBuffer.TYPE_FLOAT) {
        	// isFloatData is only ever set to true here; a later unsigned short image leaves it as
        	// it was.
        	isFloatData = true;
        	floatPixels = ((DataBufferFloat)rasterData.getDataBuffer()).getData();
        }
    }
    
    /**
     * Create a BufferedImage from the image Raster.
     */
    public void createBufferedImage() {
        // The image is built from the current raster, so it reflects every pixel step already run.
        outputImage = ImageFactory.rgbImageFromRaster(rasterData);        
    }
        
    /**
     * Create the output image in the selected ICC color space,
     * falling back to a plain RGB image.
     */
    public void convertColorSpace() {
        // If the ICC-based image cannot be built, an IOException falls back to a plain RGB image
        // from the same raster.
        try {
            // convert to desired icc color space
        	outputImage = ImageFactory.createIccImage(rasterData, colorSpace);
        } catch (IOException e) {
        	// default to matrix conversion
        	createBufferedImage();
        }
    }
 

    /**
     * Apply the lookup table of the selected color space to the output image.
     */
    public void applyColorLookup() {

    	// The table is picked by the colorSpace name from selectColorSpace, and filter writes into
    	// a new image that replaces outputImage.
    	LookupOp lop = null;
        // apply color space lookup table to BufferedImage for viewing
        if (colorSpace.equals("sRGB")) {
        	lop = new LookupOp(
        			TalbeVik.lookupTables.getSrgbTable(), null);  
        } else if (colorSpace.equals("Adobe RGB")) {
        	lop = new LookupOp(
        			TalbeVik.lookupTables.getGammaTable(), null);  
        }
        outputImage = lop.filter(outputImage, null);
    }


    /**
     * Get the cropping margins.
     * @param colorMode image mode; the fifth of the processor's color modes halves the margins
     * @param applyCrop true if image should be cropped 
     * @return margins as an array of 4 integers: left, right, top, bottom,
     * 		with left and top aligned to multiples of 4.
     */
    public int[] getCropRect(String colorMode, boolean applyCrop) 
    {
    	int[] rect = new int[4];
        int top_margin = 0;
        int left_margin = 0;
        int width = 0;
        int height = 0;
        // The fifth entry of TalbeVik.colorModes halves every margin taken from the geometry.
        if (colorMode.equals(TalbeVik.colorModes[4])) {
            // half scale
            rect[0] = left_margin = imageGeometry[5] / 2;
            rect[1] = top_margin = (imageGeometry[1] - 1 - imageGeometry[7]) / 2;
            rect[2] = width = imageGeometry[6] / 2;
            rect[3] = height = (imageGeometry[2] - 1 - imageGeometry[8]) / 2;
        } else {
            // full scale
            rect[0] = left_margin = imageGeometry[5];
            rect[1] = top_margin = imageGeometry[1] - 1 - imageGeometry[7];
            rect[2] = width = imageGeometry[6];
            rect[3] = height = imageGeometry[2] - 1 - imageGeometry[8];
        }
        // Left is rounded down to a multiple of 4 and the removed amount is added to rect[1]; left
        // 170 becomes 168 and rect[1] grows by 2.
        int leftRemainder = left_margin % 4;
        if (leftRemainder != 0) {
            rect[0] = left_margin -= leftRemainder;
            rect[1] = top_margin += leftRemainder;
        }
        // rect[2] is rounded down to a multiple of 4 in the same way, and its remainder is added
        // to rect[3].
        int widthRemainder = width % 4;
        if (widthRemainder != 0) {
            rect[2] = width -= widthRemainder;
            rect[3] = height += widthRemainder;
        }
        if (applyCrop) {
            // The subimage starts at x = rect[0] and y = rect[2]. Its width loses rect[0] +
            // rect[1] and its height loses rect[2] + rect[3]. getSubimage shares pixel data with
            // the uncropped image.
            int cwidth = outputImage.getWidth() - left_margin - top_margin;
            int cheight = outputImage.getHeight() - width - height;
            outputImage = outputImage.getSubimage(left_margin,
                width, cwidth, cheight);
        }
        return rect;
        
    }
    
    /**
     * Close streams, readers, and images, so as to release system resources.
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
        // Closes reader, stream and file in that order, then drops every reference; the static
        // cameraProfiles map is left as it is.
        reader.close();
        imageStream.close();
        rafFile.close();
        reader = null;
    	imageStream = null;
        rafFile = null;
        ifds = null;  
        sliceDimensions = null;
        whiteBalanceScale = null;
        imageGeometry = null; 
        cameraModel = null;
         rasterData = null;
        pixelData = null;
        floatPixels = null;
        cfaPattern = null;
        cameraMatrix = null;
        colorMatrix = null;
        colorSpace = null;
        outputImage = null; 
        bandOffsets = null;
    }
    
    /**
     * Get the output image.
     * @return output BufferedImage.
     */
    public BufferedImage getOutputImage() {
    	// Null until createBufferedImage or convertColorSpace has run.
    	return outputImage;
    }
    
    /**
     * Get the Raster.
     * @return Raster for image.
     */
    public WritableRaster getRaster() {
    	// Returns the live raster, so a caller's changes are seen by later steps.
    	return rasterData;
    }
    
    /**
     * Set the current image Raster.
     * @param raster the Raster to be used.
     */
    public void setRaster(WritableRaster raster) {
    	// Only rasterData changes; pixelData and floatPixels still point at the earlier buffers,
    	// whereas setImage updates them.
    	this.rasterData = raster;
    }

    /**
     * Fills the holes of the CFA frame, with this decoder's pattern.
     */
    public class CfaHoleFixWorker extends CfaHoleFixer {
        /**
         * Reads the enclosing decoder's cfaPattern and colorPlanes when it is constructed, so it
         * should be created after decodeRaw has set them.
         */
        public CfaHoleFixWorker(BufferedImage image) {
            super(cfaPattern, image, colorPlanes);
        }
    }
}
