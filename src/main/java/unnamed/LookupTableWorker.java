/*
 * Remaps the pixel values of an ImageFilter in place through owner.lookupTable. It covers one band
 * of rows, from startRow up to but not including endRow, across all columns and all bands, so
 * several workers can share one image on separate rows. Progress climbs from 1 to 100 as rows
 * finish. done() discards every outcome, so a failure here raises no dialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class LookupTableWorker extends SwingWorker 
{	
	int startRow;
	int endRow;
	final ImageFilter owner;
	
	public LookupTableWorker (ImageFilter _parent, int _startRow, int _endRow)
	{
		super();
		owner = _parent;
		startRow = _startRow;
		endRow = _endRow;
	}
	
	protected Void applyLookupRows()
	{					
		double progress;
		double dpr = (double) ( endRow - startRow ); 
		
		// task cancelled?
		if (isCancelled()) return null;
		setProgress(1);

		for (int row=this.startRow; row<this.endRow; row++)
		{
			for (int col=0; col<owner.imageWidth; col++)
			{
				for (int z=0; z<owner.numBands; z++)
				{
					// pixel values are unsigned 16 bit indices into the lookup table
					owner.samples[z][row][col] = (short) ( owner.lookupTable[ (int) owner.samples[z][row][col] & 0xffff ] );
				}
			}
			// For a band of 200 rows, row startRow+100 reports 2 + 100/200*97 = 50.5, shown as 50.
			// An empty band never reaches this division.
			progress = 2. + ( row - startRow ) / dpr * 97.;
			setProgress( (int) progress );
		}
		setProgress(100);

		return null;
	}
	
	@Override
	public void done()
	{
		try
		{
			get();
		} catch (InterruptedException ie)
		{
		} catch (ExecutionException e)
		{
		} catch (CancellationException ce)
		{
		}
	}
	
	@Override
	protected Object doInBackground() 
	{		
		return applyLookupRows();
	}
	
}  // class LookupTableWorker
