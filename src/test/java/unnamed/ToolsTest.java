/*
 * Tests that drive the running application window through ToolWindow's helpers. The window starts
 * once for the class, and before each test it shows the light image again and clears the preset
 * dialog answers. Each test presets answers keyed by asker name, clicks named controls and waits
 * until the workers are idle. It then reads the FITS or TIFF file that was written and compares
 * its sizes and samples with the light image decoded at start.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ToolWindow.HEIGHT;
import static unnamed.ToolWindow.WIDTH;
import static unnamed.ToolWindow.click;
import static unnamed.ToolWindow.dialogs;
import static unnamed.ToolWindow.drag;
import static unnamed.ToolWindow.level;
import static unnamed.ToolWindow.shown;
import static unnamed.ToolWindow.toolsIdle;
import static unnamed.ToolWindow.waitFor;
import static unnamed.ToolWindow.work;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import talbeVik.TalbeVik;

/**
 * Jobs 14 to 19 from the tools tab and the viewer's controls on the shown light: colour and tone, crop,
 * rotate and resize, batch modify, channels, save.
 */
class ToolsTest {

	/**
	 * Reference pixels decoded once from the light file. Every check of a saved output compares
	 * against its raster.
	 */
	private static BufferedImage light;

	@BeforeAll
	static void start() throws Exception {
		ToolWindow.start();
		light = ImageIO.read(ToolWindow.light);
	}

	@AfterAll
	static void stop() {
		ToolWindow.stop();
	}

	@BeforeEach
	void showLight() throws Exception {
		ToolWindow.show(ToolWindow.light);
		// Answers set by one test would otherwise answer the next test's dialogs.
		dialogs.answers.clear();
	}

	/** A saved FITS file: its sizes [bands, height, width] and its first HDU's data. */
	private static BasicHDU<?> fits(File file) throws Exception {
		try (Fits fits = new Fits(file)) {
			BasicHDU<?> hdu = fits.readHDU();
			// Reads the data while the Fits stream is still open, because try-with-resources
			// closes it on return and callers use getKernel afterwards.
			hdu.getKernel();
			return hdu;
		}
	}

	/**
	 * Depth-first walk that includes c itself, so results come in containment order; callers that
	 * take get(0) or the last element rely on that order.
	 */
	private static <T extends Component> List<T> all(Component c, Class<T> type, List<T> into) {
		if (type.isInstance(c))
			into.add(type.cast(c));
		if (c instanceof java.awt.Container)
			for (Component child : ((java.awt.Container) c).getComponents())
				all(child, type, into);
		return into;
	}

	/** The viewer's DDP, invert and gamma reset change what is shown; selective colour saves its result. */
	@Test
	void colourAndToneChangeTheShownImage() throws Exception {
		BufferedImage[] shownNow = new BufferedImage[1];
		// The one-element array lets the lambda keep the image it last saw. The wait needs both a
		// non-null image and a finished preview worker.
		waitFor(() -> (shownNow[0] = ImageViewPanel.sourceImage) != null && WorkerPools.previewWorker.isDone());
		BufferedImage stretched = shownNow[0];
		// Band 1 at (60, 40) of the stretched preview, kept so the toggle can be checked both
		// ways.
		int sample = stretched.getRaster().getSample(60, 40, 1);
		click("useDDP");
		// Waits for a different image object by identity, not for changed pixels.
		waitFor(() -> (shownNow[0] = ImageViewPanel.sourceImage) != stretched && shownNow[0] != null
				&& WorkerPools.previewWorker.isDone());
		BufferedImage plain = shownNow[0];
		assertNotEquals(sample, plain.getRaster().getSample(60, 40, 1));
		click("useDDP");
		waitFor(() -> (shownNow[0] = ImageViewPanel.sourceImage) != plain && shownNow[0] != null
				&& WorkerPools.previewWorker.isDone());
		// Toggling DDP twice must give back the very same sample.
		assertEquals(sample, shownNow[0].getRaster().getSample(60, 40, 1));

		ControlPanel panel = PreviewStretchWorker.ddpSettings;
		// Moving the slider to its maximum first makes the reset to 2000 observable.
		SwingUtilities.invokeAndWait(() -> panel.gammaSlider.setValue(panel.gammaSlider.getMaximum()));
		click("resetGammaValue");
		waitFor(() -> panel.gammaSlider.getValue() == 2000);

		// The name answer makes the tool write selective.fits in the work folder.
		dialogs.answers.put("FileNameAskerPanel", "selective");
		click("selectiveColor");
		waitFor(() -> TalbeVik.toolScrollPane.isShowing() && ControlPanel2.toolPanel != null);
		ColorBalancePanel colours = ControlPanel2.toolPanel;
		SwingUtilities.invokeAndWait(() -> colours.satSliders[0].setValue(colours.satSliders[0].getMaximum()));
		click("create");
		File saved = new File(work, "selective.fits");
		ToolWindow.written(saved);
		click("cancel");
		waitFor(() -> toolsIdle());
		// The first axis is the band count, so 3 means a colour result.
		assertEquals(3, fits(saved).getAxes()[0]);
	}

