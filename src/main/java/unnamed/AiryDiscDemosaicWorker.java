/*
 * Demosaics a three-element-per-pixel interleaved raster in place by splitting its rows into
 * overlapping horizontal bands, with one typed child worker per band on the shared executor.
 * demosaic picks the per-site element offsets from the Bayer pattern name and reads the raster's
 * data type. It exposes the buffer's backing array through one of the typed array fields and
 * passes itself to each child, so the children can reach those arrays, offsets and epsilons. It
 * submits every child first, then joins them in order, mapping the first child's progress onto
 * this worker's progress. done reports any failure and drops every array and raster reference.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Runs demosaic on a background thread through doInBackground. The non-private fields can be
 * reached by other classes in the package, including the band workers that receive this instance.
 */
public class AiryDiscDemosaicWorker extends SwingWorker {
    
    /**
     * Largest unsigned 8-bit value, 255. clampToByte caps at this before its narrowing cast.
     */
    private static final short MAX_UBYTE = (short) (Math.pow(2, 8)-1);
    /**
     * Largest unsigned 16-bit value, 65535, used as the upper cap in clampToShort.
     */
    private static final int MAX_USHORT = (int) (Math.pow(2, 16)-1);
    /**
     * Largest unsigned 32-bit value, 4294967295. It is held as a long because it does not fit in
     * an int, and clampToInt uses it as the cap.
     */
    private static final long MAX_UINT = (long) (Math.pow(2, 32)-1);
    
    double tolerance = 0.01;

    /**
     * Equals 2^32 / 1000, about 4294967.296, the number of unsigned 32-bit steps in one thousandth
     * of full scale.
     */
    static final double UINT32_PER_MILLI = (Math.pow(2, 32) / 1000.0);
    
    /**
     * Set to 0.001 only when the raster holds floats or doubles respectively, just before that
     * type's band workers are created.
     */
    double floatEpsilon;
    double doubleEpsilon;

    /**
     * Both source and destination of the demosaic: its data buffer's backing array is worked on in
     * place, and the reference is dropped in done.
     */
    private WritableRaster raster;
    
    private String bayerPattern;
    
    private int width;
    int height;
    private int dataType;
    int channels;
    
    /**
     * Array elements per image row, channels times width. With 3 channels and width 4000 it is
     * 12000.
     */
    int rowStride;
    
    /**
     * Exactly one of these arrays is set, chosen by data type, to the buffer's backing array
     * returned by getData, so writes made through it land in the raster itself. All of them are
     * cleared again before demosaic finishes.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    
    /**
     * Offsets from the top-left element of a 2x2 Bayer block to the element each site fills: A is
     * the red site, B and C the two green sites, D the blue site. They are assigned in demosaic
     * from the pattern before any band worker is created.
     */
    int offsetB = 0;
    int offsetA = 0;
    int offsetC = 0;
    int offsetD = 0;
    
    /**
     * Keeps only the raster and the pattern name. Dimensions, strides, offsets and the data array
     * are filled in later by demosaic on the background thread.
     */
    public AiryDiscDemosaicWorker(WritableRaster raster, String bayerPattern) {

        this.raster = raster;
        
        this.bayerPattern = bayerPattern;
    }
    
