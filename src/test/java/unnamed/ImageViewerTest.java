package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/**
 * Job 4: a frame double clicked in the frame list shows in the main window's image viewer,
 * stretched by the preview filter, zoomed.
 */
class ImageViewerTest {

	@BeforeAll
	static void showFrame() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// the window starts its own viewer: one left by an earlier test class is stopped
			if (WorkerPools.imagePanel != null)
				WorkerPools.imagePanel.running = false;
			WorkerPools.imagePanel = null;
			new TalbeVik();
			// the viewer exists before a frame is shown: clear, scale to fit and the tools use it
			assertNotNull(WorkerPools.imagePanel);
			// the stretch preset the window starts with, whatever earlier test classes left
			PreviewStretchWorker.stretchPresetBox.setSelectedItem("15% BG, 3 sigma, 2,5% base");
			TalbeVik.mainWindow.setVisible(true);
		});
		// a 16 bits light frame: a left to right gradient with some texture
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 400; x++)
				image.getRaster().setSample(x, y, 0, 2000 + 150 * x + (7 * x + 13 * y) % 97);
		// saved as a TIFF file, listed in the frame list and double clicked there
		File file = File.createTempFile("light", ".tif");
		file.deleteOnExit();
		ImageIO.write(image, "tiff", file);
		// the frame list updates that earlier test classes started are over
		waitFor(() -> WorkerPools.ready);
		Object[] row = new Object[TalbeVik.frameTableColumns.length];
		row[0] = true;
		row[1] = TalbeVik.keywords[0] + " 1";
		row[2] = file;
		row[16] = ImageFormatDetector.detectFormat(file);
		WorkerPools.frameRows = new Object[][] { row };
		// auto DDP off, as its check box leaves it: the panel's own levels stretch the frame
		PreviewStretchWorker.showOnFlagP = false;
		SwingUtilities.invokeAndWait(() -> {
			WorkerPools.frameTableView.setModel(new ResultTableModel(WorkerPools.frameRows, TalbeVik.frameTableColumns));
			Rectangle cell = WorkerPools.frameTableView.getCellRect(0, 2, true);
			WorkerPools.frameTableView.dispatchEvent(new MouseEvent(WorkerPools.frameTableView, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		// drawn from this frame: a preview of an earlier frame that this one cancels also ends finished
		waitFor(() -> file.equals(PreviewStretchWorker.imageFile) && PreviewStretchWorker.finished
				&& WorkerPools.imagePanel.displayImage != null
				&& WorkerPools.imagePanel.displayImage.getWidth() == image.getWidth() && idle());
	}

	@Test
	void shownFrameFollowsTheBlackPointSlider() throws Exception {
		assertTrue(WorkerPools.imagePanel.isShowing());
		// the filter panel is put back beside the image on the event thread
		waitFor(() -> PreviewStretchWorker.ddpSettings.isShowing());
		// the histogram of the shown part of the frame is put beside it
		waitFor(() -> WorkerPools.histogramPanel.isShowing());
		BufferedImage shown = ImageViewPanel.sourceImage;
		int level = shown.getRaster().getSample(200, 150, 0);
		ControlPanel panel = PreviewStretchWorker.ddpSettings;
		double black = panel.getBlackPoint();
		SwingUtilities.invokeAndWait(() -> panel.brightnessSlider.setValue(panel.brightnessSlider.getMaximum()));
		waitFor(() -> ImageViewPanel.sourceImage != null && ImageViewPanel.sourceImage != shown && idle());
		assertTrue(panel.getBlackPoint() > black);
		assertTrue(ImageViewPanel.sourceImage.getRaster().getSample(200, 150, 0) < level);
	}

	@Test
	void noStretchPresetShowsTheDataAsIs() throws Exception {
		BufferedImage shown = ImageViewPanel.sourceImage;
		SwingUtilities.invokeAndWait(() -> PreviewStretchWorker.stretchPresetBox.setSelectedItem("no stretch (data as is)"));
		waitFor(() -> ImageViewPanel.sourceImage != null && ImageViewPanel.sourceImage != shown && idle());
		BufferedImage plain = ImageViewPanel.sourceImage;
		SwingUtilities.invokeAndWait(() -> PreviewStretchWorker.stretchPresetBox.setSelectedItem("15% BG, 3 sigma, 2,5% base"));
		waitFor(() -> ImageViewPanel.sourceImage != null && ImageViewPanel.sourceImage != plain && idle());
		// the frame's own level at (200, 150): black point 0, white point the maximum, gamma 1
		assertEquals(2000 + 150 * 200 + (7 * 200 + 13 * 150) % 97, plain.getRaster().getSample(200, 150, 0), 1);
	}

	@Test
	void zoomChangesTheScaleAndScaleToFitRestoresIt() throws Exception {
		int fitWidth = ImageViewPanel.displayWidth;
		click(MouseEvent.BUTTON1);
		waitFor(() -> AppState.userZoom > 1 && idle());
		assertTrue(ImageViewPanel.displayWidth > fitWidth);
		double zoomedIn = AppState.userZoom;
		click(MouseEvent.BUTTON3);
		waitFor(() -> AppState.userZoom < zoomedIn && idle());
		click(MouseEvent.BUTTON1);
		waitFor(() -> AppState.userZoom > 1 && idle());
		SwingUtilities.invokeAndWait(() -> TalbeVik.scaleToFitToggle.doClick());
		assertEquals(1.0, AppState.userZoom);
		waitFor(() -> ImageViewPanel.displayWidth == fitWidth);
	}

	/** A click in the image, as ImageViewPanel receives it. */
	private static void click(int button) throws Exception {
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		SwingUtilities.invokeAndWait(() -> WorkerPools.imagePanel.dispatchEvent(new MouseEvent(WorkerPools.imagePanel,
				MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), mask, 100, 80, 1, false, button)));
	}

	/** The viewer has rendered and no zoom or filter is running. */
	private static boolean idle() {
		return !AppState.reloadRequested & !AppState.redrawRequested & !AppState.scaleChanged
				& !WorkerPools.imagePanel.clickBusy & AppState.renderEnabled & WorkerPools.previewWorker.isDone();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
