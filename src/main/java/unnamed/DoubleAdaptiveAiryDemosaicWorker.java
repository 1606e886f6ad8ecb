/*
 * Double-precision counterpart of the byte worker above: it demosaics one band of rows of an
 * AiryDiscDemosaicWorker image held in doubleData, overwriting missing channel entries in place.
 * demosaicRows runs a gradient-weighted green pass, then a second pass over the band alone that
 * fills the other channels from neighbour values corrected by scaled differences. Samples are used
 * directly as doubles, and each result goes through clampToDouble with 1.0 as its second argument.
 * image.doubleEpsilon takes the place of the fixed offset of 1.0 in the ratio sums.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Holds no pixel data of its own; the band limits are its only state besides the image reference,
 * whose doubleData every read and write goes through.
 */
class DoubleAdaptiveAiryDemosaicWorker extends SwingWorker
{    
    /**
     * startRow is inclusive and endRow exclusive, both image row indices stepped by two.
     */
    private int startRow,endRow;
    final AiryDiscDemosaicWorker image;
    
    DoubleAdaptiveAiryDemosaicWorker(AiryDiscDemosaicWorker image,int startRow,int endRow)
    {
        super();
        this.image=image;
        this.startRow=startRow;
        // A minimum of 2 keeps the −2*rowStride gradient reads at or after row 0.
        if(this.startRow<2)
            this.startRow=2;
        this.endRow=endRow;
        // The cap at height−2 does the same for the +2*rowStride reads; for a 100-row image an
        // endRow of 100 becomes 98.
        if(this.endRow>image.height-2)
            this.endRow=image.height-2;
    }
    
