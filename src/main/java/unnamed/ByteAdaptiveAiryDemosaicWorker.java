/*
 * Demosaics one band of rows of an interleaved byte image owned by an AiryDiscDemosaicWorker,
 * filling missing channel values in place in its byteData array. demosaicRows first estimates
 * green at the offsetA and offsetD sites of each 2x2 block with a gradient-weighted average. It
 * then fills the other channels from neighbour values shifted by ratio-scaled differences, and
 * those steps read the greens just written. doInBackground runs it off the event thread,
 * cancellation is polled after every row, and done reports failures through WorkerErrorDialog.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class ByteAdaptiveAiryDemosaicWorker extends SwingWorker
{    
    /**
     * startRow is inclusive and endRow exclusive; rows are visited as startRow, startRow+2 and so
     * on, so startRow fixes which image row begins each 2x2 block.
     */
    private int startRow,endRow;
    /**
     * Supplies height, rowStride, channels, the four block site offsets and the byteData array
     * that is read and written in place.
     */
    final AiryDiscDemosaicWorker image;
    
    ByteAdaptiveAiryDemosaicWorker(AiryDiscDemosaicWorker image,int startRow,int endRow)
    {
        super();
        this.image=image;
        this.startRow=startRow;
        // Raising startRow to 2 keeps the reads two rows above a site, at −2*rowStride, from going
        // before row 0; a requested startRow of 0 becomes 2.
        if(this.startRow<2)
            this.startRow=2;
        this.endRow=endRow;
        // endRow is capped at height−2 for the matching reads two rows below; with height 480 an
        // endRow of 480 becomes 478.
        if(this.endRow>image.height-2)
            this.endRow=image.height-2;
    }
    
    /**
     * Returns null in every path; on cancellation it returns at the next check, leaving rows not
     * yet reached unchanged and rows already written as they are.
     */
    protected Void demosaicRows()
    {
        int i,j,rs;
        double grad1H,grad1V,gradSum1;
        double grad2H,grad2V,gradSum2;
        double numerator;
        
        if(isCancelled()) return(null);
        setProgress(1);
        
        // First compute the green channel
        // Also covers the two rows past each end of the band: the second pass reads one row beyond
        // the band, which the worker of the neighbouring band may not have filled yet.
        for(i=Math.max(startRow-2,2);i<Math.min(endRow+2,image.height-2);i+=2)
        {
            // rs is the index of row i's first byte; each inner iteration treats j_rs as the base
            // of one 2x2 block and adds offsetA to offsetD to reach its sites.
            rs=image.rowStride*i;
            // Columns advance by 2*channels, one block per step, and start and stop 2*channels in
            // from the row ends so reads two pixels to either side stay inside the row.
            for(j=2*image.channels;j<image.rowStride-2*image.channels;j+=2*image.channels)
            {
                int j_rs=j+rs;
                // First interpolate the green value at the offsetA sites
                int color1Offset= j_rs+image.offsetA;
                // Compute horizontal and vertical gradients for the green interpolation
                grad1H=Math.abs((image.byteData[color1Offset-image.channels+1]&0xff)-(image.byteData[color1Offset+image.channels+1]&0xff))+
                    Math.abs(2*(image.byteData[color1Offset]&0xff)-(image.byteData[color1Offset-2*image.channels]&0xff)-(image.byteData[color1Offset+2*image.channels]&0xff));
                // Each gradient is the absolute green difference across the site plus the absolute
                // second difference of the site's own channel two samples away; grad1V repeats
                // grad1H with rows in place of pixels. The &0xff turns each signed byte into
                // 0..255 before the arithmetic.
                grad1V=Math.abs((image.byteData[color1Offset-image.rowStride+1]&0xff)-(image.byteData[color1Offset+image.rowStride+1]&0xff))+
                    Math.abs(2*(image.byteData[color1Offset]&0xff)-(image.byteData[color1Offset-2*image.rowStride]&0xff)-(image.byteData[color1Offset+2*image.rowStride]&0xff));
                // gradSum1 is zero only when both gradients are, a case the last branch handles
                // without dividing.
                gradSum1=grad1H+grad1V;
                // The weights are crossed: the horizontal average is scaled by gradSum1−grad1H,
                // which is grad1V, so the smoother direction dominates. With grad1H 10, grad1V 30,
                // horizontal average 100 and vertical average 200 the result is (30*100+10*200)/40
                // = 125. One zero gradient selects that direction's average alone; two zeros
                // average all four neighbours.
                if(grad1H!=0&&grad1V!=0)
                    image.byteData[color1Offset+1]=AiryDiscDemosaicWorker.clampToByte((((gradSum1-grad1H)*((((image.byteData[color1Offset-image.channels+1]&0xff)+(image.byteData[color1Offset+image.channels+1]&0xff))/2.0))+
                					  				 				(gradSum1-grad1V)*((((image.byteData[color1Offset-image.rowStride+1]&0xff)+(image.byteData[color1Offset+image.rowStride+1]&0xff))/2.0)))/gradSum1));
                else if(grad1H==0&&grad1V!=0)
                    image.byteData[color1Offset+1]=AiryDiscDemosaicWorker.clampToByte((((image.byteData[color1Offset-image.channels+1]&0xff)+(image.byteData[color1Offset+image.channels+1]&0xff)))/2.0);
                else if(grad1H!=0&&grad1V==0)
                    image.byteData[color1Offset+1]=AiryDiscDemosaicWorker.clampToByte((((image.byteData[color1Offset-image.rowStride+1]&0xff)+(image.byteData[color1Offset+image.rowStride+1]&0xff)))/2.0);
                else
                    image.byteData[color1Offset+1]=AiryDiscDemosaicWorker.clampToByte ((((image.byteData[color1Offset-image.channels+1]&0xff)+(image.byteData[color1Offset+image.channels+1]&0xff))+
                    														    (image.byteData[color1Offset-image.rowStride+1]&0xff)+(image.byteData[color1Offset+image.rowStride+1]&0xff))/4.0);
                // Then interpolate the green value at the offsetD sites
                int color2Offset= j_rs+image.offsetD;
                // Compute horizontal and vertical gradients for the green interpolation
                grad2H=Math.abs((image.byteData[color2Offset-image.channels-1]&0xff)-(image.byteData[color2Offset+image.channels-1]&0xff))+
                    Math.abs(2*(image.byteData[color2Offset]&0xff)-(image.byteData[color2Offset-2*image.channels]&0xff)-(image.byteData[color2Offset+2*image.channels]&0xff));
                // At the offsetD site green is one index below the site's channel, so neighbours
                // are read at −1 rather than +1; the gradients and the four branches otherwise
                // match the offsetA case.
                grad2V=Math.abs((image.byteData[color2Offset-image.rowStride-1]&0xff)-(image.byteData[color2Offset+image.rowStride-1]&0xff))+
                    Math.abs(2*(image.byteData[color2Offset]&0xff)-(image.byteData[color2Offset-2*image.rowStride]&0xff)-(image.byteData[color2Offset+2*image.rowStride]&0xff));
                gradSum2=grad2H+grad2V;
                if(grad2H!=0&&grad2V!=0)
                    image.byteData[color2Offset-1]=AiryDiscDemosaicWorker.clampToByte((((gradSum2-grad2H)*((((image.byteData[color2Offset-image.channels-1]&0xff)+(image.byteData[color2Offset+image.channels-1]&0xff))/2.0))+
                      				  (gradSum2-grad2V)*((((image.byteData[color2Offset-image.rowStride-1]&0xff)+(image.byteData[color2Offset+image.rowStride-1]&0xff))/2.0)))/gradSum2));
                else if(grad2H==0&&grad2V!=0)
                    image.byteData[color2Offset-1]=AiryDiscDemosaicWorker.clampToByte((((image.byteData[color2Offset-image.channels-1]&0xff)+(image.byteData[color2Offset+image.channels-1]&0xff)))/2.0);
                else if(grad2H!=0&&grad2V==0)
                    image.byteData[color2Offset-1]=AiryDiscDemosaicWorker.clampToByte((((image.byteData[color2Offset-image.rowStride-1]&0xff)+(image.byteData[color2Offset+image.rowStride-1]&0xff)))/2.0);
                else
                    image.byteData[color2Offset-1]=AiryDiscDemosaicWorker.clampToByte((((image.byteData[color2Offset-image.channels-1]&0xff)+(image.byteData[color2Offset+image.channels-1]&0xff))+
                            										    (image.byteData[color2Offset-image.rowStride-1]&0xff)+(image.byteData[color2Offset+image.rowStride-1]&0xff))/4.0);
            }
            // Checked once per row; a cancel here also skips the whole second pass, so no other
            // channel is touched.
            if(isCancelled()) return (null);
        }
        
        // Next compute the remaining color channels
        double oneSbyte=1.0;
        // Starts only after the whole green loop has finished, since its steps read the offsetA+1
        // and offsetD−1 entries of the site and of neighbouring pixels.
        for(i=startRow;i<endRow;i+=2)
        {
            rs=image.rowStride*i;
            for(j=2*image.channels;j<image.rowStride-2*image.channels;j+=2*image.channels)
            {
                int j_rs=j+rs;
                // Lower neighbouring channel at the offsetC sites, from the horizontal neighbours
                int colorYel1NOffset=j_rs+image.offsetC;
                // value1 and value2 are the channel one index below the site's own at its left and
                // right neighbours, value3 and value5 the site's own channel at those neighbours,
                // value4 the site's own sample.
                double value1=image.byteData[colorYel1NOffset-image.channels-1]&0xff;
                double value2=image.byteData[colorYel1NOffset+image.channels-1]&0xff;
                double value3=image.byteData[colorYel1NOffset-image.channels]&0xff;
                double value4=image.byteData[colorYel1NOffset]&0xff;
                double value5=image.byteData[colorYel1NOffset+image.channels]&0xff;
                // oneSbyte is added to both sums so the divisor is at least 1 even when both
                // neighbours hold 0; being 1.0 here, its use as a factor below leaves the
                // differences unscaled.
                numerator=value3+value5+oneSbyte;
                double denominator=value1+value2+oneSbyte;
                // Each neighbour's value is shifted by the site-minus-neighbour difference in the
                // known channel, scaled by denominator/numerator, and the two estimates are
                // averaged. With value1 50, value2 70, value3 100, value4 110 and value5 120 the
                // ratio is 121/221, the shifts are about +5.5 and −5.5, and 60 is written.
                image.byteData[colorYel1NOffset-1]=AiryDiscDemosaicWorker.clampToByte(((value1+oneSbyte*(value4-value3)/numerator*denominator)+
                    					(value2+oneSbyte*(value4-value5)/numerator*denominator))/2.0);
                // Lower neighbouring channel at the offsetB sites, from the vertical neighbours
                int colorYel2MOffset=j_rs+image.offsetB;
                // Same estimate down the column for the offsetB site: value6 and value7 from the
                // rows above and below, value8 and value10 the site's channel there.
                double value6=image.byteData[colorYel2MOffset-image.rowStride-1]&0xff;
                double value7=image.byteData[colorYel2MOffset+image.rowStride-1]&0xff;
                double value8=image.byteData[colorYel2MOffset-image.rowStride]&0xff;
                double value9=image.byteData[colorYel2MOffset]&0xff;
                double value10=image.byteData[colorYel2MOffset+image.rowStride]&0xff;
                numerator=value8+value10+oneSbyte;
                denominator=value6+value7+oneSbyte;
                image.byteData[colorYel2MOffset-1]=AiryDiscDemosaicWorker.clampToByte(((value6+oneSbyte*(value9-value8)/numerator*denominator)+
                    					(value7+oneSbyte*(value9-value10)/numerator*denominator))/2.0);
                // Opposite color at the offsetD sites, from both diagonals
                int colorGreenUOffset=j_rs+image.offsetD;
                // First diagonal pair: value11 and value12 are the offsetD−2 entries of the
                // upper-left and lower-right neighbours, value13 and value15 their offsetD−1
                // entries, and value14 the site's offsetD−1 value from the first pass.
                double value11=image.byteData[colorGreenUOffset-image.channels-image.rowStride-2]&0xff;
                double value12=image.byteData[colorGreenUOffset+image.channels+image.rowStride-2]&0xff;
                double value13=image.byteData[colorGreenUOffset-image.channels-image.rowStride-1]&0xff;
                double value14=image.byteData[colorGreenUOffset-1]&0xff;
                double value15=image.byteData[colorGreenUOffset+image.channels+image.rowStride-1]&0xff;
                double numerator1=value13+value15+oneSbyte;
                double denominator1=value11+value12+oneSbyte;
                double value11P=value11+oneSbyte*(value14-value13)/numerator1*denominator1;
                double value12P=value12+oneSbyte*(value14-value15)/numerator1*denominator1;
                // Second pair from the other diagonal, lower-left and upper-right; value19 reads
                // the same entry as value14.
                double value16=image.byteData[colorGreenUOffset-image.channels+image.rowStride-2]&0xff;
                double value17=image.byteData[colorGreenUOffset+image.channels-image.rowStride-2]&0xff;
                double value18=image.byteData[colorGreenUOffset-image.channels+image.rowStride-1]&0xff;
                double value19=image.byteData[colorGreenUOffset-1]&0xff;
                double value20=image.byteData[colorGreenUOffset+image.channels-image.rowStride-1]&0xff;
                double numerator2=value18+value20+oneSbyte;
                double denominator2=value16+value17+oneSbyte;
                double value19P=value16+oneSbyte*(value19-value18)/numerator2*denominator2;
                double value20P=value17+oneSbyte*(value19-value20)/numerator2*denominator2;
                image.byteData[colorGreenUOffset-2]=AiryDiscDemosaicWorker.clampToByte(0.25*(value11P+value12P+value19P+value20P));
                // Upper neighbouring channel at the offsetB sites, from the horizontal neighbours
                int color2MOffset=j_rs+image.offsetB;
                // One channel up at the offsetB site: the +1 channel of the left and right
                // neighbours, shifted by the site's own channel in value23, value24 and value25.
                double value21=image.byteData[color2MOffset-image.channels+1]&0xff;
                double value22=image.byteData[color2MOffset+image.channels+1]&0xff;
                double value23=image.byteData[color2MOffset-image.channels]&0xff;
                double value24=image.byteData[color2MOffset]&0xff;
                double value25=image.byteData[color2MOffset+image.channels]&0xff;
                numerator=value23+value25+oneSbyte;
                denominator=value21+value22+oneSbyte;
                image.byteData[color2MOffset+1]=AiryDiscDemosaicWorker.clampToByte(((value21+oneSbyte*(value24-value23)/numerator*denominator)+
                    				(value22+oneSbyte*(value24-value25)/numerator*denominator))/2.0);
                // Upper neighbouring channel at the offsetC sites, from the vertical neighbours
                int color1NOffset=j_rs+image.offsetC;
                double value26=image.byteData[color1NOffset-image.rowStride+1]&0xff;
                double value27=image.byteData[color1NOffset+image.rowStride+1]&0xff;
                double value28=image.byteData[color1NOffset-image.rowStride]&0xff;
                double value29=image.byteData[color1NOffset]&0xff;
                double value30=image.byteData[color1NOffset+image.rowStride]&0xff;
                numerator=value28+value30+oneSbyte;
                denominator=value26+value27+oneSbyte;
                image.byteData[color1NOffset+1]=AiryDiscDemosaicWorker.clampToByte(((value26+oneSbyte*(value29-value28)/numerator*denominator)+
                	(value27+oneSbyte*(value29-value30)/numerator*denominator))/2.0);
                // Opposite color at the offsetA sites, from both diagonals
                int colorGreenVOffset=j_rs+image.offsetA;
                // Mirror of the offsetD diagonal step for the channel at offsetA+2, using the +1
                // entries of the site and its four diagonal neighbours.
                double value31=image.byteData[colorGreenVOffset-image.channels-image.rowStride+2]&0xff;
                double value32=image.byteData[colorGreenVOffset+image.channels+image.rowStride+2]&0xff;
                double value33=image.byteData[colorGreenVOffset-image.channels-image.rowStride+1]&0xff;
                double value34=image.byteData[colorGreenVOffset+1]&0xff;
                double value35=image.byteData[colorGreenVOffset+image.channels+image.rowStride+1]&0xff;
                double numerator3=value33+value35+oneSbyte;
                double denominator3=value31+value32+oneSbyte;
                double value31P=value31+oneSbyte*(value34-value33)/numerator3*denominator3;
                double value32P=value32+oneSbyte*(value34-value35)/numerator3*denominator3;
                double value36=image.byteData[colorGreenVOffset-image.channels+image.rowStride+2]&0xff;
                double value37=image.byteData[colorGreenVOffset+image.channels-image.rowStride+2]&0xff;
                double value38=image.byteData[colorGreenVOffset-image.channels+image.rowStride+1]&0xff;
                double value39=image.byteData[colorGreenVOffset+1]&0xff;
                double value40=image.byteData[colorGreenVOffset+image.channels-image.rowStride+1]&0xff;
                double numerator4=value38+value40+oneSbyte;
                double denominator4=value36+value37+oneSbyte;
                double value36P=value36+oneSbyte*(value39-value38)/numerator4*denominator4;
                double value37P=value37+oneSbyte*(value39-value40)/numerator4*denominator4;
                image.byteData[colorGreenVOffset+2]=AiryDiscDemosaicWorker.clampToByte(0.25*(value31P+value32P+value36P+value37P));
            }
            if(isCancelled()) return (null);
        }
        if(isCancelled()) return (null);
        
        // Reached only when no cancel was seen, so 100 marks a completed band.
        setProgress(100);
        return null;
    }
    
    @Override
    public void done()
    {
        // done runs on the event dispatch thread after doInBackground ends; get() rethrows a
        // failure of demosaicRows wrapped in ExecutionException, which is shown through
        // WorkerErrorDialog under this worker's name, while interruption and cancellation are
        // dropped silently.
        try {get();}
        catch (InterruptedException e) {}
        catch (ExecutionException e)
        {
        	WorkerErrorDialog.showWorkerError(e,new String("ByteAdaptiveAiryDiscDemosaicWorker"));
        }
        catch (CancellationException e) {}
    }
    
    @Override
    protected Object doInBackground() {return demosaicRows();}
}
