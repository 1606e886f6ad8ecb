package unnamed;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.SwingWorker;

/**
 * A SwingWorker instance runs only once, so each integration run needs a new ImageIntegrator.
 */
public class ImageIntegrator extends SwingWorker implements PropertyChangeListener
{
	/**
	 * Math.pow gives 256.0, so this is 255 (0xFF); ANDing a byte with it gives its unsigned value,
	 * 0..255.
	 */
	private static final short						BYTE_MASK				= ( short )( Math.pow( 2, 8 ) - 1 );

	private GeneralImageLoader[]					channelBuffers;
	int												pixelProgress;
	float[][][]										frameData;
	float[][][]										filteredData;
	float[][][]										scaledData;
	float[][][]										cmykPixels;
	float[][]										channelBuffer;
	float[][]										auxBuffer;
	float[][]										blueValues;
	float[][]										alphaValues;
	float[][]										grayValues;
	private Object[]								images;
	private ChunkWorker2[]							frameLoaders;
	private IntegrationStripeWorker[]				blockTasks;
	private ChunkWorker[]							doubleCalcTasks;
	float[][]										pixelStack;
	double[][]										doubleFrameBuffer;
	short[][]										shortFrames;
	boolean											buffersReset;
	float[][]										floatBuffers;
	short[][]										frameWeights;
	/**
	 * These static fields are shared by every instance, so a second integrator overwrites the
	 * first one's profiles and image geometry.
	 */
	public static MemoryFileMapper					inputProfile;
	public static MemoryFileMapper					outputProfile;
	public static MemoryFileMapper					deviceProfile;
	public static MemoryFileMapper					integrationMap;
	public static MemoryFileMapper					previewProfile;
	public static int								processedTiles			= 0;
	public static int								imageWidth				= 0;
	public static int								imageHeight				= 0;
	public static int								pixelCount;
	public static int								bandCount				= 0;
	public static int[]								bandIndices;
	public static ColorSpace						colorSpace;
	public static boolean							hasAlpha;
	public static boolean							alphaPremultiplied;
	public static int								renderingIntent;
	public static ColorModel						colorModel;
	String											integrationMode;
	int												frameCount;
	private boolean									paused;
	int												columnIndex;
	double											outlierKappa;
	int												diffractionProtection;
	private String									colorProfileName;
	static String									logPrefix;

	String											inputPath;

	short[]											frameWeightScales;
	boolean											hasFrameWeights;
	boolean											isDithering;
	public boolean									clipToGamut;
	public boolean									finished;
	public long										bufferBytesNeeded;
	boolean											createRejectionMap;
	/**
	 * Static and single-threaded: tasks from all instances run one at a time, in submission order.
	 */
	private static ExecutorService					conversionExecutor	= Executors.newSingleThreadExecutor();
	boolean											createWeightMap;
	boolean											createNormalizationMap;
	boolean											lncEnabled;
	int												localNormOrder;
	double[][]										matrixValues;
	double[]										gammaTable;
	String											lncSampleMode;
	int												localNormIterations;
	double											deltaE;
	private boolean									keepIntegrationMap;
	private Object[]								cacheEntries;
	private String									integrationName;
	private int[]									channelCounts;
	private double[][]								labMatrix;
	float[]											chunkBuffer;
	short[]											chunkWeights;
	private boolean									keepColorGrid;
	private boolean									generateMetadata;
	private Object[][]								integrationMapData;
	private boolean									keepWeightsMap;
	private Object[][]								colorGrid;

	/**
	 * Stays 0.0 until something assigns deltaE.
	 */
	public double getDeltaE( )
	{
		return deltaE;
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this integrator's matrix;
	 * null until assigned.
	 */
	public double[][] getLabMatrix( )
	{
		return labMatrix;
	}
}