    /**
     * Returns null on every path. A successful run is marked by progress reaching 100, and a
     * failure or an unsupported buffer type by this worker ending up cancelled.
     */
    protected Void demosaic() {

        // A worker cancelled before it starts does no work and leaves the raster untouched.
        if(this.isCancelled()) {
            return null;
        }

        setProgress(1);
        
        this.width = this.raster.getWidth();
        this.height = this.raster.getHeight();

        // Drops a trailing odd row so that row pairs form complete 2x2 Bayer blocks. For a height
        // of 1001 the bands are sized for 1000 rows.
        if (this.height % 2 == 1) {
            this.height -= 1;
        }
        
        // Treats every pixel as three interleaved elements, so a pixel step is 3 elements and a
        // row step is 3*width.
        this.channels = 3;
        this.rowStride = this.channels*this.width;
        
        // Any pattern name other than the four checked below falls back to RGGB.
        String demosaicPattern = "RGGB";
        
        if (this.bayerPattern.equals("RGGB")) {
            demosaicPattern = "RGGB";
        } else if (this.bayerPattern.equals("GBRG")) {
            demosaicPattern = "GBRG";
        } else if (this.bayerPattern.equals("BGGR")) {
            demosaicPattern = "BGGR";
        } else if (this.bayerPattern.equals("GRBG")) {
            demosaicPattern = "GRBG";
        }
        
        // demosaicPattern only ever holds one of these four literals, and equal literals are the
        // same interned String, so the reference comparison picks the branch. For RGGB with
        // rowStride 12000: A=0 is element 0 of pixel (0,0), and C=4 is element 1 of pixel (0,1).
        // B=12001 is element 1 of pixel (1,0), and D=12005 is element 2 of pixel (1,1).
        if(demosaicPattern == "RGGB") {
            offsetA = 0;        // RED
            offsetC = channels+1;  // GREEN
            offsetB = rowStride+1;     // GREEN
            offsetD = rowStride+channels+2;    // BLUE
        } else if(demosaicPattern == "GBRG") {
            // In GBRG the red site sits on the second row of the block, so A is shifted down by
            // one row stride and the green sites swap rows.
            offsetA = rowStride;  // RED
            offsetC = rowStride+channels+1;       // GREEN
            offsetB = 1;         // GREEN
            offsetD = channels+2;    // BLUE
        } else if(demosaicPattern == "BGGR") {
            offsetA = rowStride+channels;  // RED
            offsetC = rowStride+1;     // GREEN
            offsetB = channels+1; // GREEN
            offsetD = 2;         // BLUE
        } else if(demosaicPattern == "GRBG") {
            offsetA = channels;  // RED
            offsetC = 1;         // GREEN
            offsetB = rowStride+channels+1; // GREEN
            offsetD = rowStride+2;     // BLUE
        }

        // The buffer's data type decides which typed array is taken and which child worker class
        // runs.
        this.dataType = this.raster.getDataBuffer().getDataType();

        // One band and one child per configured thread, taken as-is. A thread count of zero makes
        // the integer division below throw ArithmeticException.
        int threadCount = TalbeVik.threadCount;

        // one horizontal band of rows per worker thread
        int n = threadCount;
        
        // Rounds up by adding one after the integer division, then forces an even size so every
        // band starts on the same Bayer row parity. Example: height 1000 with 4 threads gives 250,
        // then 251, then 252.
        int bandSizeRows = (this.height) / n;

        bandSizeRows += 1;

        if (bandSizeRows % 2 != 0) {
            // band size of odd rows will create demosaic asymmetry in alternate bands
            bandSizeRows = bandSizeRows + 1;
        }
        
        // each worker processes one of these bands
        int[][] workerBands = new int[(n)][2];

        // Each band is widened by two rows on both sides so neighbouring bands overlap. With
        // 252-row bands the ranges are -2..254, 250..506, 502..758 and 754..1010. The first starts
        // above row 0, the last runs past the 1000-row height, and these bounds are passed to the
        // children unchanged.
        for (int i = 0; i < n; i++) {
            workerBands[i][0] = (i*bandSizeRows) - 2; // overlap between bands by two rows
            workerBands[i][1] = (i+1)*bandSizeRows + 2;
        }
        
        if (this.dataType == DataBuffer.TYPE_BYTE) {
            this.byteData = ((DataBufferByte)this.raster.getDataBuffer()).getData();
            
            // fork/join byte demosaic threads
            ByteAdaptiveAiryDemosaicWorker[] byteWorker = new ByteAdaptiveAiryDemosaicWorker[n];
            
            // Every child is submitted before any is awaited, so the bands run concurrently.
            // Joining inside this loop would make them run one after another.
            for (int n0=0; n0<n; n0++) { // for each worker band...
                byteWorker[n0] = new ByteAdaptiveAiryDemosaicWorker(this, workerBands[n0][0], workerBands[n0][1]);
                
                TalbeVik.executorService.submit(byteWorker[n0]);
            }
            
            // we need a gate that does not let us pass until all child threads
            // are complete
            // have to have seperate loops for fork/join
            for (int n0=0; n0<n; n0++) { // for each worker band...
                // Polls every 50 ms rather than blocking in get, so the first band's progress can
                // be forwarded while waiting.
                while ( !byteWorker[n0].isDone() ) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // cancel the threads we are currently forking/joining
                        if (byteWorker != null){
                            // If this thread is interrupted while sleeping, every unfinished child
                            // is cancelled and all references are dropped. The run is then
                            // abandoned without progress reaching 100.
                            for (int j = 0; j < n; j++) {
                                if ( byteWorker[j] != null ) {
                                    if ( !byteWorker[j].isDone() ) {
                                        byteWorker[j].cancel(true);
                                    }
                                    byteWorker[j] = null;
                                }
                            }
                            byteWorker = null;
                        }
                        
                        return null;
                    }
                    
                    // Only the first band drives the progress value: its 0..100 maps to 35..95, so
                    // 50 percent shows as 65.
                    if (n0 == 0) {
                        int newProgress = (int) ((byteWorker[n0]).getProgress() * 0.6 + 35);
                        setProgress(newProgress);
                    }
                }
                
                try {
                    // get rethrows a child's failure. Any failure, interruption or cancellation of
                    // a child cancels this worker, and the check below then stops the remaining
                    // children.
                    byteWorker[n0].get();
                    byteWorker[n0] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch ( ExecutionException e ) {
                    WorkerErrorDialog.showWorkerError(e, new String("ByteAdaptiveAiryDiscDemosaicWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                
                // This check also catches a cancellation of this worker made from outside while
                // waiting, not only one caused by a child.
                if(this.isCancelled()) {
                    // cancel the threads
                    if (byteWorker != null){
                        for (int j = 0; j < n; j++) {
                            if ( byteWorker[j] != null ) {
                                if ( !byteWorker[j].isDone() ) {
                                    byteWorker[j].cancel(true);
                                }
                                byteWorker[j] = null;
                            }
                        }
                        byteWorker = null;
                    }
                    return null;
                }
            }
            
            byteWorker = null;

        } else if ( this.dataType == DataBuffer.TYPE_SHORT || this.dataType == DataBuffer.TYPE_USHORT ) {
            
            // Signed and unsigned 16-bit buffers share the short array field. The buffer's data
            // type decides which DataBuffer subclass is cast.
            if (this.dataType == DataBuffer.TYPE_USHORT) {
                this.shortData = ((DataBufferUShort) this.raster.getDataBuffer()).getData();
            } else if (this.dataType == DataBuffer.TYPE_SHORT) {
                this.shortData = ((DataBufferShort) this.raster.getDataBuffer()).getData();
            }
            
            // fork/join short demosaic threads
            DemosaicWorker2[] shortWorker = new DemosaicWorker2[n];
            // Same submit-all-then-join sequence as the byte branch, using the 16-bit child worker
            // class.
            for (int n0=0; n0<n; n0++) {
                shortWorker[n0] = new DemosaicWorker2(this, workerBands[n0][0], workerBands[n0][1]);
                
                TalbeVik.executorService.submit(shortWorker[n0]);
            }
            
            // we need a gate that does not let us pass until all child threads
            // are complete
            // have to have seperate loops for fork/join
            for (int n0=0; n0<n; n0++) { // for each worker band...
                while ( !shortWorker[n0].isDone() ) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // cancel the threads we are currently forking/joining
                        if (shortWorker != null){
                            for (int j = 0; j < n; j++) {
                                if ( shortWorker[j] != null ) {
                                    if ( !shortWorker[j].isDone() ) {
                                        shortWorker[j].cancel(true);
                                    }
                                    shortWorker[j] = null;
                                }
                            }
                            shortWorker = null;
                        }
                        
                        return null;
                    }
                    
                    if (n0 == 0) {
                        int newProgress = (int) ((shortWorker[n0]).getProgress() * 0.6 + 35);
                        setProgress(newProgress);
                    }
                }
                
                try {
                    shortWorker[n0].get();
                    shortWorker[n0] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch ( ExecutionException e ) {
                    WorkerErrorDialog.showWorkerError(e, new String("ShortAdaptiveAiryDiscDemosaicWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                
                if(this.isCancelled()) {
                    // cancel the threads
                    if (shortWorker != null){
                        for (int j = 0; j < n; j++) {
                            if ( shortWorker[j] != null ) {
                                if ( !shortWorker[j].isDone() ) {
                                    shortWorker[j].cancel(true);
                                }
                                shortWorker[j] = null;
                            }
                        }
                        shortWorker = null;
                    }
                    return null;
                }
            }
            shortWorker = null;

        } else if (this.dataType == DataBuffer.TYPE_INT) {
            
            this.intData = ((DataBufferInt)this.raster.getDataBuffer()).getData();
            
            // fork/join int demosaic threads
            IntegerAdaptiveAiryDemosaicWorker[] intWorker = new IntegerAdaptiveAiryDemosaicWorker[n];
            // Same submit-all-then-join sequence for 32-bit int buffers, using the integer child
            // worker class.
            for (int n0=0; n0<n; n0++) {
                intWorker[n0] = new IntegerAdaptiveAiryDemosaicWorker(this, workerBands[n0][0], workerBands[n0][1]);
                
                TalbeVik.executorService.submit(intWorker[n0]);
            }
            
            // we need a gate that does not let us pass until all child threads
            // are complete
            // have to have seperate loops for fork/join
            for (int n0=0; n0<n; n0++) { // for each worker band...
                while ( !intWorker[n0].isDone() ) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // cancel the threads we are currently forking/joining
                        if (intWorker != null){
                            for (int j = 0; j < n; j++) {
                                if ( intWorker[j] != null ) {
                                    if ( !intWorker[j].isDone() ) {
                                        intWorker[j].cancel(true);
                                    }
                                    intWorker[j] = null;
                                }
                            }
                            intWorker = null;
                        }
                        
                        return null;
                    }
                    
                    if (n0 == 0) {
                        int newProgress = (int) ((intWorker[n0]).getProgress() * 0.6 + 35);
                        setProgress(newProgress);
                    }
                }
                
                try {
                    intWorker[n0].get();
                    intWorker[n0] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch ( ExecutionException e ) {
                    WorkerErrorDialog.showWorkerError(e, new String("IntegerAdaptiveAiryDiscDemosaicWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                
                if(this.isCancelled()) {
                    // cancel the threads
                    if (intWorker != null){
                        for (int j = 0; j < n; j++) {
                            if ( intWorker[j] != null ) {
                                if ( !intWorker[j].isDone() ) {
                                    intWorker[j].cancel(true);
                                }
                                intWorker[j] = null;
                            }
                        }
                        intWorker = null;
                    }
                    return null;
                }
            }
            intWorker = null;

        } else if (this.dataType == DataBuffer.TYPE_FLOAT) {
            
            // Set before any float child is created, so the value is already in place when the
            // children are handed this worker.
            this.floatEpsilon = 0.001;
            
            this.floatData = ((DataBufferFloat)this.raster.getDataBuffer()).getData();
            
            // fork/join float demosaic threads
            FloatAdaptiveAiryDemosaicWorker[] floatWorker = new FloatAdaptiveAiryDemosaicWorker[n];
            for (int n0=0; n0<n; n0++) {
                floatWorker[n0] = new FloatAdaptiveAiryDemosaicWorker(this, workerBands[n0][0], workerBands[n0][1]);
                
                TalbeVik.executorService.submit(floatWorker[n0]);
            }
            
            // we need a gate that does not let us pass until all child threads
            // are complete
            // have to have seperate loops for fork/join
            for (int n0=0; n0<n; n0++) { // for each worker band...
                while ( !floatWorker[n0].isDone() ) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // cancel the threads we are currently forking/joining
                        if (floatWorker != null){
                            for (int j = 0; j < n; j++) {
                                if ( floatWorker[j] != null ) {
                                    if ( !floatWorker[j].isDone() ) {
                                        floatWorker[j].cancel(true);
                                    }
                                    floatWorker[j] = null;
                                }
                            }
                            floatWorker = null;
                        }
                        
                        return null;
                    }
                    
                    if (n0 == 0) {
                        int newProgress = (int) ((floatWorker[n0]).getProgress() * 0.6 + 35);
                        setProgress(newProgress);
                    }
                }
                
                try {
                    floatWorker[n0].get();
                    floatWorker[n0] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch ( ExecutionException e ) {
                    WorkerErrorDialog.showWorkerError(e, new String("FloatAdaptiveAiryDiscDemosaicWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                
                if(this.isCancelled()) {
                    // cancel the threads
                    if (floatWorker != null){
                        for (int j = 0; j < n; j++) {
                            if ( floatWorker[j] != null ) {
                                if ( !floatWorker[j].isDone() ) {
                                    floatWorker[j].cancel(true);
                                }
                                floatWorker[j] = null;
                            }
                        }
                        floatWorker = null;
                    }
                    return null;
                }
            }
            
            floatWorker = null;

        } else if (this.dataType == DataBuffer.TYPE_DOUBLE) {
            
            // Set before any double child is created, matching the float branch.
            this.doubleEpsilon = 0.001;
            
            this.doubleData = ((DataBufferDouble)this.raster.getDataBuffer()).getData();
            
            // fork/join double demosaic threads
            DoubleAdaptiveAiryDemosaicWorker[] doubleWorker = new DoubleAdaptiveAiryDemosaicWorker[n];
            for (int n0=0; n0<n; n0++) {
                doubleWorker[n0] = new DoubleAdaptiveAiryDemosaicWorker(this, workerBands[n0][0], workerBands[n0][1]);
                
                TalbeVik.executorService.submit(doubleWorker[n0]);
            }
            
            // we need a gate that does not let us pass until all child threads
            // are complete
            // have to have seperate loops for fork/join
            for (int n0=0; n0<n; n0++) { // for each worker band...
                while ( !doubleWorker[n0].isDone() ) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // cancel the threads we are currently forking/joining
                        if (doubleWorker != null){
                            for (int j = 0; j < n; j++) {
                                if ( doubleWorker[j] != null ) {
                                    if ( !doubleWorker[j].isDone() ) {
                                        doubleWorker[j].cancel(true);
                                    }
                                    doubleWorker[j] = null;
                                }
                            }
                            doubleWorker = null;
                        }
                        
                        return null;
                    }
                    
                    if (n0 == 0) {
                        int newProgress = (int) ((doubleWorker[n0]).getProgress() * 0.6 + 35);
                        setProgress(newProgress);
                    }
                }
                
                try {
                    doubleWorker[n0].get();
                    doubleWorker[n0] = null;
                } catch (InterruptedException e) {
                    this.cancel(true);
                } catch ( ExecutionException e ) {
                    WorkerErrorDialog.showWorkerError(e, new String("DoubleAdaptiveAiryDiscDemosaicWorker"));
                    this.cancel(true);
                } catch (CancellationException e) {
                    this.cancel(true);
                }
                
                if(this.isCancelled()) {
                    // cancel the threads
                    if (doubleWorker != null){
                        for (int j = 0; j < n; j++) {
                            if ( doubleWorker[j] != null ) {
                                if ( !doubleWorker[j].isDone() ) {
                                    doubleWorker[j].cancel(true);
                                }
                                doubleWorker[j] = null;
                            }
                        }
                        doubleWorker = null;
                    }
                    return null;
                }
            }
            
            doubleWorker = null;
            
        } else {
            // Any other buffer type cancels this worker, and the check below returns without
            // touching the raster.
            this.cancel(true);
        }

        if(this.isCancelled()) {
            return null;
        }
        
        // Drops this worker's reference to the backing array. The raster itself keeps the
        // demosaiced data.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        if(this.isCancelled()) {
            return null;
        }

        // Reached only when every band finished without failure or cancellation.
        setProgress(100);

        return null;
    }

    /**
     * Runs after demosaic returns or the worker is cancelled. get surfaces an exception thrown
     * inside demosaic, while interruption and cancellation are ignored silently.
     */
    @Override
    public void done() {
        try {
            this.get();
        } catch (InterruptedException e) {
        } catch ( ExecutionException e ) {
            WorkerErrorDialog.showWorkerError(e, new String("DemosaicAdaptiveAiryDisc"));
        } catch (CancellationException e) {
        }

        // References are released on every outcome, so the finished worker no longer keeps the
        // raster or its arrays reachable.
        raster = null;
        bayerPattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }
    
    /**
    * Ensure value does not exceed unsigned byte max or min range.
    * @param value double value
    */
    static byte clampToByte(double value) {
      // Clamps to 0..255 and then narrows, so results above 127 come back as negative signed bytes
      // carrying the unsigned bit pattern. 300 becomes 255 and then -1; 12.7 becomes 12; negative
      // values become 0.
      double out = value;
      if (value>MAX_UBYTE) { out = MAX_UBYTE; }
      if (value<0) { out = 0; }
      return (byte) out;
    }

    /**
    * Ensure value does not exceed ushort max or min range.
    * @param value double value
    */
    static short clampToShort(double value) {
      // Clamps to 0..65535 before narrowing. 70000 becomes 65535, stored as -1, and 40000.5
      // becomes -25536, which holds unsigned 40000.
      double out = value;
      if (value>MAX_USHORT) { out = MAX_USHORT; }
      if (value<0) { out = 0; }
      return (short) out;
    }

    /**
    * Ensure value does not exceed unsigned int max or min range.
    * @param value double value
    */
    static int clampToInt(double value) {
      // Narrows through long to keep the low 32 bits, because a direct double-to-int cast would
      // saturate everything above 2147483647. 3000000000 becomes -1294967296, the signed form of
      // unsigned 3000000000, and 5e9 is capped to 4294967295 and then becomes -1.
      double out = value;
      if (value>MAX_UINT) { out = MAX_UINT; }
      if (value<0) { out = 0; }
      return (int) (long) out;
    }

    /**
    * Clamp value to the range 0 .. range.
    * @param value double value
    * @param range upper limit
    */
    static float clampToFloat(double value, double range) {
      // range is the caller's full-scale value. 1.5 with range 1.0 returns 1.0, and -0.2 returns
      // 0.
      double out = value;
      if (value>range) { out = range; }
      if (value<0) { out = 0; }
      return (float) out;
    }

    /**
    * Clamp value to the range 0 .. range.
    * @param value double value
    * @param range upper limit
    */
    static double clampToDouble(double value, double range) {
      // Same clamping as clampToFloat but without the float narrowing, so no precision is lost.
      double out = value;
      if (value>range) { out = range; }
      if (value<0) { out = 0; }
      return out;
    }
    
    //
    // Perform the actual work for this worker class
    //
    @Override
    protected Object doInBackground() {
        // SwingWorker entry point on a background thread; all the work is in demosaic.
        return demosaic();
    }
    
}
