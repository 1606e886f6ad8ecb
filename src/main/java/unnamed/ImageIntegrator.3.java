package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.SwingWorker;

public class ImageIntegrator extends SwingWorker implements PropertyChangeListener {

    /**
     * 2^8 - 1 = 255, the largest unsigned 8-bit value and the ceiling for both byte conversions
     * below.
     */
    private static final short BYTE_MASK = (short) (int) (Math.pow(2, 8) - 1);
    private GeneralImageLoader[] channelBuffers;
    float[][][] frameData;
    float[][][] filteredData;
    float[][][] scaledData;
    float[][] channelBuffer;
    float[][] auxBuffer;
    private Object[] images;
    private ChunkWorker2[] frameLoaders;
    private IntegrationStripeWorker[] blockTasks;
    private ChunkWorker[] doubleCalcTasks;
    public static int processedTiles = 0;
    int columnIndex;
    static String logPrefix;
    public long bufferBytesNeeded;
    private int[] channelCounts;

    /**
     * @return the channelCounts
     */
    public int[] getChannelCounts() {
        return channelCounts;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // SwingWorker reports progress as an Integer from 0 to 100, which is passed straight to
        // the shared progress bar.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            TalbeVik.progressBar.setValue(progress);
        }
    }

    /**
     * Logs the size in units of 2^20 bytes and returns it in units of 2^30. For example, 52428800
     * bytes logs 50 and returns about 0.049.
     */
    public double getFrameSizeGb() {
        ConsolePanel.writeLine(logPrefix + " got size of 1 frame: " + (int) Math.round(bufferBytesNeeded / 1048576.0)
                + " MegaBytes");
        ConsoleLogger.output.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got size of 1 frame: " + (int) Math.round(bufferBytesNeeded / 1048576.0) + " MegaBytes", null, 0, 0);
        return bufferBytesNeeded / (1024.0 * 1024.0 * 1024.0);
    }

    public double getPixelCountGb() {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: "
                + (int) Math.round(processedTiles / 1048576.0) + " Mega Pixels");
        ConsoleLogger.output.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got datasize (# of pixels * # of channels) of 1 frame: "
                + (int) Math.round(processedTiles / 1048576.0) + " Mega Pixels", null, 0, 0);
        return processedTiles / 1024.0 / 1024.0 / 1024.0;
    }

    public static int getTotalPixels() {
        ConsolePanel.writeLine(logPrefix + " got datasize (# of pixels * # of channels) of 1 frame: "
                + processedTiles + " pixels ");
        ConsoleLogger.output.sendToConsole("writeLineToConsoleString", 0, 0, logPrefix +
                " got datasize (# of pixels * # of channels) of 1 frame: " + processedTiles + " pixels ", null,
                0, 0);
        return processedTiles;
    }

    /**
     * Values above 255 are capped. The cast keeps only the low 8 bits, so 300 becomes 255 and is
     * stored as the signed byte -1 (bit pattern 0xFF).
     */
    private static byte clampToByte(double pixVal) {
        if (pixVal > BYTE_MASK)
            pixVal = BYTE_MASK;
        return (byte) pixVal;
    }

    /**
     * Divides by 256 to map a 16-bit range onto 8 bits before capping. For example, 65535 / 256 =
     * 255.99, which truncates to 255, and 512 becomes 2.
     */
    private static byte scaleToByte(double pixVal) {
        pixVal = pixVal / 256.0;
        if (pixVal > BYTE_MASK)
            pixVal = BYTE_MASK;
        return (byte) pixVal;
    }

    /**
     * Unfinished loaders are cancelled with interruption. Every slot is nulled, finished or not,
     * so no worker stays referenced.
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
     * Applies the same cancel-and-null rule to each task array, skipping arrays that are null.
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

}
