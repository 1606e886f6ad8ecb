/*
 * Resamples many input frames into one output by building a small drop kernel, splitting the rows
 * into slices and running one AccumulationWorker per slice on a shared thread pool. Each worker
 * gets this object, so it reads the frames, kernel and coverage map from these fields. resample
 * waits for the workers in order, passes on the first worker's progress, and cancels every
 * remaining worker on interrupt, error or cancellation. On success it returns the outputFrames
 * array passed to the constructor. The coverage map survives done() until clearCoverageMap is
 * called.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * A class that handles resampling of many input images into one output image.  It utilizes
 * multithreading for performance increase.
 *
 */
public class DrizzleResampler
    extends SwingWorker
{
    /**
     * Total weight each kernel is scaled to; set to 25 in the constructor.
     */
    private double kernelWeight;
    
    /**
     * Per-frame data whose row count decides, in resample, whether workers get the multithreading
     * flag.
     */
    Object[][]  frameData;
    int            frameCount;
    int            rowCount;
    
    int            outWidth;
    int            outHeight;
    
    int            numFrames;
    
    double                 pixelFraction;
    double                 scaleFactor;
    double                 rotationAngle;
    
    private double fraction;
    
    String	label;
    
    /**
     * Indexed as [frame][row][column] with outHeight rows and outWidth columns; allocated fresh by
     * each resample call.
     */
    byte[][][]    coverageMap;
    
    /**
     * Kernel fields are filled by resample from kernelType and fraction before any worker starts;
     * workers read them through this object.
     */
    int                   kernelSize;
    double                kernelMin;
    private double        kernelMax;
    double                kernelStep;
    double[][]             kernel;
    private String kernelType;

    
    float[][][] inputFrames;
    float[][][] outputFrames;
    

    /**
     * Constructor for DrizzleResampler object
     * @param inputFrames  Array of pixels for all frames
     * @param outputFrames  Array into which the new pixel values will be written
     * @param frameCount  Number of input frames
     * @param rowCount    Number of rows shared out among the worker threads
     * @param outWidth  Width of the coverage map
     * @param outHeight  Height of the coverage map
     * @param pixelFraction  Fractional size of pixels
     * @param scaleFactor  Scaling factor
     * @param rotationAngle  Rotation angle
     * @param frameData  data for each frame
     * @param label  label of the frame data
     * @param fraction  drop size used to build the kernel
     * @param kernelType  pointKernel, squareKernel, gaussKernel or topHatKernel
     */
    public DrizzleResampler
    (
		float[][][]  inputFrames,
		float[][][]  outputFrames,
		int             frameCount,
		int             rowCount,
		int             outWidth,
		int             outHeight,
		double          pixelFraction,
		double          scaleFactor,
		double          rotationAngle,
		Object[][]      frameData,
		String   		label,
		double 	   fraction,
		String   kernelType
	)
    {
        super();
        
        this.frameData = frameData;
        this.frameCount = frameCount;
        this.rowCount = rowCount;
        
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        
        this.rotationAngle = rotationAngle;
        
        this.pixelFraction = pixelFraction;
        this.scaleFactor = scaleFactor;
        this.kernelType=kernelType;
        this.fraction=fraction;
        this.label=label;
        
        this.inputFrames=inputFrames;
        this.outputFrames=outputFrames;
        
        // The first dimension of inputFrames is the frame count used for the coverage map and the
        // multithreading test.
        numFrames=inputFrames.length;
        
        kernelWeight=25;
    } // DrizzleResampler(()


    /**
     *  Creates new task for each thread and waits for them to finish.
     * @return - array of resampled image pixels
     */
    protected float[][][] resample()
    {
        if (isCancelled()) { return null; }
        int minP=1;
        setProgress(Math.min(minP, 100));

        // A byte per output pixel per frame, so memory grows with numFrames times outWidth times
        // outHeight.
        coverageMap=new byte[numFrames][outHeight][outWidth];

        if (isCancelled()) { return null; }
        int minP2=7;
        setProgress(Math.min(minP2, 100));


        // This local shadows the frameCount field and takes the row count of frameData instead.
        int frameCount=frameData.length;
        if (kernelType.equals("pointKernel"))
        {
	        // A single weight of 25 and zero extent, so each drop lands on one cell.
	        kernelSize=1;
	        kernel=new double[kernelSize][kernelSize];
	        kernel[0][0]=kernelWeight;
	        
	        kernelMin=0.;
	        kernelMax=0.;
	        kernelStep=0.;
        }
        else if (kernelType.equals("squareKernel"))
        {
	        kernelSize=5;
	        double  divi=kernelSize*kernelSize;
	        kernel=new double[kernelSize][kernelSize];
	        
	        // Centres a window of width fraction on the pixel. For example, fraction 0.6 gives min
	        // 0.2 and max 0.8, shifted to -0.3 and 0.3, with step 0.12.
	        kernelMin=(1-fraction)/2.;
	        kernelMax=fraction+(1-fraction)/2.;
	        
	        kernelMin-=.5;
	        kernelMax-=.5;
	        
	        kernelStep=(kernelMax-kernelMin)/kernelSize;
	        for (int r=0; r<kernelSize; r++)
	        {
				for (int c=0; c<kernelSize; c++)
				{
					// Every one of the 25 cells gets 25/25 = 1, so the cells sum to kernelWeight.
					kernel[r][c]=(1./(divi))*kernelWeight;
				}
	        }
        }
        else if (kernelType.equals("gaussKernel"))
        {
	        kernelSize=5;
	        kernel=new double[kernelSize][kernelSize];
	        
	        kernelMin=(1-fraction)/2.;
	        kernelMax=fraction+(1-fraction)/2.;
	        
	        kernelMin-=.5;
	        kernelMax-=.5;
	        
	        kernelStep=(kernelMax-kernelMin)/kernelSize;

	        // FWHM to sigma
	        double sig=fraction/2.35482;
	        // Sigma comes from the fraction taken as a full width at half maximum; with fraction
	        // 0.6 sigma is about 0.255.
	        double sig2Inv = 1./(sig*sig);
	        double divi=0.;
	        double xx=0., yy=0.;
	        for (int r=0; r<kernelSize; r++)
	        {
				for (int c=0; c<kernelSize; c++)
				{
				    // Cell centres run from kernelMin plus half a step; with fraction 0.6 they are
				    // -0.24, -0.12, 0, 0.12 and 0.24.
				    xx=kernelMin+.5*kernelStep+(double)c*kernelStep;
				    yy=kernelMin+.5*kernelStep+(double)r*kernelStep;
				    divi+=Math.exp(-sig2Inv*(xx*xx+yy*yy));
				}
			}
	        // Scales the Gaussian samples so the 25 cells sum to kernelWeight.
	        divi=kernelWeight/divi;
	        for (int r=0; r<kernelSize; r++)
	        {
				for (int c=0; c<kernelSize; c++)
				{
				    xx=kernelMin+.5*kernelStep+(double)c*kernelStep;
				    yy=kernelMin+.5*kernelStep+(double)r*kernelStep;
				    kernel[r][c]=divi*Math.exp(-sig2Inv*(xx*xx+yy*yy));
				}
	        }
        }
        else if (kernelType.equals("topHatKernel"))
        {
	        kernelSize=5;
	        kernel=new double[kernelSize][kernelSize];
	        
	        kernelMin=(1-fraction)/2.;
	        kernelMax=fraction+(1-fraction)/2.;
	        
	        kernelMin-=.5;
	        kernelMax-=.5;
	        
	        kernelStep=(kernelMax-kernelMin)/kernelSize;
	        
	        // Radius of the hat is half the fraction; only cell centres strictly inside it get
	        // weight.
	        double fraction2=.5*fraction;
	        double fraction2Sq = fraction2*fraction2;
	        double xx=0., yy=0.;
	        double divi=0;
	        for (int r=0; r<kernelSize; r++)
	        {
				for (int c=0; c<kernelSize; c++)
				{
				    xx=kernelMin+.5*kernelStep+(double)c*kernelStep;
				    yy=kernelMin+.5*kernelStep+(double)r*kernelStep;
				    // With fraction 0.6 the radius squared is 0.09 and only the four corner cells
				    // (0.1152) fall outside, so 21 cells each get 25/21, about 1.19.
				    if  ((xx*xx+yy*yy) < (fraction2Sq))
				    {
						divi++;
					}
				}
	        }
	        for (int r=0; r<kernelSize; r++)
	        {
				for (int c=0; c<kernelSize; c++)
				{
				    xx=kernelMin+.5*kernelStep+(double)c*kernelStep;
				    yy=kernelMin+.5*kernelStep+(double)r*kernelStep;
				    if  ((xx*xx+yy*yy) < (fraction2Sq))
				    {
				    	kernel[r][c]=kernelWeight/divi;
				    }
				    else kernel[r][c]=0;
				}
	    	}
	    }
    	boolean multiThreading;
	    // The workers get the flag only when the frame count equals frameData's row count and
	    // there is more than one frame.
	    if (numFrames==frameCount && (numFrames!=1)) multiThreading=true;
	    else multiThreading=false;
	    
	    int numThreads = TalbeVik.numThreads;

        if (isCancelled()) { return null; }
        int minP3=10;
        setProgress(Math.min(minP3, 100));

	    // Rows are split into equal slices of rowCount/numThreads+1. For example, 1000 rows over 8
	    // threads gives slices of 126, the last covering 882 to 1008.
	    int workerSliceHeight = this.rowCount/numThreads+1;
	    int[][] limits = new int[numThreads][2];
	    for(int i=0; i<numThreads; i++)
	    {
	        limits[i][0] = i*workerSliceHeight;
	        limits[i][1] = i*workerSliceHeight+workerSliceHeight;
	    }
	    AccumulationWorker[] workers = new AccumulationWorker[numThreads];
	    for (int t=0; t<numThreads; t++)
	    {
	        // Each worker gets its start and end row and a reference to this resampler; it is
	        // submitted to the pool as soon as it is built.
	        workers[t] = new AccumulationWorker(this, limits[t][0], limits[t][1], multiThreading);
	        TalbeVik.threadPool.submit(workers[t]);
	    }
	    for(int t=0; t<numThreads; t++)
	    {
	        // Workers are awaited in order, polling every 100 ms so a cancel of this task is seen
	        // without waiting for a worker to finish.
	        while (!workers[t].isDone())
	        {
	            try
	            {
	                Thread.sleep(100);
	            }
	            catch (InterruptedException e)
	            {
	                // An interrupt while polling is turned into cancelling this task, and the
	                // check just below then stops every remaining worker.
	                cancel(true);
	            }
	            if (isCancelled())
	            {
	                for (int i=0; i<workers.length; i++)
	                {
	                    if (workers[i] != null)
	                    {
	                        if (!workers[i].isDone())
	                        {
	                            workers[i].cancel(true);
	                        }
	                        workers[i] = null;
	                    }
	                }
	                workers=null;
	                return null;
	            }
	            // Only worker 0 drives progress, mapped to 10 plus 85 percent of its own value; at
	            // 60 percent that gives 61.
	            if (t==0) setProgress(Math.min((int)(workers[t].getProgress()*0.85)+minP3, 100));
	        }
	        try
	        {
	            // get surfaces any exception a worker threw; each failure path cancels this task
	            // so the check below stops the others.
	            workers[t].get();
	            workers[t] = null;
	        }
	        catch (InterruptedException e)
	        {
	            cancel(true);
	        }
	        catch (ExecutionException e)
	        {
	            WorkerErrorDialog.showWorkerError(e, new String("DrizzleWorker"));
	            cancel(true);
	        }
	        catch (java.util.concurrent.CancellationException e)
	        {
	            cancel(true);
	        }

	        if (isCancelled())
	        {
	            for (int i=0; i<workers.length; i++)
	            {
	                if (workers[i] != null)
	                {
	                    if (!workers[i].isDone())
	                    {
	                        workers[i].cancel(true);
	                    }
	                    workers[i] = null;
	                }
	            }
	            workers=null;
	            return null;
	        }
	    }
	    workers=null;
	    limits = null;

        if (isCancelled()) { return null; }
        int minP4=95;
        setProgress(Math.min(minP4, 100));

	    // The inputs are released once every worker has finished, while outputFrames and the
	    // coverage map are kept for the caller.
	    inputFrames=null;
	    frameData=null;

        int minP5=100;
        setProgress(Math.min(minP5, 100));

        return outputFrames;
    }
    
    @Override
    public void done()
    {
        try
        {
            get();
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("DrizzleResampler")); 
         }
        catch (java.util.concurrent.CancellationException e)
        {
        }
	    // Frees the large arrays whatever the outcome; coverageMap is kept until clearCoverageMap
	    // is called.
	    inputFrames=null;
	    outputFrames=null;
	    frameData=null;
	    label=null;
	    kernel=null;
    }

    /**
     * Returns null before resample has run or after clearCoverageMap.
     */
    public byte[][][] getCoverageMap()
    {
    	return coverageMap;
    }
    
    public void clearCoverageMap()
    {
    	coverageMap=null;
    }
    
    @Override
    protected Object doInBackground()
    {
        return resample();
    }
} // class DrizzleResampler
