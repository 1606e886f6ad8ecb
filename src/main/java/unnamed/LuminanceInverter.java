/*
 * Inverts image brightness in place on a SwingWorker background thread. args[1] must be a
 * BufferedImage. The worker takes its raster's backing array and replaces each sample with a
 * maximum minus that sample. The maximum depends on the data type: 255 for bytes, 65535 for 16-bit
 * samples, and the value of Statistics.maxPixelValue(args) for int, float and double. The returned
 * array is the same args that was passed in, and done logs the outcome to the console and drops
 * the reference.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

public class LuminanceInverter extends SwingWorker
{
    Object[] args;

    public LuminanceInverter(Object[] args)
    {
        this.args = args;
    }

    protected Object[] invertLuminance()
    {
        ConsolePanel.writeLine("IMAGE Luminance inverter: starting...");
        
        // Each branch writes straight into the array that getData returns, so the image itself
        // changes and no copy is made.
        int bufferType = ((BufferedImage)args[1]).getRaster().getDataBuffer().getDataType();
        
        if(bufferType == DataBuffer.TYPE_BYTE)
        {
            byte[] pixels;
            int gradations;
            int[] inverter;
            int value;
            int pixelNr;
            int pixelTotal;
            
            gradations = 255;
            // A 256-entry lookup table maps each level v to 255 − v; for example, 200 becomes 55.
            inverter = new int[gradations + 1];
            
            for(value = 0; value <= gradations; value ++)
            {
                inverter[value] = gradations - value;
            }
            
            pixels = ((DataBufferByte)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            
            pixelTotal = pixels.length;
            
            for(pixelNr = 0; pixelNr < pixelTotal; pixelNr ++)
            {
                // Masking with 0xFF reads the signed byte as 0–255, so byte −56 looks up entry 200
                // and is stored as 55.
                pixels[pixelNr] = (byte)inverter[pixels[pixelNr] & 0xFF];
            }
            
            pixels = null;
            inverter = null;
        }
        else if(bufferType == DataBuffer.TYPE_USHORT | bufferType == DataBuffer.TYPE_SHORT)
        {
            short[] pixels;
            int gradations;
            int[] inverter;
            int value;
            int pixelNr;
            int pixelTotal;
            
            // 65535 covers the full 16-bit range. SHORT data is also read unsigned, so both types
            // share this table.
            gradations = (int)Math.pow(2, 16) - 1;
            inverter = new int[gradations + 1];
            
            for(value = 0; value <= gradations; value ++)
            {
                inverter[value] = gradations - value;
            }
            
            if(bufferType == DataBuffer.TYPE_SHORT)
            {
                pixels = ((DataBufferShort)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            }
            else
            {
                pixels = ((DataBufferUShort)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            }
            
            pixelTotal = pixels.length;
            
            for(pixelNr = 0; pixelNr < pixelTotal; pixelNr ++)
            {
                // Masking keeps the index within 0–65535. For example, short −1 is read as 65535
                // and becomes 0.
                pixels[pixelNr] = (short)inverter[(pixels[pixelNr] & 0xFFFF)];
            }
            
            pixels = null;
            inverter = null;
        }
        else if(bufferType == DataBuffer.TYPE_INT)
        {
            int[] pixels;
            long gradations;
            long value;
            int pixelNr;
            int pixelTotal;
            
            // INT samples are mirrored about Statistics.maxPixelValue(args) rather than a fixed
            // range. Each sample is read unsigned before the subtraction, so with a maximum of
            // 1000 a sample of 250 becomes 750.
            gradations = (long)Statistics.maxPixelValue(args);
            pixels = ((DataBufferInt)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            
            pixelTotal = pixels.length;
            
            for(pixelNr = 0; pixelNr < pixelTotal; pixelNr ++)
            {
                value = pixels[pixelNr] & 0xFFFFFFFFL;
                
                pixels[pixelNr] = (int)(gradations - value);
            }
            
            pixels = null;
        }
        else if(bufferType == DataBuffer.TYPE_FLOAT)
        {
            float[] pixels;
            float gradations;
            int pixelNr;
            int pixelTotal;
            
            // Float and double data are mirrored about the same value directly, without a lookup
            // table.
            gradations = (float)Statistics.maxPixelValue(args);
            pixels = ((DataBufferFloat)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            pixelTotal = pixels.length;
            
            for(pixelNr = 0; pixelNr < pixelTotal; pixelNr ++)
            {
                pixels[pixelNr] = gradations - pixels[pixelNr];
            }
            
            pixels = null;
        }
        else if(bufferType == DataBuffer.TYPE_DOUBLE)
        {
            double[] pixels;
            double gradations;
            int pixelNr;
            int pixelTotal;
            
            gradations = Statistics.maxPixelValue(args);
            pixels = ((DataBufferDouble)((BufferedImage)args[1]).getRaster().getDataBuffer()).getData();
            pixelTotal = pixels.length;
            
            for(pixelNr = 0; pixelNr < pixelTotal; pixelNr ++)
            {
                pixels[pixelNr] = gradations - pixels[pixelNr];
            }
            
            pixels = null;
        }
        else
        {
            // Any other data type leaves the image unchanged, and args is still returned.
            ConsolePanel.writeLine("IMAGE Luminance inverter: unsupported dataType");
        }
        
        return args;
    }
    
    @Override
    public void done()
    {
        // get() rethrows any exception from the background work, so the log can tell success from
        // failure.
        try 
        {
            get();
            
            ConsolePanel.writeLine("IMAGE Luminance inverter: inverted succesfully");
        }
        catch (InterruptedException ex)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: was interrupted");
        }
        catch (ExecutionException ex)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: encountered an execution exception");
        }
        catch (CancellationException ex)
        {
            ConsolePanel.writeLine("IMAGE Luminance inverter: was cancelled");
        }
    
        args = null;
    }
    
    @Override
    protected Object doInBackground() 
    {
        return invertLuminance();
    }
}
