/*
 * Fills in the missing colour samples of a Bayer-mosaic raster stored as three interleaved samples
 * per pixel, running the work as a background task. demosaic derives the flat-array offsets of the
 * four sites of a 2x2 cell from the pattern name and picks the backing array that matches the
 * raster's buffer type. It then splits the rows into overlapping bands, hands each band and this
 * object to a per-type sub-worker on the shared executor, and waits for the sub-workers in order.
 * An interrupt, a sub-worker failure or a cancellation cancels every unfinished sub-worker. done
 * reports any error and drops the references.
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
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class DemosaicOIIIWorker extends SwingWorker {
	/**
	 * Set by the constructor and read by demosaic; done nulls it so the image can be collected.
	 */
	private WritableRaster raster;
	private String bayerPattern;
	/**
	 * width is the full raster width; height is the row count made even in demosaic.
	 */
	private int width, dataType;
	/**
	 * cellSize is the number of samples per pixel (3), and rowStride is the number of samples per
	 * image row.
	 */
	int height, cellSize, rowStride;
	/**
	 * Only the array that matches the raster's buffer type is assigned, and it is the raster's own
	 * backing array, so sub-workers write straight into the image.
	 */
	byte[] byteData;
    short[] shortData;
    int[] intData;
    float[] floatData;
    double[] doubleData;
    double doubleEpsilon;
    double floatEpsilon;
    double threshold = 0.01;
    /**
     * These are the largest unsigned 8-, 16- and 32-bit values (255, 65535 and 4294967295), used
     * by the clamp helpers below.
     */
    private static final short maxByte = (short) ((Math.pow(2.0,8.0))-1);
    private static final int maxUShort = (int) ((Math.pow(2.0,16.0))-1);
    private static final long maxUInt = (long) ((Math.pow(2.0,32.0))-1);
    static final double scaleFactor = (Math.pow(2.0,32.0))/1000;
    /**
     * These are sample offsets, from the top-left of a 2x2 cell, of the samples at its four sites;
     * demosaic sets them from the Bayer pattern.
     */
    int offsetA = 0;
    int offsetB = 0;
    int offsetC = 0;
    int offsetD = 0;
    

	/**
	 * Only stores its arguments; the raster is not read until demosaic runs on the worker thread.
	 */
	public DemosaicOIIIWorker(WritableRaster raster,String pattern){
		this.raster = raster;
		this.bayerPattern = pattern;
	}
	
	/**
	 * Runs on the background thread and returns null in every case; success is shown by progress
	 * reaching 100 without a cancellation.
	 */
	protected Void demosaic(){
		if(isCancelled()) return null;
		setProgress(1);
		width = raster.getWidth();
		height = raster.getHeight();
		// Dropping the last row of an odd-height image keeps every 2x2 Bayer cell whole, so the
		// offsets below never point past the last full row pair.
		if(height%2==1) height--;
	        cellSize = 3;
            // Example: a raster 4 pixels wide gives rowStride 12, so the sample after the first
            // one in a row is one row down.
            rowStride = cellSize*width;
            // A pattern name outside the four listed falls back to RGGB.
            String pattern = "RGGB";
            if(bayerPattern.equals("RGGB")) pattern = "RGGB";
            else if(bayerPattern.equals("GBRG")) pattern = "GBRG";
            else if(bayerPattern.equals("BGGR")) pattern = "BGGR";
            else if(bayerPattern.equals("GRBG")) pattern = "GRBG";
            // pattern only ever holds one of these four string literals, and literals are
            // interned, so the reference comparison matches.
            if(pattern == "RGGB"){
                // In each branch, A is channel 0 at the pattern's R site, B and C are channel 1 at
                // its two G sites, and D is channel 2 at its B site. For RGGB with width 4, the
                // offsets are A=0, C=4, B=13 and D=17.
                offsetA = 0;
                offsetC = cellSize+1;
                offsetB = rowStride+1;
                offsetD = rowStride+cellSize+2;
            }else if(pattern == "GBRG"){
                offsetA = rowStride;
                offsetC = rowStride+cellSize+1;
                offsetB = 1;
                offsetD = cellSize+2;
            }else if(pattern == "BGGR"){
                offsetA = rowStride+cellSize;
                offsetC = rowStride+1;
                offsetB = cellSize+1;
                offsetD = 2;
            }else if(pattern == "GRBG"){
                offsetA = cellSize;
                offsetC = 1;
                offsetB = rowStride+cellSize+1;
                offsetD = rowStride+2;
            }
            dataType = raster.getDataBuffer().getDataType();
    		// TalbeVik.workerCount sets how many bands the rows are split into, with one
    		// sub-worker per band.
    		int workers = TalbeVik.workerCount;
    		// Example: height 100 with 4 workers gives 26 rows per band. With 3 workers it gives
    		// 34, and the next line leaves it unchanged because it is already even.
    		int workerRows = (height/workers)+1;
    		// Keeping the band size even makes every band start on an even row, that is, on the
    		// first row of a 2x2 cell.
    		if(workerRows%2 != 0) workerRows++;
    		int startEndRows[][] = new int[workers][2];
    		for(int i=0; i<workers; i++){
    			// Each band reaches 2 rows past its neighbours on both sides. For height 100 and 4
    			// workers, the bands are [-2,28], [24,54], [50,80] and [76,106], so the first and
    			// last bands run past the image.
    			startEndRows[i][0] = (i*workerRows)-2;
    			startEndRows[i][1] = ((i+1)*workerRows)+2;
    		}
            // The byte branch sets the pattern for every type branch: submit all sub-workers, then
            // wait for each in index order, and on trouble cancel the rest and return.
            if(dataType == DataBuffer.TYPE_BYTE){// 8 bit unsigned byte data
                byteData = ((DataBufferByte)raster.getDataBuffer()).getData();
            	ByteOIIIDemosaicWorker[] demosaicWorkers = new ByteOIIIDemosaicWorker[workers];
    			for(int i=0; i<workers; i++){
    				// Each sub-worker is given this object, so it sees the data array, the offsets
    				// and the strides set above.
    				demosaicWorkers[i] = new ByteOIIIDemosaicWorker(this,startEndRows[i][0],startEndRows[i][1]);
    				TalbeVik.executor.submit(demosaicWorkers[i]);
    			}
    			for(int i=0; i<workers; i++){
    				while(demosaicWorkers[i].isDone() == false){
    					try{
    						// The code polls every 50 ms rather than blocking, so that progress
    						// can be reported while waiting.
    						Thread.sleep(50);    					
    					}catch(java.lang.InterruptedException e){
    						// An interrupt during the wait cancels every sub-worker that has not
    						// finished, then abandons the whole run.
    						if(demosaicWorkers!=null){
    							for(int j=0; j<workers;j++){
    								if(demosaicWorkers[j]!=null){
    									if(demosaicWorkers[j].isDone() == false){
    										demosaicWorkers[j].cancel(true);
    									}
    									demosaicWorkers[j] = null;
    								}
    							}
    							demosaicWorkers = null;
    						}
    						return null;
    					}
    					// Only the first sub-worker's progress is shown, mapped into 35–95. For
    					// example, a sub-worker at 50 gives 0.6*50+35 = 65.
    					if(i == 0) setProgress((int) ((demosaicWorkers[i].getProgress()*0.6)+35));
    				}
    				try {
    					// get rethrows a failure or cancellation from the sub-worker; each such
    					// case cancels this task, which the check below acts on.
    					demosaicWorkers[i].get();
    					demosaicWorkers[i] = null;
    				} catch (InterruptedException e) {
    					cancel(true);
    				} catch (ExecutionException e) {
    					WorkerErrorDialog.showWorkerError(e,new String("ByteOIIIDemosaicWorker"));
    					cancel(true);
    				}catch(java.util.concurrent.CancellationException e){
    					cancel(true);
    				}
    				// Once this task is cancelled, any sub-worker that is still running is
    				// cancelled too, so no writes into the raster continue after the return.
    				if(isCancelled()){
    					if(demosaicWorkers!=null){
    						for(int j=0; j<workers;j++){
    							if(demosaicWorkers[j]!=null){
    								if(demosaicWorkers[j].isDone() == false){
    									demosaicWorkers[j].cancel(true);
    								}
    								demosaicWorkers[j] = null;
    							}
    						}
    						demosaicWorkers = null;
    					}						
    					return null;
    				}
    			}
    			demosaicWorkers = null;
        	}else if(dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT){// 16 bit unsigned short data
        		if(dataType == DataBuffer.TYPE_USHORT){
        			shortData = ((DataBufferUShort)raster.getDataBuffer()).getData();
        		}else if(dataType == DataBuffer.TYPE_SHORT){
        			shortData = ((DataBufferShort)raster.getDataBuffer()).getData();
        		}
        		ShortOIIIDemosaicWorker[] demosaicWorkers = new ShortOIIIDemosaicWorker[workers];
    			for(int i=0; i<workers; i++){
    				demosaicWorkers[i] = new ShortOIIIDemosaicWorker(this,startEndRows[i][0],startEndRows[i][1]);
    				TalbeVik.executor.submit(demosaicWorkers[i]);
    			}
    			for(int i=0; i<workers; i++){
    				while(demosaicWorkers[i].isDone() == false){
    					try{
    						Thread.sleep(50);    					
    					}catch(java.lang.InterruptedException e){
    						if(demosaicWorkers!=null){
    							for(int j=0; j<workers;j++){
    								if(demosaicWorkers[j]!=null){
    									if(demosaicWorkers[j].isDone() == false){
    										demosaicWorkers[j].cancel(true);
    									}
    									demosaicWorkers[j] = null;
    								}
    							}
    							demosaicWorkers = null;
    						}
    						return null;
    					}
    					if(i == 0) setProgress((int) ((demosaicWorkers[i].getProgress()*0.6)+35));
    				}
    				try {
    					demosaicWorkers[i].get();
    					demosaicWorkers[i] = null;
    				} catch (InterruptedException e) {
    					cancel(true);
    				} catch (ExecutionException e) {
    					WorkerErrorDialog.showWorkerError(e,new String("ShortOIIIDemosaicWorker"));
    					cancel(true);
    				}catch(java.util.concurrent.CancellationException e){
    					cancel(true);
    				}
    				if(isCancelled()){
    					if(demosaicWorkers!=null){
    						for(int j=0; j<workers;j++){
    							if(demosaicWorkers[j]!=null){
    								if(demosaicWorkers[j].isDone() == false){
    									demosaicWorkers[j].cancel(true);
    								}
    								demosaicWorkers[j] = null;
    							}
    						}
    						demosaicWorkers = null;
    					}						
    					return null;
    				}
    			}
    			demosaicWorkers = null;
            }else if(dataType == DataBuffer.TYPE_INT){//Integer data
            	// The int, float and double branches repeat the byte branch's submit, poll and
            	// cancel sequence, with their own array and sub-worker type.
            	intData = ((DataBufferInt)raster.getDataBuffer()).getData();
            	IntegerOIIIDemosaicWorker[] demosaicWorkers = new IntegerOIIIDemosaicWorker[workers];
    			for(int i=0; i<workers; i++){
    				demosaicWorkers[i] = new IntegerOIIIDemosaicWorker(this,startEndRows[i][0],startEndRows[i][1]);
    				TalbeVik.executor.submit(demosaicWorkers[i]);
    			}
    			for(int i=0; i<workers; i++){
    				while(demosaicWorkers[i].isDone() == false){
    					try{
    						Thread.sleep(50);    					
    					}catch(java.lang.InterruptedException e){
    						if(demosaicWorkers!=null){
    							for(int j=0; j<workers;j++){
    								if(demosaicWorkers[j]!=null){
    									if(demosaicWorkers[j].isDone() == false){
    										demosaicWorkers[j].cancel(true);
    									}
    									demosaicWorkers[j] = null;
    								}
    							}
    							demosaicWorkers = null;
    						}
    						return null;
    					}
    					if(i == 0) setProgress((int) ((demosaicWorkers[i].getProgress()*0.6)+35));
    				}
    				try {
    					demosaicWorkers[i].get();
    					demosaicWorkers[i] = null;
    				} catch (InterruptedException e) {
    					cancel(true);
    				} catch (ExecutionException e) {
    					WorkerErrorDialog.showWorkerError(e,new String("IntegerOIIIDemosaicWorker"));
    					cancel(true);
    				}catch(java.util.concurrent.CancellationException e){
    					cancel(true);
    				}
    				if(isCancelled()){
    					if(demosaicWorkers!=null){
    						for(int j=0; j<workers;j++){
    							if(demosaicWorkers[j]!=null){
    								if(demosaicWorkers[j].isDone() == false){
    									demosaicWorkers[j].cancel(true);
    								}
    								demosaicWorkers[j] = null;
    							}
    						}
    						demosaicWorkers = null;
    					}						
    					return null;
    				}
    			}
    			demosaicWorkers = null;
            }else if(dataType == DataBuffer.TYPE_FLOAT){//Float data
            	// Float and double data use an epsilon of 0.001, which is added to the ratio
            	// denominators for those types.
            	floatEpsilon = 0.001;
            	floatData = ((DataBufferFloat)raster.getDataBuffer()).getData();
            	FloatOIIIDemosaicWorker[] demosaicWorkers = new FloatOIIIDemosaicWorker[workers];
    			for(int i=0; i<workers; i++){
    				demosaicWorkers[i] = new FloatOIIIDemosaicWorker(this,startEndRows[i][0],startEndRows[i][1]);
    				TalbeVik.executor.submit(demosaicWorkers[i]);
    			}
    			for(int i=0; i<workers; i++){
    				while(demosaicWorkers[i].isDone() == false){
    					try{
    						Thread.sleep(50);    					
    					}catch(java.lang.InterruptedException e){
    						if(demosaicWorkers!=null){
    							for(int j=0; j<workers;j++){
    								if(demosaicWorkers[j]!=null){
    									if(demosaicWorkers[j].isDone() == false){
    										demosaicWorkers[j].cancel(true);
    									}
    									demosaicWorkers[j] = null;
    								}
    							}
    							demosaicWorkers = null;
    						}
    						return null;
    					}
    					if(i == 0) setProgress((int) ((demosaicWorkers[i].getProgress()*0.6)+35));
    				}
    				try {
    					demosaicWorkers[i].get();
    					demosaicWorkers[i] = null;
    				} catch (InterruptedException e) {
    					cancel(true);
    				} catch (ExecutionException e) {
    					WorkerErrorDialog.showWorkerError(e,new String("FloatOIIIDemosaicWorker"));
    					cancel(true);
    				}catch(java.util.concurrent.CancellationException e){
    					cancel(true);
    				}
    				if(isCancelled()){
    					if(demosaicWorkers!=null){
    						for(int j=0; j<workers;j++){
    							if(demosaicWorkers[j]!=null){
    								if(demosaicWorkers[j].isDone() == false){
    									demosaicWorkers[j].cancel(true);
    								}
    								demosaicWorkers[j] = null;
    							}
    						}
    						demosaicWorkers = null;
    					}						
    					return null;
    				}
    			}
    			demosaicWorkers = null;
            }else if(dataType == DataBuffer.TYPE_DOUBLE){//Double data
            	// Double data gets the same 0.001 epsilon as float data.
            	doubleEpsilon = 0.001;
            	doubleData = ((DataBufferDouble)raster.getDataBuffer()).getData();
            	DoubleOIIIDemosaicWorker[] demosaicWorkers = new DoubleOIIIDemosaicWorker[workers];
    			for(int i=0; i<workers; i++){
    				demosaicWorkers[i] = new DoubleOIIIDemosaicWorker(this,startEndRows[i][0],startEndRows[i][1]);
    				TalbeVik.executor.submit(demosaicWorkers[i]);
    			}
    			for(int i=0; i<workers; i++){
    				while(demosaicWorkers[i].isDone() == false){
    					try{
    						Thread.sleep(50);    					
    					}catch(java.lang.InterruptedException e){
    						if(demosaicWorkers!=null){
    							for(int j=0; j<workers;j++){
    								if(demosaicWorkers[j]!=null){
    									if(demosaicWorkers[j].isDone() == false){
    										demosaicWorkers[j].cancel(true);
    									}
    									demosaicWorkers[j] = null;
    								}
    							}
    							demosaicWorkers = null;
    						}
    						return null;
    					}
    					if(i == 0) setProgress((int) ((demosaicWorkers[i].getProgress()*0.6)+35));
    				}
    				try {
    					demosaicWorkers[i].get();
    					demosaicWorkers[i] = null;
    				} catch (InterruptedException e) {
    					cancel(true);
    				} catch (ExecutionException e) {
    					WorkerErrorDialog.showWorkerError(e,new String("DoubleOIIIDemosaicWorker"));
    					cancel(true);
    				}catch(java.util.concurrent.CancellationException e){
    					cancel(true);
    				}
    				if(isCancelled()){
    					if(demosaicWorkers!=null){
    						for(int j=0; j<workers;j++){
    							if(demosaicWorkers[j]!=null){
    								if(demosaicWorkers[j].isDone() == false){
    									demosaicWorkers[j].cancel(true);
    								}
    								demosaicWorkers[j] = null;
    							}
    						}
    						demosaicWorkers = null;
    					}						
    					return null;
    				}
    			}
    			demosaicWorkers = null;
            }else{
            	// Buffer types with no branch above are not processed; the task is cancelled
            	// instead.
            	cancel(true);
            }
        if(isCancelled()) return null;
        // This releases this object's hold on the backing array once every sub-worker has
        // finished; the raster still holds its data.
        byteData = null;
        shortData = null;
        intData = null;
        floatData = null;
        doubleData = null;
        if(isCancelled()) return null;
        setProgress(100);
        return null;
	}
	
	/**
	 * Runs on the event dispatch thread after demosaic returns. get rethrows a failure from the
	 * background thread, which is shown in a dialog, while interrupts and cancellations are
	 * ignored.
	 */
	public void done(){
        try{
        	get();
        }catch(java.lang.InterruptedException e){
        }catch(java.util.concurrent.ExecutionException e){
        	WorkerErrorDialog.showWorkerError(e,new String("DemosaicOIII"));
        }catch(java.util.concurrent.CancellationException e){
        }
        // The references are cleared whatever the outcome, so a finished worker does not keep the
        // image alive.
        raster = null;
    	bayerPattern = null;
    	shortData = null;
    	byteData = null;
    	intData = null;
    	floatData = null;
    	doubleData = null;
	}
	
	/**
	 * The value is clamped to 0–255 and then truncated. Values above 127 wrap to negative bytes
	 * with the same bit pattern; for example, 200.7 stores as -56, which reads back as 200
	 * unsigned.
	 */
	static byte clampToByte(double input){
		if(input > maxByte) input = (double) maxByte;
		if(input < 0) input = 0;
		return ((byte) input);
	}
	
	/**
	 * The value is clamped to 0–65535 and then truncated; for example, 40000 stores as the short
	 * -25536, whose unsigned reading is 40000.
	 */
	static short clampToShort(double input){
		if(input > maxUShort) input = (double) maxUShort;
		if(input < 0) input = 0;
		return ((short) input);
	}
	
	/**
	 * Narrowed through long, so like the byte and short clamps the cast keeps the unsigned bit
	 * pattern above 2^31-1.
	 */
	static int clampToInt(double input){
		if(input > maxUInt) input = (double) maxUInt;
		if(input < 0) input = 0;
		return ((int) (long) input);
	}

	/**
	 * The second argument is used as the ceiling, so the result lies between 0 and epsilon.
	 */
	static float clampToFloat(double input,double epsilon){
		if(input > epsilon) input = epsilon;
		if(input < 0) input = 0;
		return ((float) input);
	}
	
	/**
	 * Same as clampToFloat but without narrowing, so the result is a double between 0 and epsilon.
	 */
	static double clampToDouble(double input,double epsilon){
		if(input > epsilon) input = epsilon;
		if(input < 0) input = 0;
		return (input);
	}
	
	/**
	 * Delegates to demosaic, so the return value is always null.
	 */
	@Override
	protected Object doInBackground() {
		return demosaic();		
	}
}
