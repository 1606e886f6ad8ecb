package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 *
 * A worker that runs a CfaHoleFixer on an image in the background.
 *
 */
public class CfaHoleFixWorker
    extends SwingWorker
{
    private BufferedImage image;
    
    final CanonRawDecoder owner;
    /**
     *
     * Create a CfaHoleFixWorker object
     * 
     * @param owner The decoder supplying the CFA pattern and channel count.
     * @param image The image to fix.
     */
    public CfaHoleFixWorker(CanonRawDecoder owner, BufferedImage image)
    {
        super();
        this.owner=owner;

        this.image=image;
    }
    
    /**
     *
     * Performs the work of the class
     *
     * @return The fixed image, the original image if interrupted while waiting, or null if cancelled.
     */
    protected BufferedImage fixHoles()
    {
        if (isCancelled()) { return null; }
        setProgress(1);
        
        // The fixer runs on the shared executor while this worker only polls it and reports
        // progress.
        CfaHoleFixer fixer = new CfaHoleFixer(owner.cfaPattern, image, owner.colorPlanes);
        WorkerPools.executor.submit(fixer);

        while (!fixer.isDone())
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                fixer.cancel(true);
                fixer = null;
                // On interrupt the unfixed input image is returned, not null, and the fixer is
                // cancelled.
                return image;
            }
            // Progress is mapped from 0..100 onto 1..99, leaving 100 for completion.
            setProgress((int)(1 + 0.98*fixer.getProgress()));
        }
        BufferedImage result = null;
        try
        {
            // Failures or cancellation of the fixer leave result null, which is then returned.
            result = (BufferedImage)fixer.get();
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
            WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxer"));
        }
        catch (java.util.concurrent.CancellationException e)
        {
        }
        fixer = null;
        
        if (isCancelled()) { return null; }
        setProgress(100);
        
        return result;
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
            WorkerErrorDialog.showWorkerError(e, new String("CFAHoleFixxerStarter")); 
         }
        catch (java.util.concurrent.CancellationException e)
        {
        }
        // The image reference is dropped only after the result has been taken out by get().
        image=null;
    }

    
	@Override
    protected Object doInBackground()
    {
        return fixHoles();
    }
} // class CfaHoleFixWorker