    /**
     * Always yields null; the work is the side effect on image.doubleData, and a cancel returns at
     * the next check with earlier rows kept.
     */
    protected Void demosaicRows()
    {
        int i,j,rs;
        double grad1H,grad1V,gradSum1;
        double grad2H,grad2V,gradSum2;
        double numerator;
        
        if(isCancelled()) return(null);
        // Only 1 and, on completion, 100 are ever reported as progress.
        setProgress(1);
        
        // First compute the green channel
        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for(i=Math.max(startRow-2,2);i<Math.min(endRow+2,image.height-2);i+=2)
        {
            // Row base index for the 2x2 blocks of this row pair; the next pair starts 2*rowStride
            // further on.
            rs=image.rowStride*i;
            // 2*channels is one pixel pair, so each step moves to the next block; the two-pixel
            // margins keep the ±2*channels reads inside the row.
            for(j=2*image.channels;j<image.rowStride-2*image.channels;j+=2*image.channels)
            {
                int j_rs=j+rs;
                // First interpolate the green value at the offsetA sites
                int color1Offset= j_rs+image.offsetA;
                // Compute horizontal and vertical gradients for the green interpolation
                grad1H=Math.abs(image.doubleData[color1Offset-image.channels+1]-image.doubleData[color1Offset+image.channels+1])+
                    Math.abs(2*image.doubleData[color1Offset]-image.doubleData[color1Offset-2*image.channels]-image.doubleData[color1Offset+2*image.channels]);
                // grad1V mirrors grad1H down the column: the green difference one row up and down
                // plus the second difference of the site channel two rows away. No masking is
                // needed since the samples are already doubles.
                grad1V=Math.abs(image.doubleData[color1Offset-image.rowStride+1]-image.doubleData[color1Offset+image.rowStride+1])+
                    Math.abs(2*image.doubleData[color1Offset]-image.doubleData[color1Offset-2*image.rowStride]-image.doubleData[color1Offset+2*image.rowStride]);
                // Zero only when both gradients are zero, which the four-neighbour branch handles.
                gradSum1=grad1H+grad1V;
                // Crossed weights give the less steep direction more influence: with grad1H 0.1,
                // grad1V 0.3, horizontal mean 0.4 and vertical mean 0.8 the value is
                // (0.3*0.4+0.1*0.8)/0.4 = 0.5. One zero gradient picks that direction's mean; two
                // zeros take the mean of all four neighbours.
                if(grad1H!=0&&grad1V!=0)
                    image.doubleData[color1Offset+1]=AiryDiscDemosaicWorker.clampToDouble((((gradSum1-grad1H)*((image.doubleData[color1Offset-image.channels+1]+image.doubleData[color1Offset+image.channels+1])/2.0))+
                					  				 				(gradSum1-grad1V)*((image.doubleData[color1Offset-image.rowStride+1]+image.doubleData[color1Offset+image.rowStride+1])/2.0))/gradSum1,1.0);
                else if(grad1H==0&&grad1V!=0)
                    image.doubleData[color1Offset+1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color1Offset-image.channels+1]+image.doubleData[color1Offset+image.channels+1])/2.0,1.0);
                else if(grad1H!=0&&grad1V==0)
                    image.doubleData[color1Offset+1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color1Offset-image.rowStride+1]+image.doubleData[color1Offset+image.rowStride+1])/2.0,1.0);
                else
                    image.doubleData[color1Offset+1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color1Offset-image.channels+1]+image.doubleData[color1Offset+image.channels+1]+
                    						    									   image.doubleData[color1Offset-image.rowStride+1]+image.doubleData[color1Offset+image.rowStride+1])/4.0,1.0);
                // Then interpolate the green value at the offsetD sites
                int color2Offset= j_rs+image.offsetD;
                // Compute horizontal and vertical gradients for the green interpolation
                grad2H=Math.abs(image.doubleData[color2Offset-image.channels-1]-image.doubleData[color2Offset+image.channels-1])+
                    Math.abs(2*image.doubleData[color2Offset]-image.doubleData[color2Offset-2*image.channels]-image.doubleData[color2Offset+2*image.channels]);
                // Same scheme for the offsetD site, reading green at −1 because it sits one index
                // below that site's channel.
                grad2V=Math.abs(image.doubleData[color2Offset-image.rowStride-1]-image.doubleData[color2Offset+image.rowStride-1])+
                    Math.abs(2*image.doubleData[color2Offset]-image.doubleData[color2Offset-2*image.rowStride]-image.doubleData[color2Offset+2*image.rowStride]);
                gradSum2=grad2H+grad2V;
                // The value stored here at offsetD−1, with the one at offsetA+1, is read by the
                // diagonal steps of the second pass.
                if(grad2H!=0&&grad2V!=0)
                    image.doubleData[color2Offset-1]=AiryDiscDemosaicWorker.clampToDouble((((gradSum2-grad2H)*((image.doubleData[color2Offset-image.channels-1]+image.doubleData[color2Offset+image.channels-1])/2.0))+
             						  				 (gradSum2-grad2V)*((image.doubleData[color2Offset-image.rowStride-1]+image.doubleData[color2Offset+image.rowStride-1])/2.0))/gradSum2,1.0);
                else if(grad2H==0&&grad2V!=0)
                    image.doubleData[color2Offset-1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color2Offset-image.channels-1]+image.doubleData[color2Offset+image.channels-1])/2.0,1.0);
                else if(grad2H!=0&&grad2V==0)
                    image.doubleData[color2Offset-1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color2Offset-image.rowStride-1]+image.doubleData[color2Offset+image.rowStride-1])/2.0,1.0);
                else
                    image.doubleData[color2Offset-1]=AiryDiscDemosaicWorker.clampToDouble((image.doubleData[color2Offset-image.channels-1]+image.doubleData[color2Offset+image.channels-1]+
				    									    										 image.doubleData[color2Offset-image.rowStride-1]+image.doubleData[color2Offset+image.rowStride-1])/4.0,1.0);
            }
            // Per-row cancel check; cancelling in this pass skips the second pass altogether.
            if(isCancelled()) return (null);
        }
        
        // Next compute the remaining color channels
        double oneSbyte=image.doubleEpsilon;
        // Starts only after the whole green loop, whose rows extend past the band on both sides.
        for(i=startRow;i<endRow;i+=2)
        {
            rs=image.rowStride*i;
            for(j=2*image.channels;j<image.rowStride-2*image.channels;j+=2*image.channels)
            {
                int j_rs=j+rs;
                // Lower neighbouring channel at the offsetC sites, from the horizontal neighbours
                int colorYel1NOffset=j_rs+image.offsetC;
                // value1 and value2: channel −1 at the left and right neighbours; value3 and
                // value5: the site's channel there; value4: the site's own sample.
                double value1=image.doubleData[colorYel1NOffset-image.channels-1];
                double value2=image.doubleData[colorYel1NOffset+image.channels-1];
                double value3=image.doubleData[colorYel1NOffset-image.channels];
                double value4=image.doubleData[colorYel1NOffset];
                double value5=image.doubleData[colorYel1NOffset+image.channels];
                // oneSbyte here is image.doubleEpsilon and appears only in these sums; the factor
                // on the differences below is the literal 1.0.
                numerator=value3+value5+oneSbyte;
                double denominator=value1+value2+oneSbyte;
                // Two shifted estimates are averaged. Ignoring doubleEpsilon, value1 0.2, value2
                // 0.3, value3 0.4, value4 0.5 and value5 0.6 give ratio 0.5/1.0, shifts of +0.05
                // and −0.05, and 0.25 is stored.
                image.doubleData[colorYel1NOffset-1]=AiryDiscDemosaicWorker.clampToDouble(((value1+1.0*(value4-value3)/numerator*denominator)+
                    					(value2+1.0*(value4-value5)/numerator*denominator))/2.0,1.0);
                // Lower neighbouring channel at the offsetB sites, from the vertical neighbours
                int colorYel2MOffset=j_rs+image.offsetB;
                // Column version for the offsetB site, with value8 and value10 the site's channel
                // above and below.
                double value6=image.doubleData[colorYel2MOffset-image.rowStride-1];
                double value7=image.doubleData[colorYel2MOffset+image.rowStride-1];
                double value8=image.doubleData[colorYel2MOffset-image.rowStride];
                double value9=image.doubleData[colorYel2MOffset];
                double value10=image.doubleData[colorYel2MOffset+image.rowStride];
                numerator=value8+value10+oneSbyte;
                denominator=value6+value7+oneSbyte;
                image.doubleData[colorYel2MOffset-1]=AiryDiscDemosaicWorker.clampToDouble(((value6+1.0*(value9-value8)/numerator*denominator)+
                    					(value7+1.0*(value9-value10)/numerator*denominator))/2.0,1.0);
                // Opposite color at the offsetD sites, from both diagonals
                int colorGreenUOffset=j_rs+image.offsetD;
                // value11 and value12: offsetD−2 entries of the upper-left and lower-right
                // neighbours; value13 and value15: their offsetD−1 entries; value14: the site's
                // offsetD−1 value from the first pass.
                double value11=image.doubleData[colorGreenUOffset-image.channels-image.rowStride-2];
                double value12=image.doubleData[colorGreenUOffset+image.channels+image.rowStride-2];
                double value13=image.doubleData[colorGreenUOffset-image.channels-image.rowStride-1];
                double value14=image.doubleData[colorGreenUOffset-1];
                double value15=image.doubleData[colorGreenUOffset+image.channels+image.rowStride-1];
                double numerator1=value13+value15+oneSbyte;
                double denominator1=value11+value12+oneSbyte;
                double value11P=value11+1.0*(value14-value13)/numerator1*denominator1;
                double value12P=value12+1.0*(value14-value15)/numerator1*denominator1;
                // The lower-left and upper-right diagonal supplies the second pair; value19 is the
                // same entry as value14.
                double value16=image.doubleData[colorGreenUOffset-image.channels+image.rowStride-2];
                double value17=image.doubleData[colorGreenUOffset+image.channels-image.rowStride-2];
                double value18=image.doubleData[colorGreenUOffset-image.channels+image.rowStride-1];
                double value19=image.doubleData[colorGreenUOffset-1];
                double value20=image.doubleData[colorGreenUOffset+image.channels-image.rowStride-1];
                double numerator2=value18+value20+oneSbyte;
                double denominator2=value16+value17+oneSbyte;
                double value19P=value16+1.0*(value19-value18)/numerator2*denominator2;
                double value20P=value17+1.0*(value19-value20)/numerator2*denominator2;
                // Equal 0.25 weights over the four diagonal estimates, then clampToDouble.
                image.doubleData[colorGreenUOffset-2]=AiryDiscDemosaicWorker.clampToDouble(0.25*(value11P+value12P+value19P+value20P),1.0);
                // Upper neighbouring channel at the offsetB sites, from the horizontal neighbours
                int color2MOffset=j_rs+image.offsetB;
                // The +1 channel at the offsetB site, from the left and right neighbours.
                double value21=image.doubleData[color2MOffset-image.channels+1];
                double value22=image.doubleData[color2MOffset+image.channels+1];
                double value23=image.doubleData[color2MOffset-image.channels];
                double value24=image.doubleData[color2MOffset];
                double value25=image.doubleData[color2MOffset+image.channels];
                numerator=value23+value25+oneSbyte;
                denominator=value21+value22+oneSbyte;
                image.doubleData[color2MOffset+1]=AiryDiscDemosaicWorker.clampToDouble(((value21+1.0*(value24-value23)/numerator*denominator)+
                    				(value22+1.0*(value24-value25)/numerator*denominator))/2.0,1.0);
                // Upper neighbouring channel at the offsetC sites, from the vertical neighbours
                int color1NOffset=j_rs+image.offsetC;
                // Column estimate of the +1 channel at the offsetC site.
                double value26=image.doubleData[color1NOffset-image.rowStride+1];
                double value27=image.doubleData[color1NOffset+image.rowStride+1];
                double value28=image.doubleData[color1NOffset-image.rowStride];
                double value29=image.doubleData[color1NOffset];
                double value30=image.doubleData[color1NOffset+image.rowStride];
                numerator=value28+value30+oneSbyte;
                denominator=value26+value27+oneSbyte;
                image.doubleData[color1NOffset+1]=AiryDiscDemosaicWorker.clampToDouble(((value26+1.0*(value29-value28)/numerator*denominator)+
                	(value27+1.0*(value29-value30)/numerator*denominator))/2.0,1.0);
                // Opposite color at the offsetA sites, from both diagonals
                int colorGreenVOffset=j_rs+image.offsetA;
                // Diagonal fill of offsetA+2, the mirror of the offsetD step with channel offsets
                // +1 and +2 in place of −1 and −2.
                double value31=image.doubleData[colorGreenVOffset-image.channels-image.rowStride+2];
                double value32=image.doubleData[colorGreenVOffset+image.channels+image.rowStride+2];
                double value33=image.doubleData[colorGreenVOffset-image.channels-image.rowStride+1];
                double value34=image.doubleData[colorGreenVOffset+1];
                double value35=image.doubleData[colorGreenVOffset+image.channels+image.rowStride+1];
                double numerator3=value33+value35+oneSbyte;
                double denominator3=value31+value32+oneSbyte;
                double value31P=value31+1.0*(value34-value33)/numerator3*denominator3;
                double value32P=value32+1.0*(value34-value35)/numerator3*denominator3;
                double value36=image.doubleData[colorGreenVOffset-image.channels+image.rowStride+2];
                double value37=image.doubleData[colorGreenVOffset+image.channels-image.rowStride+2];
                double value38=image.doubleData[colorGreenVOffset-image.channels+image.rowStride+1];
                double value39=image.doubleData[colorGreenVOffset+1];
                double value40=image.doubleData[colorGreenVOffset+image.channels-image.rowStride+1];
                double numerator4=value38+value40+oneSbyte;
                double denominator4=value36+value37+oneSbyte;
                double value36P=value36+1.0*(value39-value38)/numerator4*denominator4;
                double value37P=value37+1.0*(value39-value40)/numerator4*denominator4;
                image.doubleData[colorGreenVOffset+2]=AiryDiscDemosaicWorker.clampToDouble(0.25*(value31P+value32P+value36P+value37P),1.0);
            }
            if(isCancelled()) return (null);
        }
        // Final cancel check; a cancelled worker never reports progress 100.
        if(isCancelled()) return (null);
        
        setProgress(100);
        return null;
    }
    
    @Override
    public void done()
    {
        // On the event dispatch thread, get() surfaces any exception from demosaicRows as an
        // ExecutionException, shown via WorkerErrorDialog; interruption and cancellation are
        // swallowed.
        try {get();}
        catch (InterruptedException e) {}
        catch (ExecutionException e)
        {
        	WorkerErrorDialog.showWorkerError(e,new String("DoubleAdaptiveAiryDiscDemosaicWorker"));
        }
        catch (CancellationException e) {}
    }
    
    @Override
    protected Object doInBackground() {return demosaicRows();}
}
