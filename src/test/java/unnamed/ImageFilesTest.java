package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.ImageHDU;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Loading frames into the frame list (job 2) and saving an image (job 19). */
class ImageFilesTest {

	@TempDir
	static Path dir;

	/** a 16-bit grey test image whose samples differ by position */
	private static BufferedImage image(int width, int height) {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.getRaster().setSample(x, y, 0, 1000 * y + 97 * x + 5);
			}
		}
		return image;
	}

	@Test
	void fitsAndTiffFramesEnterTheFrameListWithTheirDetails() throws Exception {
		// a new session: once earlier frame list updates are done, the list is cleared as the clear button clears it
		while (!WorkerPools.ready)
			Thread.sleep(20);
		javax.swing.SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		final File fits = dir.resolve("light.fits").toFile();
		final short[][] data = new short[4][5];
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 5; x++) {
				data[y][x] = (short) (1000 * y + 97 * x + 5 - 32768);
			}
		}
		final Fits f = new Fits();
		f.addHDU(FitsFactory.hduFactory(data));
		((ImageHDU) f.getHDU(0)).getHeader().addValue("BZERO", 32768.0, "");
		f.getHDU(0).getHeader().addValue("EXPTIME", 30.0, "");
		f.write(fits);
		final File tiff = dir.resolve("light.tif").toFile();
		assertTrue(ImageIO.write(image(6, 3), "tiff", tiff));

		final FrameDetailsUpdater updater = new FrameDetailsUpdater(false, new File[] { fits, tiff },
				TalbeVik.frameTypes[0], false, false, false, false, false, null, null);
		updater.execute();
		final Object[][] rows = (Object[][]) ((Object[]) updater.get())[0];
		assertEquals(2, rows.length);
		for (Object[] row : rows) {
			if (fits.equals(row[2])) {
				assertArrayEquals(new int[] { 5, 4 }, (int[]) row[14]);
				assertEquals(30.0, (Double) row[4]);
				assertEquals("FITS image", row[16]);
				// the listed frame loads with its values, as the calibration loads it
				final GeneralImageLoader loader = new GeneralImageLoader("FITS image", "rawLinearImage", false, fits,
						1.0, 1.0, 1.0, false, TalbeVik.demosaicAlgorithms[3], "RGGB", false, false, false, null, null, false,
						null, null, false, null, null, false, null, null, false, null, 0, null, null, null, false, false,
						false, 1.0, 1.0, null, false, WorkerPools.loaderSettings, null, null, null, "getComposition", false,
						0.0, TalbeVik.frameTypes[0], false, null, false);
				loader.execute();
				final BufferedImage image = (BufferedImage) ((Object[]) loader.get())[1];
				assertArrayEquals(image(5, 4).getRaster().getPixels(0, 0, 5, 4, (int[]) null),
						image.getRaster().getPixels(0, 0, 5, 4, (int[]) null));
			} else {
				assertEquals(tiff, row[2]);
				assertArrayEquals(new int[] { 6, 3 }, (int[]) row[14]);
				assertEquals("TIFF image", row[16]);
			}
		}
	}

	@Test
	void anImageSavedAsFitsTiffAndJpegReadsBack() throws Exception {
		WorkerPools.workingDirectory = dir.toFile();
		final BufferedImage image = image(8, 5);
		final File fits = save("FITS", 0, null, "saved");
		final Object kernel = new Fits(fits).getHDU(0).getKernel();
		final double bzero = new Fits(fits).getHDU(0).getHeader().getDoubleValue("BZERO");
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 8; x++) {
				assertEquals(image.getRaster().getSample(x, y, 0), ((short[][]) kernel)[y][x] + bzero);
			}
		}
		final BufferedImage tiff = ImageIO.read(save("TIFF", 0, "16 bits integers", "saved"));
		assertEquals(16, tiff.getColorModel().getComponentSize(0));
		assertArrayEquals(image.getRaster().getPixels(0, 0, 8, 5, (int[]) null), tiff.getRaster().getPixels(0, 0, 8, 5, (int[]) null));
		final BufferedImage jpeg = ImageIO.read(save("JPEG", 100, null, "saved"));
		assertEquals(8, jpeg.getWidth());
		assertEquals(5, jpeg.getHeight());
	}

	private File save(String format, int quality, String bitDepth, String name) throws Exception {
		final Object[] frame = new Object[47];
		frame[1] = image(8, 5);
		// frame type, CFA pattern and instrument as the save image control gives them
		final FrameSaver saver = new FrameSaver(format, quality, null, bitDepth, name, false, frame,
				TalbeVik.keywords[4], "no", "", null, 0.0, null, 0.0, null, null, null, null, null, null, false, true,
				null, null, null, null, null, null, null, null);
		saver.execute();
		final File file = (File) saver.get();
		assertTrue(file.isFile());
		return file;
	}

	@Test
	void aFileThatIsNotAnImageIsRefused() throws Exception {
		final File text = dir.resolve("notes.fits").toFile();
		Files.write(text.toPath(), "just some words, not an image at all".getBytes());
		final String format = ImageFormatDetector.detectFormat(text);
		assertEquals("unsupported image", format);
		final Object[] result = new ImageInfo().loadImage(text, format);
		assertFalse((Boolean) result[0]);
		assertTrue(((JTextArea) result[1]).getText().contains("unsupported"));
	}
}
