/*
 * Turns pixel data held in one of three shared ImageIntegrator profiles into a BufferedImage: two
 * byte variants and one float variant. Each method copies processedTiles samples into an array,
 * closes the profile and sets its static field to null. It then wraps the array in a
 * pixel-interleaved raster of imageWidth by imageHeight with bandCount samples per pixel and a
 * ComponentColorModel built from the shared color settings. Because the field is cleared, each
 * method works once per profile assignment; a second call throws NullPointerException.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferFloat;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;

public class RawImageFactory {

    public static BufferedImage createPrimaryByteImage() {
        // processedTiles must cover width times height times bandCount; for example 4 by 3 pixels
        // with 3 bands need 36 samples.
        byte[] b = new byte[ImageIntegrator.processedTiles];
        ImageIntegrator.inputProfile.readBytes(0L, b.length, 0, b);
        ImageIntegrator.inputProfile.close();
        ImageIntegrator.inputProfile = null;

        int w = ImageIntegrator.imageWidth;
        int h = ImageIntegrator.imageHeight;
        int pixelStride = ImageIntegrator.bandCount;
        int[] bandOffset = ImageIntegrator.bandIndices;
        DataBufferByte dbb = new DataBufferByte(b, b.length);
        b = null;
        // The scanline stride is w * pixelStride, so rows are packed without padding, and
        // bandIndices gives each band's offset inside a pixel.
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixelStride, w * pixelStride, bandOffset), dbb, null);
        dbb = null;
        bandOffset = null;
        // The fourth argument, taken from renderingIntent, is the transparency mode of the color
        // model, and the transfer type follows the raster's data buffer.
        ComponentColorModel cm = new ComponentColorModel(ImageIntegrator.colorSpace, ImageIntegrator.hasAlpha, ImageIntegrator.alphaPremultiplied, ImageIntegrator.renderingIntent, wr.getDataBuffer().getDataType());
        final BufferedImage image = new BufferedImage(cm, wr, false, new Properties());
        wr = null;

        cm = null;

        return image;
    }

    public static BufferedImage createSecondaryByteImage() {
        byte[] b = new byte[ImageIntegrator.processedTiles];
        // Same steps as createPrimaryByteImage, but the bytes come from outputProfile, which is
        // the one closed and cleared.
        ImageIntegrator.outputProfile.readBytes(0L, b.length, 0, b);
        ImageIntegrator.outputProfile.close();
        ImageIntegrator.outputProfile = null;

        int w = ImageIntegrator.imageWidth;
        int h = ImageIntegrator.imageHeight;
        int pixelStride = ImageIntegrator.bandCount;
        int[] bandOffset = ImageIntegrator.bandIndices;
        DataBufferByte dbb = new DataBufferByte(b, b.length);
        b = null;
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, pixelStride, w * pixelStride, bandOffset), dbb, null);
        dbb = null;
        bandOffset = null;
        ComponentColorModel cm = new ComponentColorModel(ImageIntegrator.colorSpace, ImageIntegrator.hasAlpha, ImageIntegrator.alphaPremultiplied, ImageIntegrator.renderingIntent, wr.getDataBuffer().getDataType());
        final BufferedImage image = new BufferedImage(cm, wr, false, new Properties());
        wr = null;

        cm = null;

        return image;
    }

    public static BufferedImage createFloatImage() {
        float[] b = new float[ImageIntegrator.processedTiles];
        // Samples are read as floats from deviceProfile, and both the buffer and the sample model
        // use TYPE_FLOAT, so the color model gets a float transfer type.
        ImageIntegrator.deviceProfile.readFloats(0L, b.length, 0, b);
        ImageIntegrator.deviceProfile.close();
        ImageIntegrator.deviceProfile = null;

        int w = ImageIntegrator.imageWidth;
        int h = ImageIntegrator.imageHeight;
        int pixelStride = ImageIntegrator.bandCount;
        int[] bandOffset = ImageIntegrator.bandIndices;
        DataBufferFloat dbb = new DataBufferFloat(b, b.length);
        b = null;
        WritableRaster wr = WritableRaster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, w, h, pixelStride, w * pixelStride, bandOffset), dbb, null);
        dbb = null;
        bandOffset = null;
        ComponentColorModel cm = new ComponentColorModel(ImageIntegrator.colorSpace, ImageIntegrator.hasAlpha, ImageIntegrator.alphaPremultiplied, ImageIntegrator.renderingIntent, wr.getDataBuffer().getDataType());
        final BufferedImage image = new BufferedImage(cm, wr, false, new Properties());
        wr = null;

        cm = null;

        return image;
    }
}
