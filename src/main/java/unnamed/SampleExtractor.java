package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Copies the samples of a rectangular region out of an image frame (the BufferedImage at index 1)
 * or out of a row-major plane of the given width. All bounds are included and the values are
 * read row by row, so x0=10, x1=19, y0=0, y1=4 gives 50 values.
 */
public class SampleExtractor {

	/**
	 * The values of one band inside the outer box and outside the inner box; an inner box of 0..-1
	 * removes nothing.
	 */
	public static double[] extractSamples(int outerX0, int outerX1, int innerX0, int innerX1, int outerY0, int outerY1,
			int innerY0, int innerY1, Object[] frame, int band) {
		Raster raster = ((BufferedImage) frame[1]).getRaster();
		int width = outerX1 - outerX0 + 1;
		double[] box = raster.getSamples(outerX0, outerY0, width, outerY1 - outerY0 + 1, band, (double[]) null);
		return RegionCopier.copyRegion(0, width - 1, innerX0 - outerX0, innerX1 - outerX0, 0, outerY1 - outerY0,
				innerY0 - outerY0, innerY1 - outerY0, width, box);
	}

	/**
	 * The values of a plane inside the outer box and outside the inner box.
	 */
	public static double[] extractSamples(int outerX0, int outerX1, int innerX0, int innerX1, int outerY0, int outerY1,
			int innerY0, int innerY1, int width, double[] data) {
		return RegionCopier.copyRegion(outerX0, outerX1, innerX0, innerX1, outerY0, outerY1, innerY0, innerY1, width, data);
	}

	/**
	 * Fills target with the values of one band of the box; target holds at least the box size.
	 */
	public static void extractSamplesInto(int x0, int x1, int y0, int y1, Object[] frame, int band, double[] target) {
		((BufferedImage) frame[1]).getRaster().getSamples(x0, y0, x1 - x0 + 1, y1 - y0 + 1, band, target);
	}

	/**
	 * Fills target with the values of the box in a plane of the given width.
	 */
	public static void extractSamplesInto(int x0, int x1, int y0, int y1, int width, double[] data, double[] target) {
		int count = 0;
		for (int y = y0; y <= y1; y++) {
			System.arraycopy(data, x0 + y * width, target, count, x1 - x0 + 1);
			count += x1 - x0 + 1;
		}
	}

	/**
	 * The luminance of the box as the mean of all bands, so it stays within the range of one band.
	 */
	public static double[] extractLuminance(int x0, int x1, int y0, int y1, BufferedImage image) {
		double[][] channels = extractChannels(x0, x1, y0, y1, image);
		double[] luminance = new double[channels[0].length];
		for (double[] channel : channels) {
			for (int i = 0; i < luminance.length; i++) {
				luminance[i] += channel[i] / channels.length;
			}
		}
		return luminance;
	}

	/**
	 * The values of the box, one array per band.
	 */
	public static double[][] extractChannels(int x0, int x1, int y0, int y1, BufferedImage image) {
		Raster raster = image.getRaster();
		double[][] channels = new double[raster.getNumBands()][];
		for (int band = 0; band < channels.length; band++) {
			channels[band] = raster.getSamples(x0, y0, x1 - x0 + 1, y1 - y0 + 1, band, (double[]) null);
		}
		return channels;
	}
}
