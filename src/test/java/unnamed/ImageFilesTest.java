package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.ImageHDU;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talbeVik.TalbeVik;

/** Loading frames into the frame list (job 2): FITS, TIFF, JPEG, camera raw and masters; saving an image (job 19). */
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
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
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
		// a light stacked by other software: a frame count, no calibration frame type
		f.getHDU(0).getHeader().addValue("NUMFRAME", 5, "");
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
				// the listed frame loads with its values, as the calibration and the viewer load it
				for (String mode : new String[] { "rawLinearImage", "nonLinearImage" }) {
					final BufferedImage image = load(fits, "FITS image", mode);
					assertArrayEquals(image(5, 4).getRaster().getPixels(0, 0, 5, 4, (int[]) null),
							image.getRaster().getPixels(0, 0, 5, 4, (int[]) null), mode);
				}
			} else {
				assertEquals(tiff, row[2]);
				assertArrayEquals(new int[] { 6, 3 }, (int[]) row[14]);
				assertEquals("TIFF image", row[16]);
			}
		}
	}

	/** The frame loaded in the given mode with its values, as the calibration and the viewer load it. */
	private static BufferedImage load(File file, String format, String mode) throws Exception {
		final GeneralImageLoader loader = new GeneralImageLoader(format, mode, false, file,
				1.0, 1.0, 1.0, false, TalbeVik.demosaicAlgorithms[3], "RGGB", false, false, false, null, null, false,
				null, null, false, null, null, false, null, null, false, null, 0, null, null, null, false, false,
				false, 1.0, 1.0, null, false, WorkerPools.loaderSettings, null, null, null, "getComposition", false,
				0.0, TalbeVik.frameTypes[0], false, null, false);
		loader.execute();
		return (BufferedImage) ((Object[]) loader.get())[1];
	}

	static final DialogDriver dialogs = new DialogDriver();

	@AfterAll
	static void stopAnswering() {
		dialogs.interrupt();
	}

	/**
	 * The files chosen in the file chooser of the load tab's button (the work directory chosen
	 * first, as the button asks for it); @return their frame list rows, in the order of the files.
	 */
	private static Object[][] open(String command, File... files) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (CalibrationTest.button(TalbeVik.mainWindow.getContentPane(), command) == null) new TalbeVik();
		});
		if (!WorkerPools.hasWorkingDir || !dir.toFile().equals(WorkerPools.workingDirectory)) {
			dialogs.files = new File[] { dir.toFile() };
			SwingUtilities.invokeLater(TalbeVik.workDirButton::doClick);
			CalibrationTest.await(() -> WorkerPools.hasWorkingDir && dir.toFile().equals(WorkerPools.workingDirectory));
		}
		CalibrationTest.await(() -> WorkerPools.ready);
		dialogs.files = files;
		CalibrationTest.click(command);
		final Object[][] rows = new Object[files.length][];
		CalibrationTest.await(() -> {
			for (int i = 0; i < files.length; i++)
				rows[i] = WorkerPools.ready ? row(files[i]) : null;
			return !Arrays.asList(rows).contains(null);
		});
		dialogs.files = null;
		return rows;
	}

	/** A JPEG light opened with the lights button is listed with its details and loads its pixels. */
	@Test
	void jpegLightIsListedAndLoadsItsPixels() throws Exception {
		final BufferedImage rgb = new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 12; x++)
				rgb.setRGB(x, y, (20 * x) << 16 | (30 * y) << 8 | 100);
		final File jpeg = dir.resolve("light.jpg").toFile();
		assertTrue(ImageIO.write(rgb, "jpeg", jpeg));
		final Object[] row = open("OpenLights", jpeg)[0];
		assertArrayEquals(new Object[] { "8b RGB", "no", "JPEG image" }, new Object[] { row[13], row[15], row[16] });
		assertArrayEquals(new int[] { 12, 8 }, (int[]) row[14]);
		final BufferedImage decoded = ImageIO.read(jpeg);
		final BufferedImage image = load(jpeg, "JPEG image", "rawLinearImage");
		assertArrayEquals(decoded.getRaster().getPixels(0, 0, 12, 8, (int[]) null), image.getRaster().getPixels(0, 0, 12, 8, (int[]) null));
	}

	/** a Bayer mosaic: a gradient with the odd cells 500 brighter */
	private static int mosaic(int x, int y) {
		return 1000 + 37 * x + 11 * y + (x + y) % 2 * 500;
	}

	/**
	 * A Canon CR2 light opened with the lights button: the details come from its IFD 0, Exif and
	 * Canon MakerNote, and its raw data (IFD 3, a 14-bit lossless JPEG) decodes to the mosaic.
	 */
	@Test
	void canonRawLightIsListedAndItsRawDataDecodes() throws Exception {
		final File cr2 = dir.resolve("light.cr2").toFile();
		final ByteBuffer b = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
		b.put("II".getBytes()).putShort((short) 42).putInt(16).put("CR".getBytes()).putShort((short) 2).putInt(150);
		ifd(b, 16, 80, new int[][] { { 0x10F, 2, 6, 120 }, { 0x110, 2, 15, 130 }, { 0x8769, 4, 1, 200 } });
		b.position(120).put("Canon\0".getBytes()).position(130).put("Canon EOS 600D\0".getBytes());
		ifd(b, 80, 100, new int[][] { { 0x100, 3, 1, 8 } });
		ifd(b, 100, 150, new int[][] { { 0x100, 3, 1, 8 } });
		ifd(b, 200, 0, new int[][] { { 0x829A, 5, 1, 256 }, { 0x8827, 3, 1, 800 }, { 0x9003, 2, 20, 264 }, { 0x927C, 7, 30, 300 } });
		b.position(256).putInt(30).putInt(1).put("2026:12:12 21:30:00\0".getBytes());
		// MakerNote: colour space sRGB; sensor info: width, height, crop left, top, right, bottom
		ifd(b, 300, 0, new int[][] { { 0xB4, 3, 1, 1 }, { 0xE0, 3, 9, 400 } });
		b.position(400);
		for (int v : new int[] { 18, 64, 48, 0, 0, 0, 0, 63, 47 })
			b.putShort((short) v);
		// lossless JPEG: two Huffman tables (every difference class a 4-bit code), 14 bits, 64 x 48, one component
		b.position(600).put(new byte[] { -1, -40, -1, -60, 0, 66 });
		for (int t = 0; t < 2; t++) {
			b.put((byte) t);
			for (int l = 1; l <= 16; l++)
				b.put((byte) (l == 4 ? 15 : 0));
			for (int s = 0; s < 15; s++)
				b.put((byte) s);
		}
		b.put(new byte[] { -1, -61, 0, 11, 14, 0, 48, 0, 64, 1, 1, 0x11, 0, -1, -38, 0, 8, 1, 1, 0, 1, 0, 0 });
		long bits = 0;
		int n = 0;
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// the first column predicted from the row above (8192 for the first row), the others from the left
				final int d = mosaic(x, y) - (x > 0 ? mosaic(x - 1, y) : y > 0 ? mosaic(0, y - 1) : 8192);
				final int size = 32 - Integer.numberOfLeadingZeros(Math.abs(d));
				bits = bits << 4 | size;
				bits = bits << size | (d < 0 ? d - 1 : d) & (1 << size) - 1;
				for (n += 4 + size; n >= 8; n -= 8) {
					b.put((byte) (bits >> n - 8));
					if ((bits >> n - 8 & 0xFF) == 0xFF) b.put((byte) 0);
				}
			}
		}
		b.put((byte) (bits << 8 - n | 0xFF >> n)).put(new byte[] { -1, -39 });
		ifd(b, 150, 0, new int[][] { { 0x103, 3, 1, 6 }, { 0x111, 4, 1, 600 }, { 0x117, 4, 1, b.position() - 600 } });
		Files.write(cr2.toPath(), b.array());

		final Object[] row = open("OpenLights", cr2)[0];
		assertArrayEquals(new Object[] { 800.0, 30.0, "2026:12:12 21:30:00", "Canon EOS 600D", "14b CFA", "yes", "Canon CR2 image" },
				new Object[] { row[3], row[4], row[5], row[12], row[13], row[15], row[16] });
		assertArrayEquals(new int[] { 64, 48 }, (int[]) row[14]);
		final BufferedImage raw = load(cr2, "Canon CR2 image", "rawLinearImage");
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				assertEquals(mosaic(x, y), raw.getRaster().getSample(x, y, 0));
	}

	/** one TIFF IFD at the position: entries {tag, type, count, value or offset}, then the next IFD's offset */
	private static void ifd(ByteBuffer b, int position, int next, int[][] entries) {
		b.position(position).putShort((short) entries.length);
		for (int[] e : entries) {
			b.putShort((short) e[0]).putShort((short) e[1]).putInt(e[2]);
			if (e[1] == 3 && e[2] == 1) b.putShort((short) e[3]).putShort((short) 0);
			else b.putInt(e[3]);
		}
		b.putInt(next);
	}

	/**
	 * A Nikon NEF light (uncompressed 14-bit RGGB data in a sub-IFD) opened with the lights button
	 * is listed with its date, camera and CFA, and loads as its mosaic scaled to 16 bits, linear
	 * and for the viewer (debayered, the three channel levels 1.0).
	 */
	@Test
	void nikonRawLightIsListedAndLoads() throws Exception {
		final File nef = dir.resolve("light.nef").toFile();
		final ByteBuffer b = ByteBuffer.allocate(1024 + 2 * 64 * 48);
		b.put("MM".getBytes()).putShort((short) 42).putInt(8);
		ifd(b, 8, 0, new int[][] { { 0x10F, 2, 18, 300 }, { 0x110, 2, 12, 320 }, { 0x14A, 4, 1, 400 }, { 0x8769, 4, 1, 200 } });
		b.position(300).put("NIKON CORPORATION\0".getBytes()).position(320).put("NIKON D5100\0".getBytes());
		ifd(b, 200, 0, new int[][] { { 0x829A, 5, 1, 340 }, { 0x8827, 3, 1, 1600 }, { 0x9003, 2, 20, 348 } });
		b.position(340).putInt(120).putInt(1).put("2026:12:11 22:15:00\0".getBytes());
		ifd(b, 400, 0, new int[][] { { 0x100, 3, 1, 64 }, { 0x101, 3, 1, 48 }, { 0x102, 3, 1, 14 }, { 0x103, 3, 1, 1 },
				{ 0x106, 3, 1, 32803 }, { 0x111, 4, 1, 1024 }, { 0x117, 4, 1, 2 * 64 * 48 }, { 0x828E, 1, 4, 0x00010102 } });
		b.position(1024);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				b.putShort((short) mosaic(x, y));
		Files.write(nef.toPath(), b.array());

		final Object[] row = open("OpenLights", nef)[0];
		assertArrayEquals(new Object[] { 1600.0, 120.0, "2026:12:11 22:15:00", "NIKON D5100", "14b CFA", "yes", "Nikon NEF image" },
				new Object[] { row[3], row[4], row[5], row[12], row[13], row[15], row[16] });
		assertArrayEquals(new int[] { 64, 48 }, (int[]) row[14]);
		final BufferedImage raw = load(nef, "Nikon NEF image", "rawLinearImage");
		final BufferedImage shown = load(nef, "Nikon NEF image", "nonLinearImage");
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				assertEquals(4 * mosaic(x, y), raw.getRaster().getSample(x, y, 0));
		// a red cell inside the frame keeps its red sample
		assertEquals(4 * mosaic(10, 10), shown.getRaster().getSample(10, 10, 0));
	}

	/**
	 * Master bias, dark, flat and bad pixel map opened with their buttons are listed as masters and
	 * calibrate a light: (light - dark) / (flat at its level), the map's hot pixel replaced.
	 */
	@Test
	void loadedMastersCalibrateALight() throws Exception {
		final String[] commands = { "OpenMasterBiass", "OpenMasterDark", "OpenMasterFlat", "openBPM", "OpenLights" };
		final String[] types = { "master bias", "master dark", "master flat", "bad pixel map", null };
		final File[] files = new File[5];
		for (int t = 0; t < 5; t++) {
			final short[][] data = new short[256][256];
			for (int y = 0; y < 256; y++)
				for (int x = 0; x < 256; x++)
					data[y][x] = (short) new int[] { 1000, 1500, x < 128 ? 10000 : 20000, x == 100 && y == 100 ? 255 : 127,
							x == 100 && y == 100 ? 30000 : 4000 }[t];
			final BasicHDU<?> hdu = FitsFactory.hduFactory(data);
			// as the calibration saves its masters
			if (types[t] != null) hdu.addValue("CALFRAME", types[t], "");
			hdu.addValue("EXPTIME", t == 0 ? 0.001 : 60.0, "");
			final Fits f = new Fits();
			f.addHDU(hdu);
			files[t] = dir.resolve("frame" + t + ".fits").toFile();
			f.write(files[t]);
		}
		CalibrationTest.await(() -> WorkerPools.ready);
		SwingUtilities.invokeAndWait(() -> SessionData.clearArrays("1) LOAD: Clear"));
		for (int t = 0; t < 5; t++)
			assertTrue(((String) open(commands[t], files[t])[0][1]).startsWith(types[t] != null ? types[t] : "light"));
		TalbeVik.freeSpaceGb = 100;
		CalibrationTest.click("createCalibrationFrames");
		CalibrationTest.await(() -> CalibrationPanel.calibrationEnabled && row(files[4]) != null && ((String) row(files[4])[1]).endsWith(" CA"));
		assertTrue(((String) row(files[4])[1]).matches("light 1 +MB-1 +MD-1 +MF-1 +BPM-1 +CA"), (String) row(files[4])[1]);
		CalibrationTest.click("save calibrated lights");
		final File calibrated = dir.resolve("frame4-cal.fits").toFile();
		CalibrationTest.await(() -> WorkerPools.ready && row(calibrated) != null);
		try (Fits fits = new Fits(calibrated)) {
			final BasicHDU<?> hdu = fits.readHDU();
			final short[][] data = (short[][]) hdu.getKernel();
			for (int[] p : new int[][] { { 0, 0, 5000 }, { 100, 100, 5000 }, { 127, 30, 5000 }, { 128, 30, 2500 }, { 255, 255, 2500 } })
				assertEquals(p[2], data[p[1]][p[0]] * hdu.getBScale() + hdu.getBZero(), 1, "x " + p[0] + " y " + p[1]);
		}
	}

	/** the frame list row of the file, null if none */
	private static Object[] row(File file) {
		for (Object[] row : WorkerPools.frameRows != null ? WorkerPools.frameRows : new Object[0][])
			if (file.equals(row[2])) return row;
		return null;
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

	/** a colour image with an alpha channel is saved in the chosen colour space, its alpha kept */
	@Test
	void aColourImageWithAlphaIsSavedWithItsIccProfile() throws Exception {
		WorkerPools.workingDirectory = dir.toFile();
		final BufferedImage rgba = new BufferedImage(8, 5, BufferedImage.TYPE_4BYTE_ABGR);
		rgba.getRaster().setPixel(3, 2, new int[] { 200, 100, 50, 128 });
		final BufferedImage tiff = ImageIO.read(save("TIFF", 0, "sRGB v2.1", null, rgba, "alpha"));
		assertArrayEquals(new int[] { 200, 100, 50, 128 }, tiff.getRaster().getPixel(3, 2, (int[]) null));
	}

	private File save(String format, int quality, String bitDepth, String name) throws Exception {
		return save(format, quality, null, bitDepth, image(8, 5), name);
	}

	private File save(String format, int quality, String icc, String bitDepth, BufferedImage image, String name) throws Exception {
		final Object[] frame = new Object[47];
		frame[1] = image;
		// frame type, CFA pattern and instrument as the save image control gives them
		final FrameSaver saver = new FrameSaver(format, quality, icc, bitDepth, name, false, frame,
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
		// a file with the JPEG start marker whose image does not decode
		final File broken = dir.resolve("broken.jpg").toFile();
		Files.write(broken.toPath(), Arrays.copyOf(new byte[] { -1, -40, -1, -39 }, 32));
		final Object[] jpeg = new ImageInfo().loadImage(broken, ImageFormatDetector.detectFormat(broken));
		assertFalse((Boolean) jpeg[0]);
		assertTrue(((JTextArea) jpeg[1]).getText().contains("unsupported"));
	}
}
