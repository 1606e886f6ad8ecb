/*
 * Repairs the pixels that the owner's pixel map flags as bad, within one band of rows, by
 * replacing each with a kernel-weighted average of its nearest good neighbours. The map is read
 * from owner.samples, where 0 or 255 marks a bad pixel and 127 a good one, and pixel values are
 * read from and written back into owner.channelSamples in place. For each bad pixel it lays out
 * kernel-sized runs of x and y positions and copies good neighbour values into a square scratch
 * grid. It then averages the first valid value found in each of the four directions.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class BadPixelMapCalibratorWorker extends SwingWorker{
    /**
     * The band is half-open, from startRow up to but not including endRow; the constructor clamps
     * endRow to the frame height, so the last band may be shorter.
     */
    private int startRow;
    private int endRow;
    final LightFrameCalibrator owner;    
    /**
     * Several workers can share one owner, each on its own band. Neighbours are read from adjacent
     * rows, but only map-good pixels are read and only map-bad pixels are written, so bands never
     * see each other's results.
     */
    BadPixelMapCalibratorWorker(LightFrameCalibrator fc,int sr,int er) { 
        super();        
        owner=fc;    
        startRow=sr;
        endRow=er;
        if(endRow>owner.frameHeight) {
            endRow=owner.frameHeight;
        }
    }
    /**
     * Returns null in every case; the work shows only as changes to owner.channelSamples and to
     * the progress property.
     */
    protected Void calibrate() {
        if(isCancelled()==true){
            return null;
        }
        setProgress(1);
        int range=owner.kernelSize; // kernel line length (pixels)
        // Row i of sampleLocations holds one x in [i][0] and one y in [i][1]; sampleValues is
        // indexed [row taken from y][column taken from x].
        int [][] sampleLocations=new int[range][2]; // scratch array for locations [0-x 1-y][]
        double [][] sampleValues=new double[range][range];// scratch array for values        
        
        double a, b, d, p, s, v, w;
        int rowOffset; // image position of the line start
        int sampleLocation;
        double resultValue; 
        // When channelCount equals lightChannels, neighbours are one pixel apart; the
        // single-channel branch below steps two pixels. If both counts are 1, this first branch is
        // taken. Any other channel count touches no pixel and only reports progress 100.
        if(owner.channelCount==owner.lightChannels) {
            for (int y=startRow;y<endRow;y++) { // for image lines
                 rowOffset = owner.frameWidth * y;
                 for (int x=0;x<owner.frameWidth;x++) { // for cursor pixels in line                    
                     sampleLocation=x+rowOffset;
                           // Only map values 0 and 255 select a pixel for repair; every other
                           // value, including 127, is left untouched.
                           if ((owner.samples[sampleLocation] == 0) | (owner.samples[sampleLocation] == 255)) {
                               // kernelCenter must be a valid index below kernelSize, or the
                               // location writes below go out of bounds.
                               int x0 = x; // horisontal position of cursor on screen
                               int y0 = y; // vertical position of cursor on screen
                               // sample locations
                               sampleLocations[owner.kernelCenter][0] = x0;
                               // x positions are built outward from the centre and clamped to the
                               // frame, so near an edge several indices repeat the edge column;
                               // e.g. kernelSize 5, kernelCenter 2, x=0, width 100 gives
                               // 0,0,0,1,2.
                               for (int i=owner.kernelCenter-1; i >= 0; i--) { // for left points from center to edge
                                    sampleLocations[i][0] = sampleLocations[i+1][0] - 1;
                                    if (sampleLocations[i][0] < 0) {
                                        sampleLocations[i][0] = 0;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) { // for right points from center to edge
                                    sampleLocations[i][0] = sampleLocations[i-1][0] + 1;
                                    if (sampleLocations[i][0] > (owner.frameWidth-1)) {
                                        sampleLocations[i][0] = owner.frameWidth-1;
                                    }
                               }
                               // y positions are clamped to row frameHeight-1, so the grid can
                               // reach into rows outside this worker's band.
                               sampleLocations[owner.kernelCenter][1] = y0;
                               for (int i=owner.kernelCenter-1; i >= 0; i--) { // for lower points from center to edge
                                    sampleLocations[i][1] = sampleLocations[i+1][1] - 1;
                                    if (sampleLocations[i][1] < 0) {
                                        sampleLocations[i][1] = 0;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) { // for upper points from center to edge
                                    sampleLocations[i][1] = sampleLocations[i-1][1] + 1;
                                    if (sampleLocations[i][1] > owner.frameHeight-1) {
                                        sampleLocations[i][1] = owner.frameHeight-1;
                                    }
                               }
                               // sample values initialisation
                               for (int i=0; i < sampleValues.length; i++) {
                                    for (int j=0; j < sampleValues[0].length; j++) {
                                        // Column j supplies x and row i supplies y, so
                                        // sampleValues[kernelCenter][j] runs along the pixel's own
                                        // row and sampleValues[i][kernelCenter] down its own
                                        // column.
                                        sampleLocation = sampleLocations[j][0] + sampleLocations[i][1]*owner.frameWidth; // sample point image position
                                        // The pixel itself, and any edge-clamped copy of its
                                        // position, gets 0, so it never contributes to its own
                                        // repair.
                                        if (sampleLocation == (x+y*owner.frameWidth)) { // if bad pixel
                                            sampleValues[i][j] = 0; // set to invalid value
                                        } 
                                        else if (owner.samples[sampleLocation] == 127) { // if good pixel
                                            sampleValues[i][j] = owner.channelSamples[sampleLocation]; // fill samples
                                        }
                                        else { // assume bad pixel
                                            sampleValues[i][j] = 0; // set to invalid value
                                        }
                                    }
                               }                               
                               // calculate average
                               a= 0; b=0; // horisontal and vertical center offset
                               v = 0; // weighted sum
                               w = 0; // weight sum
                               d = 0;
                               // Each of the four scans walks outward from the centre and stops at
                               // the first non-zero value, so at most four samples contribute. The
                               // weight d is the kernel entry at i times kernelSamplesPerUnit,
                               // multiplied by the entry at kernelCenter times
                               // kernelSamplesPerUnit. With a and b fixed at 0, the second factor
                               // is the same in every direction; e.g. kernelCenter 2,
                               // kernelSamplesPerUnit 10 and a valid left neighbour at i=1 give d
                               // = kernel[10]*kernel[20].
                               for (int i=owner.kernelCenter-1; i >= 0; i--) { // left from center
                                    s = owner.kernel[(int)((owner.kernelCenter - a) * owner.kernelSamplesPerUnit)];
                                    if (sampleValues[owner.kernelCenter][i] != 0) { // if valid 0-invalid value
                                        d = owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)] * s;
                                        w = w + d;
                                        v = v + sampleValues[owner.kernelCenter][i] * d;
                                        break;
                                    }
                               }
                               // The kernel array must reach index
                               // (kernelSize-1)*kernelSamplesPerUnit, since the right and upper
                               // scans index it with i up to kernelSize-1; the int cast truncates
                               // any fraction.
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) { // right
                                    s = owner.kernel[(int)((owner.kernelCenter-a) * owner.kernelSamplesPerUnit)];
                                    if (sampleValues[owner.kernelCenter][i] != 0) {
                                        d = owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)] * s;
                                        w = w + d;
                                        v = v + sampleValues[owner.kernelCenter][i] * d;
                                        break;
                                    }
                               }
                               // For the vertical scans, p plays the same role that s plays for
                               // the horizontal scans.
                               p = owner.kernel[(int)((owner.kernelCenter-a) * owner.kernelSamplesPerUnit)];
                               for (int i=owner.kernelCenter-1; i >= 0; i--) { // lower
                                    if (sampleValues[i][owner.kernelCenter] != 0) {
                                    d = p* owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)];
                                    w = w + d;
                                    v = v + sampleValues[i][owner.kernelCenter] * d;
                                    break;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) { // upper
                                    if (sampleValues[i][owner.kernelCenter] != 0) {
                                    d = p* owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)];
                                    w = w + d;
                                    v = v + sampleValues[i][owner.kernelCenter] * d;
                                    break;
                                    }
                               }
                               // If all four directions hold only invalid values, w stays 0 and
                               // the pixel becomes 0 instead of dividing by zero. E.g. values 100
                               // and 140 with weights 0.5 and 0.3 give (50+42)/0.8 = 115.
                               if (w != 0) {
                                   resultValue = v / w;
                               }
                               else {
                                   resultValue = 0; // set to invalid value
                               }
                               // The repaired value never feeds a later repair, because neighbours
                               // are read only where the map holds 127 and this pixel's map entry
                               // is not changed.
                               owner.channelSamples[x+y*owner.frameWidth] = resultValue;
                           }
                        }
                        // Cancellation is checked once per row, so the current row always finishes
                        // before the worker stops.
                        if(isCancelled()==true){
                            return null;
                        }
                        // Progress example: with startRow 0 and endRow 50, the row y=25 reports
                        // 1+98*25/50 = 50. The last row reports at most 98, and 100 is set only
                        // after the loop.
                        setProgress((int)(1.0+(98.0)*((double)(y-startRow)/(endRow-startRow))));                         

                    }
                } else if(owner.channelCount==1) {
                    // Same procedure with neighbours two pixels apart in both directions; e.g.
                    // kernelSize 5, kernelCenter 2 and x=1 on a wide frame give x positions
                    // 0,0,1,3,5.
                    for (int y=startRow;y<endRow;y++) { // for image lines
                    rowOffset = owner.frameWidth * y;
                    for (int x=0;x<owner.frameWidth;x++) { // for cursor pixels in line
                     sampleLocation=x+rowOffset;
                           if ((owner.samples[sampleLocation] == 0) | (owner.samples[sampleLocation] == 255)) {
                               int x0 = x; // horisontal position of cursor on screen
                               int y0 = y; // vertical position of cursor on screen

                               sampleLocations[owner.kernelCenter][0] = x0; // sample locations
                               for (int i=owner.kernelCenter-1; i >= 0; i--) {
                                    sampleLocations[i][0] = sampleLocations[i+1][0] - 2;
                                    if (sampleLocations[i][0] < 0) {
                                        sampleLocations[i][0] = 0;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) {
                                    sampleLocations[i][0] = sampleLocations[i-1][0] + 2;
                                    if (sampleLocations[i][0] > owner.frameWidth-1) {
                                        sampleLocations[i][0] = owner.frameWidth-1;
                                    }
                               }
                               sampleLocations[owner.kernelCenter][1] = y0;
                               for (int i=owner.kernelCenter-1; i >= 0; i--) {
                                    sampleLocations[i][1] = sampleLocations[i+1][1] - 2;
                                    if (sampleLocations[i][1] < 0) {
                                        sampleLocations[i][1] = 0;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) {
                                    sampleLocations[i][1] = sampleLocations[i-1][1] + 2;
                                    if (sampleLocations[i][1] > owner.frameHeight-1) {
                                        sampleLocations[i][1] = owner.frameHeight-1;
                                    }
                               }

                               // The scratch arrays are reused across pixels, but every cell is
                               // rewritten here before the averaging reads it, so no value carries
                               // over from the previous pixel.
                               for (int i=0; i < sampleValues.length; i++) {
                                    for (int j=0; j < sampleValues[0].length; j++) {
                                        sampleLocation = sampleLocations[j][0] + sampleLocations[i][1]*owner.frameWidth; // sample point image position
                                        if (sampleLocation == (x+y*owner.frameWidth)) { // if bad pixel
                                            sampleValues[i][j] = 0; // set to invalid value
                                        } 
                                        else if (owner.samples[sampleLocation] == 127) { // if good pixel
                                            sampleValues[i][j] = owner.channelSamples[sampleLocation]; // fill samples
                                        }
                                        else { // assume bad pixel
                                            sampleValues[i][j] = 0; // set to invalid value
                                        }
                                    }
                               }                               
                               // calculate average
                               a= 0; b=0; // horisontal and vertical center offset
                               v = 0; // weighted sum
                               w = 0; // weight sum
                               d = 0;
                               for (int i=owner.kernelCenter-1; i >= 0; i--) { // left from center
                                    s = owner.kernel[(int)((owner.kernelCenter - a) * owner.kernelSamplesPerUnit)];
                                    if (sampleValues[owner.kernelCenter][i] != 0) { // if valid value
                                        d = owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)] * s;
                                        w = w + d;
                                        v = v + sampleValues[owner.kernelCenter][i] * d;
                                        break;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) {
                                    s = owner.kernel[(int)((owner.kernelCenter-a) * owner.kernelSamplesPerUnit)];
                                    if (sampleValues[owner.kernelCenter][i] != 0) {
                                        d = owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)] * s;
                                        w = w + d;
                                        v = v + sampleValues[owner.kernelCenter][i] * d;
                                        break;
                                    }
                               }
                               p = owner.kernel[(int)((owner.kernelCenter-a) * owner.kernelSamplesPerUnit)];
                               for (int i=owner.kernelCenter-1; i >= 0; i--) {
                                    if (sampleValues[i][owner.kernelCenter] != 0) {
                                    d = p* owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)];
                                    w = w + d;
                                    v = v + sampleValues[i][owner.kernelCenter] * d;
                                    break;
                                    }
                               }
                               for (int i=owner.kernelCenter+1; i < owner.kernelSize; i++) {
                                    if (sampleValues[i][owner.kernelCenter] != 0) {
                                    d = p* owner.kernel[(int)(((i)-b) * owner.kernelSamplesPerUnit)];
                                    w = w + d;
                                    v = v + sampleValues[i][owner.kernelCenter] * d;
                                    break;
                                    }
                               }
                               if (w != 0) {
                                      resultValue = v / w;
                               }
                               else {
                                          resultValue = 0;
                               }
                                      owner.channelSamples[x+y*owner.frameWidth] = resultValue;
                           }
                        }
                        if(isCancelled()==true){
                            return null;
                        }
                        setProgress((int)(1.0+(98.0)*((double)(y-startRow)/(endRow-startRow))));                         
                  } 
                }
                sampleLocations=null;
                sampleValues=null;
                if(isCancelled()==true){
                    return null;
                }        
                // Reached only when the run was not cancelled; a cancelled run keeps the progress
                // value of its last finished row.
                setProgress(100);
	return null;        
    }
    /**
     * Runs on the event thread after the background work ends. A failure inside calibrate arrives
     * here as an ExecutionException and is shown in an error dialog, while interruption and
     * cancellation are ignored.
     */
    @Override
    public void done() {
        try {
            get();
        } 
        catch (InterruptedException ex) {
        } 
        catch(ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e,new String("BadPixelMapCalibratorWorker"));
        }
        catch(CancellationException e) {
        return;
        }
    }    
    /**
     * SwingWorker calls this on a background thread; it passes through calibrate's null result.
     */
    @Override
    protected Object doInBackground() { 
        return calibrate();
    } 
 }
