package unnamed;

import talbeVik.ConsolePanel;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The <b>StarProbingWorker</b> class is a <i>SwingWorker</i>
 * class that determines the peak luminosity and coordinates
 * of each stellar candidate.
 */
public class StarProbingWorker extends SwingWorker {

    final PsfStarAnalyser owner;
    /**
     * Creates the worker for the given PsfStarAnalyser.
     *
     */
    public StarProbingWorker(PsfStarAnalyser owner){
        super();
        this.owner = owner;
    }

    /**
     * Probes the peak position and luminosity of every star candidate.
     *
     * @return Null.
     */
    protected Void probeStarPositions() {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": probing star positions and luminosities...");

        int starIndex = 0;

        // One row per candidate; labels are rebuilt below in the same scan order as the last pass,
        // so starIndex stays within starTotal.
        owner.detections = new double[owner.starTotal][29];
        //blob data is stored; col 0 is index of blob, cols 1,2 are x,y of the peak, col3 is the peak luminosity,
        // col4 is the 3x3 luminosity sum around the peak

        Arrays.fill(owner.starLabels, 0);

        for (int y1 =owner.margin; y1<owner.height-owner.margin; y1++) {
            int rowStartIndex = owner.width*y1;
            for (int x1 =owner.margin; x1<owner.width-owner.margin; x1++) {
                int index = x1 +rowStartIndex;
                if (owner.starMask[index]!=0) {
                    if (owner.starLabels[index]==0) {
                        starIndex++;
                        owner.starLabels[index] = starIndex;

                        double blobSum = 0.0;
                        // 3x3 sum around the seed pixel; the margin is assumed to be at least 1 so
                        // index plus or minus width plus one stays inside the image.
                        for (int i=-1; i<=1; i++) {
                            int row = i*owner.width;
                            for (int j=-1; j<=1; j++) {
                                blobSum += owner.luminosity[index +j+row];
                            }
                        }
                        // labelPeakRegion is expected to update maxBlobSum and peakX and peakY
                        // while it walks the region, so the seed values are only a starting point.
                        owner.maxBlobSum = blobSum;
                        owner.peakX = x1;
                        owner.peakY = y1;

                        try { owner.labelPeakRegion(index, x1, y1, starIndex); }
                        catch (StackOverflowError ignore) {
                            // A stack overflow aborts the whole probe, since a region with no peak
                            // would leave its detection row unfilled.
                            this.cancel(true);
                            if (isCancelled()) { return null; }
                        }

                        owner.detections[starIndex-1][0] = starIndex;
                        owner.detections[starIndex-1][1] = owner.peakX;
                        owner.detections[starIndex-1][2] = owner.peakY;
                        // Column 3 reads the raw luminosity at the final peak, not the
                        // background-subtracted value.
                        owner.detections[starIndex-1][3] = owner.luminosity[owner.peakX +owner.peakY *owner.width];
                        owner.detections[starIndex-1][4] = owner.maxBlobSum;
                    }
                }
            }
            if (isCancelled()) { return null; }
        }
        return null;
    }


    /**
     * Triggered on completion of the worker's task. Calls <i>get</i> to collect exceptions.
     */
    @Override
    public void done() {
        try {
            this.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": probed star positions and luminosities successfully");
        }
        catch (InterruptedException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": probing star positions and luminosities was interrupted");
        }
        catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+
                                   ": probing star positions and luminosities encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e, new String("ProbingStarPositionsWorker"));
        }
        catch (CancellationException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": probing star positions and luminosities was cancelled");
        }
    }

    /**
     * Controls the execution of the worker's task: worker thread is created with the action method.
     * @return Null.
     */
    @Override
    protected Object doInBackground() {
        return probeStarPositions();
    }

}
