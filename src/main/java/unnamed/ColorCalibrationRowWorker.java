/*
 * Recolors one band of rows of the image at parent.args[1] in place, from the first row argument
 * up to but not including the second. Each pixel whose three channels are all nonzero is offset by
 * parent.vector1, multiplied by the 3x3 parent.matrix, offset back and clamped to [0,
 * parent.maxValue]; pixels with any zero channel stay as they are. StarColorCalibrationWorker runs
 * several of these at once on separate bands of the same raster and waits for each. Progress runs
 * from 1 to 100, and cancellation is checked before, during and after the rows.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ColorCalibrationRowWorker extends SwingWorker {
    /**
     * First row of the band, inclusive; set from fromRow.
     */
    private int fineTunningDecimal;
    /**
     * End row of the band, exclusive; set from toRow.
     */
    private int startRow;
    final StarColorCalibrationWorker parent;

    public ColorCalibrationRowWorker(StarColorCalibrationWorker starColorCalibrationWorker, int fromRow, int toRow) {
        super();
        this.parent = starColorCalibrationWorker;
        this.fineTunningDecimal = fromRow;
        this.startRow = toRow;
    }

    protected Void convertRows() {
        if (isCancelled()) {
            return null;
        }
        setProgress(1);
        for (int y = this.fineTunningDecimal; y < this.startRow; y++) {
            if (isCancelled()) {
                return null;
            }
            for (int x = 0; x < this.parent.imageW; x++) {
                double sampleDouble = ((BufferedImage) this.parent.args[1]).getRaster().getSampleDouble(x, y, 0);
                double sampleDouble2 = ((BufferedImage) this.parent.args[1]).getRaster().getSampleDouble(x, y, 1);
                double sampleDouble3 = ((BufferedImage) this.parent.args[1]).getRaster().getSampleDouble(x, y, 2);
                // only pixels with all three channels set are transformed
                if (sampleDouble != 0.0d && sampleDouble2 != 0.0d && sampleDouble3 != 0.0d) {
                    double d = sampleDouble - this.parent.vector1[0];
                    double d2 = sampleDouble2 - this.parent.vector1[1];
                    double d3 = sampleDouble3 - this.parent.vector1[2];
                    // parent.vector[k] is added and then subtracted, so each channel comes out as
                    // the matrix row dotted with the offsets plus vector1[k]; e.g. an identity
                    // matrix with vector1 (10,10,10) maps (50,60,70) to (50,60,70).
                    double clampValue = StarColorCalibrationWorker.clampValue(((d * this.parent.matrix[0][0]) + (d2 * this.parent.matrix[0][1]) + (d3 * this.parent.matrix[0][2]) + this.parent.vector[0] + this.parent.vector1[0]) - this.parent.vector[0], this.parent.maxValue);
                    double clampValue2 = StarColorCalibrationWorker.clampValue(((d * this.parent.matrix[1][0]) + (d2 * this.parent.matrix[1][1]) + (d3 * this.parent.matrix[1][2]) + this.parent.vector[1] + this.parent.vector1[1]) - this.parent.vector[1], this.parent.maxValue);
                    double clampValue3 = StarColorCalibrationWorker.clampValue(((d * this.parent.matrix[2][0]) + (d2 * this.parent.matrix[2][1]) + (d3 * this.parent.matrix[2][2]) + this.parent.vector[2] + this.parent.vector1[2]) - this.parent.vector[2], this.parent.maxValue);
                    ((BufferedImage) this.parent.args[1]).getRaster().setSample(x, y, 0, clampValue);
                    ((BufferedImage) this.parent.args[1]).getRaster().setSample(x, y, 1, clampValue2);
                    ((BufferedImage) this.parent.args[1]).getRaster().setSample(x, y, 2, clampValue3);
                }
            }
            // Maps the band onto 1..99; e.g. for rows 0 to 100 at y=49 it gives 49/100·98+1 =
            // 49.02, so 49. An empty band skips the loop, so this division never sees zero.
            setProgress((int) (((float) y - this.fineTunningDecimal) / ((float) this.startRow - this.fineTunningDecimal) * 98.0F + 1.0F));
        }
        if (isCancelled()) {
            return null;
        }
        setProgress(100);
        return null;
    }

    @Override // javax.swing.SwingWorker
    public void done() {
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationImageConverterWorker"));
        } catch (CancellationException e) {
        }
    }

    @Override // javax.swing.SwingWorker
    protected Object doInBackground() {
        return convertRows();
    }
}
