package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

// color correction / balancing worker
class ColorCorrectionWorker extends SwingWorker<Void, Void> {

    int startRow;
    int endRow;

    final ImageFilter owner;

    public ColorCorrectionWorker(ImageFilter r, int startRow, int endRow) {
        this.owner = r;

        this.startRow = startRow;
        this.endRow = endRow;
    }

    // Executed in event dispatching thread
    @Override
    public void done() {
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
        } catch (CancellationException e) {
            return;
        }
    }

    // executed in a background thread
    @Override
    protected Void doInBackground() {
        return correctColors();
    }

    /**
     * Reads back the filtered image in owner.sources[1], maps each channel through lookupTable,
     * linearTable and encodeTable, then shifts the pixel by the mean linear luminance before
     * writing it back.
     */
    protected Void correctColors() {

        if (isCancelled()) {
            return null;
        }

        setProgress(1);
        double rows = endRow - startRow;

        // One buffer reused for every pixel; each channel slot is overwritten before it is read.
        double[] p1 = new double[owner.numBands];


        for (int y = startRow; y < endRow; y++) {

            for (int x = 0; x < owner.imageWidth; x++) {
                if (isCancelled()) {
                    return null;
                }

                double luminanceTotal = 0;

                for (int b = 0; b < owner.numBands; b++) {

                    if (isCancelled()) {
                        return null;
                    }

                    final int s = ((BufferedImage)owner.sources[1]).getRaster().getSample(x, y, b);
                    final double a = owner.lookupTable[s];

                    // A zero mapped value gives the fallback and adds nothing to luminanceTotal,
                    // while the division below still counts that channel.
                    if (a == 0) {
                        p1[b] = owner.floor;
                    } else {
                        final double a2 = owner.sharpenLookup[(int) Math.round(a)];
                        luminanceTotal += owner.lookupSaturation(a2);
                        // encodeTable is indexed at a resolution of 1e-5, so a2 of 0.5 reads entry
                        // 50000; a2 has to stay in the range the table covers.
                        p1[b] = owner.curveLookup[(int) Math.round(a2 * 100000.0)];
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }


                // The step size is the mean linear luminance over all channels times owner.gain,
                // with results bounded by maxValue.
                p1 = BoundedStepper.advanceClamped(p1, (luminanceTotal / owner.numBands) * owner.gain, owner.maxValue);

                if (isCancelled()) {
                    return null;
                }

                ((BufferedImage)owner.sources[1]).getRaster().setSample(x, y, 0, p1[0]);
                ((BufferedImage)owner.sources[1]).getRaster().setSample(x, y, 1, p1[1]);
                ((BufferedImage)owner.sources[1]).getRaster().setSample(x, y, 2, p1[2]);
            }

            // Only the first three channels are written back, so this assumes at least three
            // bands.
            setProgress((int) (2 + (y - startRow) / rows * 97));
        }

        setProgress(100);
        return null;
    }

}
