/*
 * Fills a band of output rows [startRow, endRow) for a BilinearResampler. Each output pixel is
 * mapped back into the source through DistortionUtils.inverseTransformPoint and then interpolated
 * from nearby source pixels with the parent's table of kernel weights. Each finished row is
 * written straight into the parent's raster, one band per plane. Without pixelMode one transform,
 * frameTable[0], serves all planes; in pixelMode each plane c uses its own frameTable[c].
 */
package unnamed;

import javax.swing.SwingWorker;

class DrizzleRowWorker
    extends SwingWorker
{
    int            startRow;
    int            endRow;
    boolean        pixelMode;
    double         scale;
	final BilinearResampler parent;
    
	
	DrizzleRowWorker
	(BilinearResampler parent, int startRow, int endRow, double scale, boolean pixelMode)
    {
        super();
        
        this.parent = parent;
        this.pixelMode   = pixelMode; 
        
        this.startRow = startRow;
        this.endRow   = endRow;
        // Clamps the end row to the parent's height, so a last slice that runs past the image
        // stops at the final row.
        if (this.endRow>parent.height) this.endRow = parent.height;
        
        this.scale=scale;
    }
    
	
    protected Void computeRows()
    {
        if (isCancelled()) return null;
        int minP=5;
        setProgress(Math.min(minP, 100));
        
        // Scratch buffers are made once per worker and reused for every pixel; temps holds one
        // output row per plane, parent.offsetY wide.
        double[]               pi=new double[2], po = new double[2];
        int[][]                ind=new int[parent.kernelSize][2];
        double[][]             pol=new double[parent.kernelSize][parent.kernelSize];
        int                    row,col,x,y;
        int                    colIndex,rowIndex;
        double                 red=0;
        double					gray=0;
        double                 redWeight, rowWeight, colWeight;
        double					grayWeight=0;
        double                 xOffset, yOffset;
        double[][]             temps=new double[parent.planeCount][parent.offsetY];
        int							c;
        
        if (!pixelMode)
        {
        	for (row=startRow; row<endRow; row++)
            {
				for (col=0; col<parent.offsetY; col++)
				{
				    if (isCancelled()) return null;
				    pi[0] = col;
				    pi[1] = row;
				    DistortionUtils.inverseTransformPoint
				    (
				    	parent.frameTable[0], pi,po, parent.label, parent.scaleX, parent.centerX, parent.centerY, parent.coefficients
				    );
				    // Output pixels that map outside the source rectangle (columns up to width-1,
				    // rows up to offsetX-1) are set to zero in every plane.
				    if ( (po[0]>=0) && (po[0]<=parent.width-1) &&
				    	 (po[1]>=0) && (po[1]<=parent.offsetX-1)
				       )
				    {
						colIndex=(int)po[0];
						rowIndex=(int)po[1];
						
						// neighbourhood indices around the source pixel, clamped to the image
						ind[parent.kernelHalfSize][0]=colIndex;
						for (int i=parent.kernelHalfSize-1; i>=0; i--)
						{
						    ind[i][0]=ind[i+1][0]-1;
						    if (ind[i][0]<0) ind[i][0]=0;
						}
						for (int i=parent.kernelHalfSize+1; i<parent.kernelSize; i++)
						{
						    ind[i][0]=ind[i-1][0]+1;
						    if (ind[i][0]>parent.width-1) ind[i][0]=parent.width-1;
						}
						
						ind[parent.kernelHalfSize][1]=rowIndex;
						for (int i=parent.kernelHalfSize-1; i>=0; i--)
						{
						    ind[i][1]=ind[i+1][1]-1;
						    if (ind[i][1]<0) ind[i][1]=0;
						}
						for (int i=parent.kernelHalfSize+1; i<parent.kernelSize; i++)
						{
						    ind[i][1]=ind[i-1][1]+1;
						    if (ind[i][1]>parent.offsetX-1) ind[i][1]=parent.offsetX-1;
						}
						
						// Fractional position inside the source pixel, in [0,1), used to shift the
						// kernel weights.
						xOffset=po[0]-(double)colIndex;
						yOffset=po[1]-(double)rowIndex;
		
						for (c=0; c<parent.planeCount; c++)
						{
							red=0;
							redWeight=0;
						    // Both loops start at 1, so row and column 0 of the neighbourhood are
						    // not sampled.
						    for (y=1; y<pol.length; y++)
						    {
						    	// The weight index is the distance from the sample point times
						    	// kernelSamplesPerUnit, taken from the parent's table; rowWeight
						    	// times colWeight gives the 2D weight.
						    	rowWeight=parent.kernelWeights[(int)((y-yOffset)*parent.kernelSamplesPerUnit)];
						        for (x=1; x<pol[0].length; x++)
						        {
						            pol[y][x]=parent.inputPixels[c][ind[y][1]][ind[x][0]];
						            // Zero-valued source pixels are treated as having no data and
						            // add neither value nor weight, so the result is not darkened
						            // near empty areas.
						            if (pol[y][x]!=0.0)
						            {
						            	colWeight =parent.kernelWeights[(int)((x-xOffset)*parent.kernelSamplesPerUnit)]*rowWeight;
						            	
						            	redWeight+=colWeight;
						            	red+=pol[y][x]*colWeight;
										
						            }
						        }
						    } // for (y..)
						    // Normalising by the summed weight keeps the result a weighted mean;
						    // if every neighbour was zero the output pixel is zero.
						    if (redWeight!=0)
						    {
						    	temps[c][col]=BilinearResampler.clamp(red/redWeight, scale);
						    }
						    else temps[c][col]=0.0;
						} // for (c..)
				    }
				    else
				    {
				    	for (c=0; c<parent.planeCount; c++) temps[c][col]=0.0;
				    }
				} // for (col...)
				
				for (c=0; c<parent.planeCount; c++)
				{
					// Writes one full row of band c into the parent's shared raster; rows are
					// disjoint between workers.
					parent.raster.setSamples(0,row,parent.offsetY,1,c,temps[c]);
				}
				// Progress runs from 5 to 95 over the band. For example, at row 50 of rows 0 to
				// 100 it is 5 + 0.5*90 = 50.
				setProgress(Math.min((int)(minP+(row-startRow)/(double)(endRow-startRow) * 90), 100));
            } // for (row...)
        } // if !pixelMode
        else // pixelMode
        {
        	for (row=startRow; row<endRow; row++)
            {
				for (col=0; col<parent.offsetY; col++)
				{
					// In pixelMode the inverse transform is done once per plane, because each
					// plane uses its own frame table.
					for (c=0; c<parent.planeCount; c++)
					{
					    if (isCancelled()) return null;
					    pi[0] = col;
					    pi[1] = row;
					    DistortionUtils.inverseTransformPoint
					    (
							parent.frameTable[c], pi,po, parent.label, parent.scaleX, parent.centerX, parent.centerY, parent.coefficients
					    );
					    if ( (po[0]>=0) && (po[0]<=parent.width-1) &&
					    	 (po[1]>=0) && (po[1]<=parent.offsetX-1)
					       )
					    {
					    	
							colIndex=(int)po[0];
							rowIndex=(int)po[1];
							
							ind[parent.kernelHalfSize][0]=colIndex;
							for (int i=parent.kernelHalfSize-1; i>=0; i--)
							{
							    ind[i][0]=ind[i+1][0]-1;
							    if (ind[i][0]<0) ind[i][0]=0;
							}
							for (int i=parent.kernelHalfSize+1; i<parent.kernelSize; i++)
							{
							    ind[i][0]=ind[i-1][0]+1;
							    if (ind[i][0]>parent.width-1) ind[i][0]=parent.width-1;
							}
							
							ind[parent.kernelHalfSize][1]=rowIndex;
							for (int i=parent.kernelHalfSize-1; i>=0; i--)
							{
							    ind[i][1]=ind[i+1][1]-1;
							    if (ind[i][1]<0) ind[i][1]=0;
							}
							for (int i=parent.kernelHalfSize+1; i<parent.kernelSize; i++)
							{
							    ind[i][1]=ind[i-1][1]+1;
							    if (ind[i][1]>parent.offsetX-1) ind[i][1]=parent.offsetX-1;
							}
							
							xOffset=po[0]-(double)colIndex;
							yOffset=po[1]-(double)rowIndex;
			
							gray=0;
							grayWeight=0;
						    for (y=1; y<pol.length; y++)
						    {
						    	rowWeight=parent.kernelWeights[(int)((y-yOffset)*parent.kernelSamplesPerUnit)];
						        for (x=1; x<pol[0].length; x++)
						        {
						            pol[y][x]=parent.inputPixels[c][ind[y][1]][ind[x][0]];
						            if (pol[y][x]!=0.0)
						            {
						            	colWeight =parent.kernelWeights[(int)((x-xOffset)*parent.kernelSamplesPerUnit)]*rowWeight;
						            	
						            	grayWeight+=colWeight;
						            	gray+=pol[y][x]*colWeight;
										
						            }
						        }
						    } // for (y..)
						    // Same weighted-mean and all-zero rule as the non-pixel path, applied
						    // to one plane at a time.
						    if (grayWeight!=0)
						    {
						    	temps[c][col]=BilinearResampler.clamp(gray/grayWeight, scale);
						    }
						    else temps[c][col]=0.0;
					    }
					    else
					    {
					    	temps[c][col]=0.0;
					    }
					} // for (c...)
				} // for (col...)
				for (c=0; c<parent.planeCount; c++)
				{
					parent.raster.setSamples(0,row,parent.offsetY,1,c,temps[c]);
				}
				setProgress(Math.min((int)(minP+(row-startRow)/(double)(endRow-startRow) * 90), 100));
            } // for (row...)
        } // else pixelMode

        if (isCancelled()) { return null; }
        setProgress(Math.min(100, 100));
        
        temps=null;
        
        return null;
    }

    
	@Override
    protected Object doInBackground()
    {
        return computeRows();
    }
}
