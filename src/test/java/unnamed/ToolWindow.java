package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import talbeVik.TalbeVik;

/**
 * The main window as a user runs the tools: started by AppStarter, a work directory chosen, the tools
 * tab open; show() double clicks a 16 bits RGB light (sky gradient, orange cast,
 * vignetting, stars) in the frame list.
 */
final class ToolWindow {

	static final int WIDTH = 240;
	static final int HEIGHT = 180;
	static DialogDriver dialogs;
	static File work;
	static File data;
	static File light;

	static void start() throws Exception {
		// The driver starts before the window, so dialogs shown at start-up are answered too.
		dialogs = new DialogDriver();
		// one start per run: the suite's other classes may have started the program already
		if (!TalbeVik.mainWindow.isShowing()) {
			// AppStarter's constructor is not reached directly, so it is opened by reflection and
			// run on the event thread.
			Constructor<?> starter = Class.forName("talbeVik.AppStarter").getDeclaredConstructor();
			starter.setAccessible(true);
			SwingUtilities.invokeAndWait((Runnable) starter.newInstance());
		}
		work = Files.createTempDirectory("tools-work").toFile();
		data = Files.createTempDirectory("tools-data").toFile();
		// the work directory as its button's chooser sets it
		TalbeVik.workingDirectory = work;
		// All three flags are set together, as the chooser leaves them.
		TalbeVik.hasWorkingDir = TalbeVik.workingDirSet = AppSettings.workingDirectoryChosen = true;
		light = writeLight();
		// Open the tab whose scroll pane holds the tool container.
		SwingUtilities.invokeAndWait(() -> TalbeVik.workflowTabs
				.setSelectedIndex(TalbeVik.workflowTabs.indexOfComponent(SwingUtilities.getAncestorOfClass(
						javax.swing.JScrollPane.class, TalbeVik.toolContainer.getParent()))));
	}

	/** Stops answering, so that the suite's later classes get their own dialogs. */
	static void stop() {
		dialogs.interrupt();
	}

