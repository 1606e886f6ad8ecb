/*
 * Demosaics a WritableRaster in place. demosaic reads the raster size, picks sample offsets for
 * the requested Bayer pattern, splits the rows into overlapping bands and hands each band to a
 * worker class matched to the buffer type. Those workers read this object's package-private
 * arrays, dimensions and offsets directly. For that reason the fields are set before any worker is
 * built and released only after every worker has been joined. The background thread polls the
 * workers in order, maps the first worker's progress onto its own, and cancels all of them on
 * interruption, failure or cancellation.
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

public class DemosaicWorker extends SwingWorker {

    private WritableRaster rasterin;
    /**
     * demosaic assigns only the array that matches the buffer type. It is the buffer's data array,
     * so worker writes change the raster itself.
     */
    byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    private String bayerpattern;
    private int imgwidth, dataType;
    /**
     * Trimmed to an even count in demosaic, and read by each worker's constructor to clamp its
     * band end.
     */
    int imgheight;
    /**
     * Sample s of pixel (x,y) sits at y*rowstride + x*stride + s. stride is set to 3, so width 100
     * gives rowstride 300.
     */
    int stride;
    int rowstride;

    /**
     * Offsets from the top-left sample of a 2×2 cell. For RGGB at width 100 they are red 0, green
     * 4 and blue 301.
     */
    int redOffset = 0;
    int greenOffset = 0;
    int blueOffset = 0;

    /**
     * 2^n - 1 is exact in double: 255, 65535 and 4294967295. The last exceeds Integer.MAX_VALUE,
     * so it is held in a long.
     */
    static final short MAX_8BIT = (short) (Math.pow(2, 8) - 1);
    static final int MAX_16BIT = (int) (Math.pow(2, 16) - 1);
    static final long MAX_32BIT = (long) (Math.pow(2, 32) - 1);

    /**
     * Only stores its arguments. The raster's size and buffer are read later, on the background
     * thread.
     */
    public DemosaicWorker(WritableRaster raster, String bayerpattern) {
        this.rasterin = raster;
        this.bayerpattern = bayerpattern;
    }

    /**
     * Fills in missing channel values of the interleaved Bayer raster in place,
     * splitting the rows across parallel workers.
     */
    protected Void demosaic() {

        // Cancelled before starting: no field is set and no worker is created.
        if(this.isCancelled()){
            return null;
        }

        this.setProgress(1);
        
        imgwidth = rasterin.getWidth();
        imgheight = rasterin.getHeight();
        // A trailing odd row is left out so only complete 2×2 cells are processed. For example,
        // 101 rows become 100.
        if (imgheight % 2 == 1) {
            imgheight--;
        }

        stride = 3;
        rowstride = stride * imgwidth;

        // Any pattern string other than the four recognised names leaves mask at RGGB. A null
        // pattern throws at equals.
        String  mask = "RGGB";
        if (bayerpattern.equals("RGGB")) {
            mask = "RGGB";
        } else if (bayerpattern.equals("GBRG")) {
            mask = "GBRG";
        } else if (bayerpattern.equals("BGGR")) {
            mask = "BGGR";
        } else if (bayerpattern.equals("GRBG")) {
            mask = "GRBG";
        }

        //Adjust data offset depending on the Bayer pattern
        if (mask == "RGGB") {
            // mask only holds one of these identical string literals, which are interned, so the
            // == tests match. Each offset is a (row, column) position in the cell, scaled by
            // rowstride and stride. The +1 on green and blue, together with the worker's own +1,
            // aims at sample index 2, as red's +2 does.
            redOffset = (rowstride * 0) + (stride * 0);
            greenOffset = (rowstride * 0) + (stride * 1) + 1;
            blueOffset = (rowstride * 1) + (stride * 0) + 1;
        } else if (mask == "GBRG") {
            // GBRG puts red at row 1, column 0 of the cell, and blue's base at the top-left pixel.
            redOffset = (rowstride * 1) + (stride * 0);
            greenOffset = (rowstride * 1) + (stride * 1) + 1;
            blueOffset = (rowstride * 0) + (stride * 0) + 1;
        } else if (mask == "BGGR") {
            redOffset = (rowstride * 1) + (stride * 1);
            greenOffset = (rowstride * 1) + (stride * 0) + 1;
            blueOffset = (rowstride * 0) + (stride * 1) + 1;
        } else if (mask == "GRBG") {
            redOffset = (rowstride * 0) + (stride * 1);
            greenOffset = (rowstride * 0) + (stride * 0) + 1;
            blueOffset = (rowstride * 1) + (stride * 1) + 1;
        }

        // Chooses the typed array and worker class below. Any other type cancels the run.
        dataType = rasterin.getDataBuffer().getDataType();

        // SPLIT is both the number of bands and the number of workers started.
        int SPLIT = TalbeVik.e_10;

        // The +1 makes SPLIT*P exceed imgheight, so the bands reach the last row. For example,
        // 1000 rows and SPLIT 8 give P = 126.
        int P = imgheight / SPLIT + 1;

        // An even P keeps every band start i*P-2 even, so each worker begins on the top row of a
        // cell. For example, 125 becomes 126.
        if (P % 2 != 0) P += 1;

        int[][] SSS = new int[SPLIT][2];

      /* create set of start and stop y-pixel coordinates to pass into threads
       * which execute in parallel.*/
        for (int i = 0; i < SSS.length; i++) {
            // Bands run from i*P-2 to (i+1)*P+2 and overlap their neighbours by four rows; P 126
            // gives -2..128, 124..254, and so on, and the workers clamp the ends to 2 and
            // imgheight-2. In the byte and double workers, reads come only from the cell position
            // that is never written. Overlapping rows therefore get the same value from both
            // bands.
            SSS[i][0] = ((i * P) - 2);
            SSS[i][1] = (((i + 1) * P) + 2);
        }

        if (dataType == DataBuffer.TYPE_BYTE) {
            // Workers are built only now because their constructors read imgheight and
            // interpolateRows reads stride, rowstride and the offsets.
            byteData = ((DataBufferByte) rasterin.getDataBuffer()).getData();
            DataBufferByte dbb = null;
            ByteHbWorker[] byteHbWorker;
            byteHbWorker = new ByteHbWorker[SPLIT];
            for (int i = 0; i< SPLIT; i++) {
                byteHbWorker[i] = new ByteHbWorker(this, SSS[i][0],SSS[i][1]);
                // A SwingWorker is a RunnableFuture, so the executor runs it directly. Completion
                // is detected below by polling isDone rather than by callbacks.
                TalbeVik.a_34.submit(byteHbWorker[i]);
            }

            // Workers are waited on in submission order, checked every 50 ms. One that finishes
            // early is simply found done when its turn comes.
            for (int i = 0; i< SPLIT;i++){
                while(!byteHbWorker[i].isDone()){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException ie){
                        // An interrupt while waiting cancels every unfinished worker and returns
                        // without cancelling this worker. done then sees a normal result, with
                        // progress below 100.
                        if(byteHbWorker != null){
                            for(int x = 0; x < SPLIT;x++){
                                if(byteHbWorker[x]!= null){
                                    if(!byteHbWorker[x].isDone()){
                                        byteHbWorker[x].cancel(true);
                                    }
                                    byteHbWorker[x] = null;
                                }
                            }
                            byteHbWorker = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        // Only worker 0's progress is shown, scaled into 35..95: its 1 gives 35,
                        // its 50 gives 65 and its 100 gives 95.
                        this.setProgress((int)((35 + ((byteHbWorker[i].getProgress()) * 0.60))));
                    }
                }
                try {
                    // get rethrows a worker's exception as ExecutionException, which is shown in a
                    // dialog. Any failure or cancellation cancels this worker, and the check below
                    // then stops the rest.
                    byteHbWorker[i].get();
                    // Joined entries are nulled so the cleanup loops skip them.
                    byteHbWorker[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ByteHbDemosaicWorker"));
                    this.cancel(true);
                } catch(CancellationException cex){
                    this.cancel(true);
                }
                //If cancelled, cancel and release the remaining workers.
                if(this.isCancelled()){
                    if(byteHbWorker != null){
                        for(int x = 0; x < SPLIT;x++){
                            if(byteHbWorker[x]!= null){
                                if(!byteHbWorker[x].isDone()){
                                    byteHbWorker[x].cancel(true);
                                }
                                byteHbWorker[x] = null;
                            }
                        }
                        byteHbWorker = null;
                    }
                    return null;
                }
            }
            byteHbWorker = null;

        }else if(dataType ==DataBuffer.TYPE_USHORT |
                dataType == DataBuffer.TYPE_SHORT ){

            // Signed and unsigned 16-bit buffers share shortData and the same worker class.
            if(dataType ==DataBuffer.TYPE_USHORT){
                shortData = ((DataBufferUShort)rasterin.getDataBuffer()).getData();
                DataBufferUShort dbus = null;
            }else if(dataType == DataBuffer.TYPE_SHORT){
                shortData = ((DataBufferShort)rasterin.getDataBuffer()).getData();
                DataBufferShort dbs2 = null;
            }

            ShortHbDemosaicWorker[] shortHdWorker = new ShortHbDemosaicWorker[SPLIT];
            for (int i = 0; i < SPLIT; i++) {
                shortHdWorker[i] = new ShortHbDemosaicWorker(this, SSS[i][0], SSS[i][1]);
                TalbeVik.a_34.submit(shortHdWorker[i]);
            }

            for (int i = 0; i< SPLIT;i++){
                while(!shortHdWorker[i].isDone()){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException ie){
                        if(shortHdWorker != null){
                            for(int x = 0; x < SPLIT;x++){
                                if(shortHdWorker[x]!= null){
                                    if(!shortHdWorker[x].isDone()){
                                        shortHdWorker[x].cancel(true);
                                    }
                                    shortHdWorker[x] = null;
                                }
                            }
                            shortHdWorker = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        this.setProgress((int)((35 + ((shortHdWorker[i].getProgress()) * 0.60))));
                    }
                }
                try {
                    shortHdWorker[i].get();
                    shortHdWorker[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("ShortHbDemosaicWorker"));
                    this.cancel(true);
                } catch(CancellationException cex){
                    this.cancel(true);
                }
                //If cancelled, cancel and release the remaining workers.
                if(this.isCancelled()){
                    if(shortHdWorker != null){
                        for(int x = 0; x < SPLIT;x++){
                            if(shortHdWorker[x]!= null){
                                if(!shortHdWorker[x].isDone()){
                                    shortHdWorker[x].cancel(true);
                                }
                                shortHdWorker[x] = null;
                            }
                        }
                        shortHdWorker = null;
                    }
                    return null;
                }
            }
            shortHdWorker = null;

        }else if(dataType ==DataBuffer.TYPE_INT){
            intData = ((DataBufferInt)rasterin.getDataBuffer()).getData();
            DataBufferInt dbi = null;
            IntegerHbDemosaicWorker[] intHbWorker =new IntegerHbDemosaicWorker[SPLIT];
            for (int i = 0; i< SPLIT; i++) {
                intHbWorker[i] = new IntegerHbDemosaicWorker(this, SSS[i][0],SSS[i][1]);
                TalbeVik.a_34.submit(intHbWorker[i]);
            }

            for (int i = 0; i< SPLIT;i++){
                while(!intHbWorker[i].isDone()){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException ie){
                        if(intHbWorker != null){
                            for(int x = 0; x < SPLIT;x++){
                                if(intHbWorker[x]!= null){
                                    if(!intHbWorker[x].isDone()){
                                        intHbWorker[x].cancel(true);
                                    }
                                    intHbWorker[x] = null;
                                }
                            }
                            intHbWorker = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        this.setProgress((int)((35 + ((intHbWorker[i].getProgress()) * 0.60))));
                    }
                }
                try {
                    intHbWorker[i].get();
                    intHbWorker[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("IntegerHbDemosaicWorker"));
                    this.cancel(true);
                } catch(CancellationException cex){
                    this.cancel(true);
                }
                //If cancelled, cancel and release the remaining workers.
                if(this.isCancelled()){
                    if(intHbWorker != null){
                        for(int x = 0; x < SPLIT;x++){
                            if(intHbWorker[x]!= null){
                                if(!intHbWorker[x].isDone()){
                                    intHbWorker[x].cancel(true);
                                }
                                intHbWorker[x] = null;
                            }
                        }
                        intHbWorker = null;
                    }
                    return null;
                }
            }
            intHbWorker = null;

        }else if(dataType ==DataBuffer.TYPE_FLOAT){
            floatData = ((DataBufferFloat)rasterin.getDataBuffer()).getData();
            DataBufferFloat dbf = null;

            FloatHbDemosaicWorker[] floatHbWorker = new FloatHbDemosaicWorker[SPLIT];
            for (int i = 0; i < SPLIT; i++) {
                floatHbWorker[i] = new FloatHbDemosaicWorker(this, SSS[i][0],SSS[i][1]);
                TalbeVik.a_34.submit(floatHbWorker[i]);
            }
            for (int i = 0; i< SPLIT;i++){
                while(!floatHbWorker[i].isDone()){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException ie){
                        if(floatHbWorker != null){
                            for(int x = 0; x < SPLIT;x++){
                                if(floatHbWorker[x]!= null){
                                    if(!floatHbWorker[x].isDone()){
                                        floatHbWorker[x].cancel(true);
                                    }
                                    floatHbWorker[x] = null;
                                }
                            }
                            floatHbWorker = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        this.setProgress((int)((35 + ((floatHbWorker[i].getProgress()) * 0.60))));
                    }
                }
                try {
                    floatHbWorker[i].get();
                    floatHbWorker[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("FloatHbDemosaicWorker"));
                    this.cancel(true);
                } catch(CancellationException cex){
                    this.cancel(true);
                }
                //If cancelled, cancel and release the remaining workers.
                if(this.isCancelled()){
                    if(floatHbWorker != null){
                        for(int x = 0; x < SPLIT;x++){
                            if(floatHbWorker[x]!= null){
                                if(!floatHbWorker[x].isDone()){
                                    floatHbWorker[x].cancel(true);
                                }
                                floatHbWorker[x] = null;
                            }
                        }
                        floatHbWorker = null;
                    }
                    return null;
                }
            }
            floatHbWorker = null;
        }else if(dataType ==DataBuffer.TYPE_DOUBLE){
            doubleData = ((DataBufferDouble)rasterin.getDataBuffer()).getData();
            DataBufferDouble dbd = null;

            DoubleHbWorker[] doubleHbWorker = new DoubleHbWorker[SPLIT];
            for (int i = 0; i < SPLIT; i++) {
                doubleHbWorker[i] = new DoubleHbWorker(this, SSS[i][0],SSS[i][1]);
                TalbeVik.a_34.submit(doubleHbWorker[i]);
            }
            for (int i = 0; i< SPLIT;i++){
                while(!doubleHbWorker[i].isDone()){
                    try{
                        Thread.sleep(50);
                    }catch(InterruptedException ie){
                        if(doubleHbWorker != null){
                            for(int x = 0; x < SPLIT;x++){
                                if(doubleHbWorker[x]!= null){
                                    if(!doubleHbWorker[x].isDone()){
                                        doubleHbWorker[x].cancel(true);
                                    }
                                    doubleHbWorker[x] = null;
                                }
                            }
                            doubleHbWorker = null;
                        }
                        return null;
                    }
                    if(i == 0){
                        this.setProgress((int)((35 + ((doubleHbWorker[i].getProgress()) * 0.60))));
                    }
                }
                try {
                    doubleHbWorker[i].get();
                    doubleHbWorker[i] = null;
                } catch (InterruptedException ex) {
                    this.cancel(true);
                } catch (ExecutionException e) {
                    WorkerErrorDialog.showWorkerError(e, new String("DoubleHbDemosaicWorker"));
                    this.cancel(true);
                } catch(CancellationException cex){
                    this.cancel(true);
                }
                //If cancelled, cancel and release the remaining workers.
                if(this.isCancelled()){
                    if(doubleHbWorker != null){
                        for(int x = 0; x < SPLIT;x++){
                            if(doubleHbWorker[x]!= null){
                                if(!doubleHbWorker[x].isDone()){
                                    doubleHbWorker[x].cancel(true);
                                }
                                doubleHbWorker[x] = null;
                            }
                        }
                        doubleHbWorker = null;
                    }
                    return null;
                }
            }
            doubleHbWorker = null;
        }else{
            // No worker handles this buffer type, so the run is cancelled and the raster is left
            // as it was.
            this.cancel(true);
        }

        // A cancelled run returns with progress below 100; done clears the references.
        if(this.isCancelled()){
            return null;
        }

        //Release references to the pixel data
        byteData = null;
        // The arrays are cleared only here, after every worker has been joined, because workers
        // index these fields throughout interpolateRows. The results remain in the raster.
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;

        if(this.isCancelled()){
            return null;
        }

        // Reached only when every band finished without cancellation.
        this.setProgress(100);
        return null;
    }

    @Override
    public void done() {
        try{
            // Any exception from demosaic arrives as ExecutionException and is shown in a dialog.
            // Interruption and cancellation are ignored.
            this.get();
        }catch (InterruptedException ignore) {
        } catch (java.util.concurrent.ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("DemosaicHydrogenBeta"));
        } catch (java.util.concurrent.CancellationException ex) {
        }
        // References are dropped whether the run succeeded, failed or was cancelled, so the raster
        // and its array can be reclaimed.
        rasterin = null;
        bayerpattern = null;
        shortData = null;
        byteData = null;
        intData = null;
        floatData = null;
        doubleData = null;
    }

    @Override
    protected Object doInBackground() {
        return this.demosaic();
    }

    /**
     * Bounds color to 0..MAX_8BIT, then the cast keeps the low 8 bits. For example, 200 is stored
     * as -56, and readers get 200 back with & 0xFF.
     */
    static byte clampToByte(int color, short MAX_8BIT) {
        if(color > MAX_8BIT){
            color = MAX_8BIT;
        }
        if(color < 0){
            color = 0;
        }
        return (byte)color;
    }

    /**
     * Same bounding for 16-bit samples: 65535 is stored as (short) -1, which & 0xFFFF reads back
     * as 65535.
     */
    static short clampToShort(int color, int MAX_16BIT) {
        if(color > MAX_16BIT){
            color = MAX_16BIT;
        }
        if(color < 0){
            color = 0;
        }
        return (short)color;
    }
    /**
     * Takes a long so sums of unsigned 32-bit values arrive without overflow. 4294967295 narrows
     * to -1 and reads back with & 0xFFFFFFFFL.
     */
    static int clampToInt(long color, long MAX_32BIT) {
        if(color > MAX_32BIT){
            color = MAX_32BIT;
        }
        if(color < 0){
            color = 0;
        }
        return (int)color;
    }

    /**
     * The bound arrives as a double and is narrowed to float when applied. NaN fails both
     * comparisons and is returned unchanged.
     */
    static float clampToFloat(float color, double MAX_FLOAT) {
        if(color> MAX_FLOAT){
            color = (float)MAX_FLOAT;
        }
        if(color< 0){
            color = 0;
        }
        return color;
    }

    /**
     * The double workers pass 1.0 as the bound. NaN fails both tests and passes through.
     */
    static double clampToDouble(double color, double MAX_DOUBLE) {
        if(color > MAX_DOUBLE){
            color = MAX_DOUBLE;
        }
        if(color < 0){
            color = 0;
        }
        return color;
    }
}
