package unnamed;
import talbeVik.ConsolePanel;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import javax.swing.SwingWorker;

public class ImageIntegrator extends SwingWorker implements PropertyChangeListener {

	/**
	 * 2^8 - 1 = 255, a byte-wide mask that still fits in a short.
	 */
	private final static short BYTE_MASK = (short) (Math.pow(2, Byte.SIZE) - 1);
	private short[] frameWeightScales;
	float[][] primaryPlanes;
	float[][] secondaryPlanes;
	private Object[] taskData;
	private ChunkWorker2[] secondaryChunkWorkers;
	private IntegrationStripeWorker[] stripeWorkers;
	private ChunkWorker[] chunkWorkers;
	float[][] resultPlanes;
	double[][] doubleSums;
	short[][] shortPlanes;
	float[][] tertiaryPlanes;
	short[][] secondaryShortPlanes;
	/**
	 * Static, so these mappers are shared by every integrator; done() closes and clears them
	 * unless keepIntegrationMap is set.
	 */
	public static MemoryFileMapper firstMapper;
	public static MemoryFileMapper secondMapper;
	public static int imageWidth = 0;
	public static int imageHeight = 0;
	public static int bandCount = 0;
	int columnIndex;
	static String logPrefix;
	private boolean keepIntegrationMap;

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
		// With keepIntegrationMap set, both mappers stay open for a later task to use.
		if (!keepIntegrationMap) {
			if (firstMapper != null) {
				firstMapper.close();
				firstMapper = null;
			}
			if (secondMapper != null) {
				secondMapper.close();
				secondMapper = null;
			}
		}
		cancelFrameTasks();
		cancelAllTasks();
		frameWeightScales = null;
		resultPlanes = null;
		doubleSums = null;
		tertiaryPlanes = null;
		secondaryShortPlanes = null;
		shortPlanes = null;
		stripeWorkers = null;
		secondaryChunkWorkers = null;
		chunkWorkers = null;
		ConsolePanel.writeLine(logPrefix + " integration task finished");
		System.gc();
	}

	private static double[] computeCentroid(Object[] objects) {
		double count = 0;
		double minX = Integer.MAX_VALUE, maxX = 0;
		double minY = Integer.MAX_VALUE, maxY = 0;
		for (int bandNumber = 0; bandNumber < bandCount; bandNumber++) {
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					// objects[1] must be a BufferedImage at least imageWidth by imageHeight with
					// bandCount bands.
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
		// Midpoint of the bounding box of positive samples, e.g. x from 10 to 30 gives 20.
		double centerX = minX + (maxX - minX) / 2;
		double centerY = minY + (maxY - minY) / 2;
		// Averages the positive-sample count over bands; zero bands gives NaN.
		double filledArea = (count / bandCount);
		return new double[] { centerX, centerY, filledArea };
	}

	// Falls back to the previous name in the list until a slot is found or the first name is reached.
	private static int resolveIndex(int index, String mapName, double[][] dataPoints) {
		int result = -1;
		while (result == -1) {
			result = IntegrationSlotFinder.findSlot(imageWidth, imageHeight, index, mapName,
					dataPoints);
			if (result == -1) {
				for (int j = 0; j < IntegrationMethods.names.length; j++) {
					if (mapName.equals(IntegrationMethods.names[j])) {
						if (j > 0) {
							mapName = IntegrationMethods.names[j - 1];
							break;
						}
					}
				}
			}
			if (mapName.equals(IntegrationMethods.names[0])) {
				break;
			}
		}
		// Stays -1 when no slot turned up before the first name was reached.
		return result;
	}

	/*
	 * Main task. Executed in background thread.
	 */
	@Override
	protected Object doInBackground() {
		return doInBackground3();
	}
}