	/** The crop keeps the box dragged on the image while its options show; the frame list comes back. */
	@Test
	void cropKeepsTheDraggedBox() throws Exception {
		dialogs.answers.put("FileTypeAsker", "FITS");
		click("batchCrop");
		waitFor(() -> TalbeVik.optionsScrollPane.isShowing());
		assertTrue(WorkerPools.imagePanel.isShowing());
		// The drag from (40, 30) to (200, 150) spans 160 by 120, which gives axes [3, 120, 160].
		drag(40, 30, 200, 150);
		click("crop Ok");
		File saved = new File(work, "light-mod.fits");
		waitFor(() -> saved.length() > 0 && toolsIdle());
		BasicHDU<?> hdu = fits(saved);
		assertTrue(saved.delete());
		assertArrayEquals(new int[] { 3, 120, 160 }, hdu.getAxes());
		short[][][] data = (short[][][]) hdu.getKernel();
		BufferedImage green = new BufferedImage(160, 120, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 160; x++)
				green.getRaster().setSample(x, y, 0, data[1][y][x] + 32768);
		// Crop pixel (70, 50) comes from source pixel (110, 80), within 20 levels.
		assertEquals(level(light, 40 + 70, 30 + 50, 1), level(green, 70, 50, 0), 20);
		assertTrue(TalbeVik.frameTableView.isShowing());
	}

