/*
 * Median-filters a flat row-major double array along each row by splitting its rows into bands,
 * each handled by a HorizontalFilterBand on TalbeVik.executor, and returns the filled output
 * array. runFilter computes the band limits, allocates output and the bands, submits every band,
 * then polls each in turn until it is done before collecting it. The bands read data, width and
 * radius from this object and write straight into output. release and done cancel any bands still
 * running and drop the arrays.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class HorizontalDoubleFilter extends SwingWorker {

	int                   width;
	private int                   height;
	int                   radius;
    private HorizontalFilterBand[] bands;

	double[] data;
	/**
	 * Allocated by runFilter as height times width values, and the bands share it. Each band
	 * writes only its own rows, and the row ranges do not overlap.
	 */
	double[]  output;


	// constructor

	public HorizontalDoubleFilter(double[] raw, int wide, int high, int rad) {

        data = raw;
    
        width = wide;
        height = high;
        radius = rad;

    }

    public void release() {

        if ( bands != null ) {

            for ( int k=0; k<bands.length; k++) {

                if ( bands[k] != null ){
                    if ( ! bands[k].isDone()) bands[k].cancel(true);
                    bands[k] = null;
                }

            }

        bands = null;

        }

        data = null;
        output = null;

    }

    protected double[] runFilter() {

        int        part;
        int        parts;
        int        portion;
        int[][]    extend;

        if ( isCancelled() ) return null;

        setProgress(1);

        parts = TalbeVik.threadCount; 
        // With height 10 and 4 threads, portion is 3, giving bands 0-3, 3-6, 6-9 and 9-12 clipped
        // to 10. Without the +1, portion would be 2 and rows 8 and 9 would be left out.
        portion = ( height / parts ) + 1;      // +1 so that the remaining rows are covered

        extend = new int[parts][2];
	

        for ( part=0; part<parts; part++ ) {



                extend[part][0]   =   part * portion;
		        extend[part][1]   =   part * portion + portion;

                // Clipping can leave trailing bands empty: height 2 with 4 threads gives portion 1
                // and bands 0-1, 1-2, 2-2, 2-2.
                if ( extend[part][0] > height ) extend[part][0] = height; 
                if ( extend[part][1] > height ) extend[part][1] = height; 

        }

        if ( isCancelled() ) return null;

        setProgress(10);


        output = new double[height * width];        
        bands = new HorizontalFilterBand[parts];      // create worker objects



        for ( part=0; part<parts; part++ ) {

                bands[part] = new HorizontalFilterBand(this, extend[part][0], extend[part][1]);
                // Every band is submitted before any is waited on, so they can run side by side.
                TalbeVik.executor.submit(bands[part]);
        }


        for ( part=0; part<parts; part++ ) {

                // Polls every 50 ms instead of blocking in get. An interrupt during the sleep
                // returns null without cancelling the submitted bands.
                while (  ! (bands[part].isDone() ) )  {

                    try {
                               Thread.sleep(50);

                    } catch ( InterruptedException ignore ) {

                           return null;

                    }

                }

                try {
                                 bands[part].get();
                                 bands[part] = null;                     // release object 

                } catch ( InterruptedException ignore ) {

                } catch ( ExecutionException e) {
    			        
			                   // The failure is reported and the loop goes on, so rows the failed
			                   // band did not reach stay at 0.0 in output.
			                   WorkerErrorDialog.showWorkerError(e, new String("HorizontalFilterWorker"));

                } catch ( CancellationException ignore) {

		        }   

                // Progress rises from 10 to 95 in equal steps per band: with 4 bands it reads 31,
                // 52, 73 and 95.
                setProgress( (int) ((85.0 / parts * (part + 1)) + 10.0));

        }

        bands = null;

        setProgress(100);

        extend = null;        // release array

        return output;

    }





    /**
     * Each failure path cancels and drops the bands still held, and only an ExecutionException is
     * shown to the user. data is cleared in every case, while output is left for the caller.
     */
    @Override
    public void done() {


		    try {

                 get();

            } catch ( InterruptedException e) { 
 
                                        
                                if ( bands != null) {
                                        for (int j=0; j<bands.length; j++) {
                                                       if ( bands[j] != null ) {
                                                                       if ( ! bands[j].isDone() ) bands[j].cancel(true);
                                                                       bands[j] = null;
                                                       }

                                                     }
                                             bands = null;
                               }     
                        
 
			} catch ( ExecutionException  e) {

                                        
                                if ( bands != null) {
                                        for (int j=0; j<bands.length; j++) {
                                                       if ( bands[j] != null ) {
                                                                       if ( ! bands[j].isDone() ) bands[j].cancel(true);
                                                                       bands[j] = null;
                                                       }

                                                     }
                                             bands = null;
                               }     
                         
 
                                WorkerErrorDialog.showWorkerError(e, new String("HorizontalDoubleFilterForBadPixelMapCreator"));

 
			} catch ( CancellationException  e) {

                        if ( bands != null) {
                                        for (int j=0; j<bands.length; j++) {
                                                       if ( bands[j] != null ) {
                                                                       if ( ! bands[j].isDone() ) bands[j].cancel(true);
                                                                       bands[j] = null;
                                                       }

                                                     }
                                             bands = null;
                               }     
            } 
	      


    bands = null;
    data = null;

    }

    @Override
    protected Object doInBackground() {

        return runFilter();

    }

}