	/** The file double clicked in the frame list, shown once the viewer has drawn it. */
	static void show(File file) throws Exception {
		// The frame shown before is kept, so the wait can tell when a new one has replaced it.
		Object[] old = PreviewStretchWorker.frameData;
		// Only the cells the viewer reads are set: tick, name, file and format in slot 16.
		Object[] row = new Object[TalbeVik.frameTableColumns.length];
		row[0] = true;
		row[1] = TalbeVik.keywords[0] + " 1";
		row[2] = file;
		row[16] = ImageFormatDetector.detectFormat(file);
		WorkerPools.frameRows = new Object[][] { row };
		SwingUtilities.invokeAndWait(() -> {
			WorkerPools.frameTableView.setModel(new ResultTableModel(WorkerPools.frameRows, TalbeVik.frameTableColumns));
			Rectangle cell = WorkerPools.frameTableView.getCellRect(0, 2, true);
			// Column 2 holds the file, and click count 2 makes this a double click.
			WorkerPools.frameTableView.dispatchEvent(new MouseEvent(WorkerPools.frameTableView, MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		// The frame must be new, belong to this file, be fully stretched and be drawn at WIDTH.
		waitFor(() -> PreviewStretchWorker.frameData != old && file.equals(PreviewStretchWorker.imageFile)
				&& PreviewStretchWorker.finished
				&& WorkerPools.previewWorker.isDone() && ImageViewPanel.imageWidth == WIDTH);
	}

	private static File writeLight() throws Exception {
		ComponentColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		BufferedImage image = new BufferedImage(model, model.createCompatibleWritableRaster(WIDTH, HEIGHT), false,
				new Hashtable<>());
		Random random = new Random(3);
		double[][] stars = new double[30][];
		for (int i = 0; i < stars.length; i++)
			stars[i] = new double[] { 30 + random.nextInt(WIDTH - 60), 30 + random.nextInt(HEIGHT - 60),
					4000 + random.nextInt(20000), 0.8 + 0.4 * random.nextDouble() };
		double[] cast = { 1.2, 1.0, 0.8 };
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++) {
				// r2 is 0 at the centre and 2 in the corners, so vignetting dims corners to 1 -
				// 0.24 = 0.76.
				double r2 = Math.pow(2.0 * x / WIDTH - 1, 2) + Math.pow(2.0 * y / HEIGHT - 1, 2);
				for (int b = 0; b < 3; b++) {
					// The sky rises from 3000 at the top left to 3000 + 8 * 239 + 4 * 179 = 5628
					// at the bottom right.
					double v = 3000 + 8 * x + 4 * y + 20 * random.nextGaussian();
					for (double[] s : stars)
						v += s[2] * (b == 0 ? s[3] : b == 2 ? 2 - s[3] : 1)
								* Math.exp(-((x - s[0]) * (x - s[0]) + (y - s[1]) * (y - s[1])) / 5.0);
					// The cast then scales red by 1.2 and blue by 0.8. Values are clamped to the
					// 16-bit maximum.
					image.getRaster().setSample(x, y, b, (int) Math.min(65535, v * cast[b] * (1 - 0.12 * r2)));
				}
			}
		File file = new File(data, "light.tif");
		ImageIO.write(image, "tiff", file);
		return file;
	}

	/** Presses the control with this action command, as the user clicks it, after pending events. */
	static void click(String command) throws Exception {
		AtomicReference<AbstractButton> button = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> button.set(find(TalbeVik.mainWindow.getContentPane(), command)));
		if (button.get() == null)
			fail("no control " + command);
		// invokeLater returns at once, so a click whose handler waits on a dialog does not block
		// the test.
		SwingUtilities.invokeLater(button.get()::doClick);
	}

	/** The last showing button with this command (a window built twice in one run adds its own). */
	static AbstractButton find(Component c, String command) {
		AbstractButton found = c instanceof AbstractButton && c.isShowing()
				&& command.equals(((AbstractButton) c).getActionCommand()) ? (AbstractButton) c : null;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton last = find(child, command);
				// A later match replaces an earlier one, so the last button in tree order wins.
				found = last != null ? last : found;
			}
		return found;
	}

	/** A box dragged with the mouse on the shown image, from pixel (x0, y0) to (x1, y1). */
	static void drag(int x0, int y0, int x1, int y1) throws Exception {
		// the viewer has laid out and drawn the image at its present size
		waitFor(() -> !AppState.reloadRequested & !AppState.redrawRequested & !AppState.scaleChanged
				& AppState.renderEnabled & WorkerPools.previewWorker.isDone());
		// The flags can clear before the panel has painted, so there is a short extra wait.
		Thread.sleep(200);
		Component c = WorkerPools.imagePanel;
		double scale = ImageViewPanel.fitScale * AppState.userZoom;
		// An image smaller than the viewport is centred, so its pixels start at this offset.
		int left = Math.max(0, (ImageViewPanel.viewportWidth - ImageViewPanel.displayWidth) / 2);
		int top = Math.max(0, (ImageViewPanel.viewportHeight - ImageViewPanel.displayHeight) / 2);
		// Image pixels map to panel points by the fit scale times the user zoom, rounded up.
		int[] p = { left + (int) Math.ceil(x0 * scale), top + (int) Math.ceil(y0 * scale),
				left + (int) Math.ceil(x1 * scale), top + (int) Math.ceil(y1 * scale) };
		long now = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, p[0], p[1], 1,
					false, MouseEvent.BUTTON1));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, p[2], p[3], 1,
					false, MouseEvent.BUTTON1));
		});
		// the selection loop takes the press and drag before the release, as with a hand on the mouse
		Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now + 50, 0, p[2],
				p[3], 1, false, MouseEvent.BUTTON1)));
		Thread.sleep(100);
	}

	/** The image of the frame shown in the viewer. */
	static BufferedImage shown() {
		return (BufferedImage) PreviewStretchWorker.frameData[1];
	}

	/** The median of band b in the 9 x 9 pixels around (x, y): the sky level there. */
	static double level(BufferedImage image, int x, int y, int b) {
		// (x, y) must lie at least 4 pixels inside the image, otherwise the raster throws.
		double[] v = image.getRaster().getSamples(x - 4, y - 4, 9, 9, b, (double[]) null);
		Arrays.sort(v);
		// This is the middle of 81 sorted values, index 40.
		return v[v.length / 2];
	}

	/** The file is written: there, and its size still for half a second. */
	static void written(File file) throws InterruptedException {
		waitFor(() -> {
			long now = file.length();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// An interrupted sleep counts as not written yet, so the wait goes on.
				return false;
			}
			// An empty file or a changing size means the writer is not done.
			return now > 0 && now == file.length();
		});
	}

	/** The tool controls are enabled again: the last job has ended. */
	static boolean toolsIdle() {
		AbstractButton button = find(TalbeVik.mainWindow.getContentPane(), "removeLP");
		// The tool buttons are disabled while a job runs, so this one being enabled marks the end.
		return button != null && button.isEnabled() && WorkerPools.previewWorker.isDone();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1200 tries 50 ms apart give the condition at least 60 seconds.
		for (int i = 0; i < 1200; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