	/** A quarter turn clockwise swaps width and height and moves pixel (x, y) to (height - 1 - y, x). */
	@Test
	void rotationByNinetyDegrees() throws Exception {
		dialogs.answers.put("FileTypeAsker", "FITS");
		click("batchRotateResize");
		waitFor(() -> TalbeVik.optionsScrollPane.isShowing());
		// The angle slider is taken to be the first JSlider in the options, in walk order.
		JSlider angle = all(TalbeVik.optionsScrollPane, JSlider.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeAndWait(() -> angle.setValue(90));
		click("Ok");
		// The tool names the output after its settings: 90 degrees clockwise at scale 1.0.
		File saved = new File(work, "light--90degCW-1.0x-l3N.fits");
		waitFor(() -> saved.length() > 0 && toolsIdle());
		BasicHDU<?> hdu = fits(saved);
		assertArrayEquals(new int[] { 3, WIDTH, HEIGHT }, hdu.getAxes());
		short[][][] data = (short[][][]) hdu.getKernel();
		// Source (70, 40) lands at row 70, column HEIGHT - 41 in band 0, by the rule (x, y) to
		// (height - 1 - y, x).
		assertEquals(light.getRaster().getSample(70, 40, 0), data[0][70][HEIGHT - 1 - 40] + 32768, 1);
		assertTrue(TalbeVik.frameTableView.isShowing());
	}

	/** Batch modify's add data adds the amount typed to every sample. */
	@Test
	void addDataRaisesEverySample() throws Exception {
		dialogs.answers.put("FileTypeAsker", "FITS");
		click("batchCrop");
		waitFor(() -> TalbeVik.optionsScrollPane.isShowing());
		// The add-data amount is taken to be the last text field in walk order.
		List<JTextField> fields = all(TalbeVik.optionsScrollPane, JTextField.class, new ArrayList<>());
		SwingUtilities.invokeAndWait(() -> fields.get(fields.size() - 1).setText("100"));
		click("add data");
		File saved = new File(work, "light-mod.fits");
		waitFor(() -> saved.length() > 0 && toolsIdle());
		short[][][] data = (short[][][]) fits(saved).getKernel();
		assertTrue(saved.delete());
		for (int b = 0; b < 3; b++)
			assertEquals(light.getRaster().getSample(30, 20, b) + 100, data[b][20][30] + 32768, 1);
	}

	/** Batch modify's undebayer with the RGGB pattern writes a one band mosaic: each site keeps its colour. */
	@Test
	void undebayerWritesAnRggbMosaic() throws Exception {
		dialogs.answers.put("FileTypeAsker", "FITS");
		click("batchCrop");
		waitFor(() -> TalbeVik.optionsScrollPane.isShowing());
		javax.swing.JCheckBox undebayer = all(TalbeVik.optionsScrollPane, javax.swing.JCheckBox.class, new ArrayList<>())
				.stream().filter(box -> "undebayer".equals(box.getText())).findFirst().get();
		SwingUtilities.invokeAndWait(undebayer::doClick);
		click("undebayer");
		File saved = new File(work, "light-mod.fits");
		waitFor(() -> saved.length() > 0 && toolsIdle());
		BasicHDU<?> hdu = fits(saved);
		assertTrue(saved.delete());
		assertArrayEquals(new int[] { HEIGHT, WIDTH }, hdu.getAxes());
		assertEquals("RGGB", hdu.getHeader().getStringValue("CFAIMAGE"));
		short[][] data = (short[][]) hdu.getKernel();
		// In RGGB, even x on an even row is red (band 0), odd x there and even x on an odd row are
		// green, and odd x on an odd row is blue; (60, 40) to (61, 41) covers one cell.
		for (int[] site : new int[][] { { 60, 40, 0 }, { 61, 40, 1 }, { 60, 41, 1 }, { 61, 41, 2 } })
			assertEquals(light.getRaster().getSample(site[0], site[1], site[2]), data[site[1]][site[0]] + 32768, 1);
	}

	/** Four mono frames are added, one is removed again, and the three left combine into RGB. */
	@Test
	void monoChannelsCombineIntoRgb() throws Exception {
		File[] mono = new File[4];
		for (int c = 0; c < 4; c++) {
			BufferedImage band = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_USHORT_GRAY);
			band.getRaster().setSamples(0, 0, WIDTH, HEIGHT, 0,
					light.getRaster().getSamples(0, 0, WIDTH, HEIGHT, Math.min(c, 2), (int[]) null));
			mono[c] = new File(ToolWindow.data, "mono-" + "rgbx".charAt(c) + ".tif");
			ImageIO.write(band, "tiff", mono[c]);
		}
		dialogs.answers.put("FilterNamePanel", "custom");
		dialogs.answers.put("mono-r", "Red");
		dialogs.answers.put("mono-g", "Green");
		dialogs.answers.put("mono-b", "Blue");
		dialogs.answers.put("FileNameAskerPanel", "combined");
		// The file chooser answers with these four files when add is clicked.
		dialogs.files = mono;
		click("RGB combine / channel ratios");
		waitFor(() -> TalbeVik.toolHolderPanel.isShowing());
		RatioPanel ratios = (RatioPanel) TalbeVik.toolHolderPanel.getComponent(0);
		click("add");
		waitFor(() -> ratios.selectedData.size() == 4);
		// Cleared so later dialogs do not pick the same files again.
		dialogs.files = null;
		for (Object channel : ratios.selectedData)
			if (((String) ((Object[]) channel)[1]).startsWith("mono-x"))
				dialogs.answers.put("ChannelRemovePanel", (String) ((Object[]) channel)[1]);
		click("remove");
		waitFor(() -> ratios.selectedData.size() == 3);
		click("create");
		File saved = new File(work, "combined.fits");
		ToolWindow.written(saved);
		click("cancel");
		waitFor(() -> toolsIdle());
		// The combined file holds floats scaled to 0..1, so a level is 65535 times its value.
		float[][][] rgb = (float[][][]) fits(saved).getKernel();
		// red as loaded; green and blue as loaded plus an offset of their own
		assertEquals(light.getRaster().getSample(50, 60, 0) / 65535.0, rgb[0][60][50], 1e-4);
		for (int b = 1; b < 3; b++)
			assertEquals(light.getRaster().getSample(200, 150, b) - light.getRaster().getSample(50, 60, b),
					65535.0 * (rgb[b][150][200] - rgb[b][60][50]), 1);
	}

	/** Saved as a 16 bits TIFF through the type, profile and depth askers: the shown image's sizes and levels. */
	@Test
	void imageIsSavedAsTiff() throws Exception {
		dialogs.answers.put("FileNameAskerPanel", "saved");
		dialogs.answers.put("FileTypeAsker", "TIFF");
		dialogs.answers.put("IccProfileAsker", "sRGB v2.1");
		dialogs.answers.put("TiffBitDepthAsker", "16 bits integers");
		click("saveImage");
		File saved = new File(work, "saved.tiff");
		waitFor(() -> saved.length() > 0 && toolsIdle());
		BufferedImage image = ImageIO.read(saved);
		assertEquals(WIDTH, image.getWidth());
		assertEquals(HEIGHT, image.getHeight());
		// Band 0 must use 16 bits, matching the depth answer.
		assertEquals(16, image.getColorModel().getComponentSize(0));
		for (int b = 0; b < 3; b++)
			assertEquals(level(shown(), 50, 60, b) / level(shown(), 100, 100, b),
					level(image, 50, 60, b) / level(image, 100, 100, b), 0.01);
	}
}
