package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.ToolWindow.HEIGHT;
import static unnamed.ToolWindow.WIDTH;
import static unnamed.ToolWindow.click;
import static unnamed.ToolWindow.dialogs;
import static unnamed.ToolWindow.drag;
import static unnamed.ToolWindow.level;
import static unnamed.ToolWindow.shown;
import static unnamed.ToolWindow.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import talbeVik.TalbeVik;

/**
 * Jobs 10 to 13 from the tools tab on the shown light: light pollution, background calibration, star
 * colour calibration and vignetting, each with its boxes dragged on the image, calculated, and saved.
 */
class BackgroundToolsTest {

	@BeforeAll
	static void start() throws Exception {
		ToolWindow.start();
	}

	@AfterAll
	static void stop() {
		ToolWindow.stop();
	}

	@BeforeEach
	void showLight() throws Exception {
		ToolWindow.show(ToolWindow.light);
	}

	/** A grid of 5 x 4 boxes of 22 x 22 pixels over the image. */
	private static void grid() throws Exception {
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 4; j++) {
				// x runs from 4 to WIDTH - 26 in four steps and y from 4 to HEIGHT - 26 in three,
				// so the last 22-pixel box ends 4 pixels inside the image.
				int x = 4 + i * (WIDTH - 30) / 4;
				int y = 4 + j * (HEIGHT - 30) / 3;
				drag(x, y, x + 22, y + 22);
			}
	}

	/**
	 * Runs an area tool as the user does: yes to the current image, the boxes (or one box over the
	 * stars) dragged once the selection waits for them, calculate, then OK & SAVE as FITS under name.
	 */
	private static BufferedImage run(String command, String name, boolean stars) throws Exception {
		BufferedImage before = shown();
		// Copied before the command runs, so the returned image holds the unprocessed values.
		BufferedImage copy = copy(before);
		dialogs.answers.put("FileNameAskerPanel", name);
		dialogs.answers.put("FileTypeAsker", "FITS");
		click(command);
		waitFor(() -> TalbeVik.taskScrollPane.isShowing()
				&& Arrays.asList(WorkerPools.imagePanel.getMouseListeners()).contains(AppState.mouseHandler));
		Thread.sleep(300);
		if (stars)
			drag(20, 20, WIDTH - 20, HEIGHT - 20);
		else
			grid();
		calculate();
		click("Ok");
		File saved = new File(ToolWindow.work, name + ".fits");
		// The result counts as done only when the file is written, a new image object is shown and
		// the tools are idle.
		waitFor(() -> saved.length() > 0 && shown() != before && ToolWindow.toolsIdle());
		return copy;
	}

	/** The image's values as they stand now: the tools work on the shown data in place. */
	private static BufferedImage copy(BufferedImage image) {
		return new BufferedImage(image.getColorModel(), image.copyData(null), false, null);
	}

	/** Calculate, until its bar is full: OK waits on the calculation from the event thread. */
	private static void calculate() throws Exception {
		TaskPanel panel = (TaskPanel) TalbeVik.taskScrollPane.getViewport().getView();
		click("calculate");
		waitFor(() -> panel.progressBar.getValue() == 100 && WorkerPools.previewWorker.isDone());
	}

	/** The light pollution gradient goes: the sky is level from corner to corner; undo drops a box. */
	@Test
	void lightPollutionIsRemoved() throws Exception {
		BufferedImage before = shown();
		BufferedImage copy = copy(before);
		dialogs.answers.put("FileNameAskerPanel", "lp");
		dialogs.answers.put("FileTypeAsker", "FITS");
		click("removeLP");
		waitFor(() -> Arrays.asList(WorkerPools.imagePanel.getMouseListeners()).contains(AppState.mouseHandler));
		Thread.sleep(300);
		grid();
		drag(30, 30, 52, 52);
		// The 20 grid boxes plus the one extra; undo removes the last box, leaving 20.
		assertEquals(21, WorkerPools.areaBoxes.size());
		click("undoCrop");
		waitFor(() -> WorkerPools.areaBoxes.size() == 20);
		calculate();
		click("Ok");
		waitFor(() -> new File(ToolWindow.work, "lp.fits").length() > 0 && shown() != before && ToolWindow.toolsIdle());
		// Green band (1) between opposite corners, 10 pixels in. The input must slope by more than
		// 1500, and less than a tenth of that may remain.
		double gradient = level(copy, WIDTH - 10, HEIGHT - 10, 1) - level(copy, 10, 10, 1);
		double left = level(shown(), WIDTH - 10, HEIGHT - 10, 1) - level(shown(), 10, 10, 1);
		assertTrue(gradient > 1500, "gradient " + gradient);
		assertTrue(Math.abs(left) < 0.1 * gradient, "left " + left);
	}

	/** The background turns grey, then the star colours are calibrated and the result saved. */
	@Test
	void backgroundThenStarColoursAreCalibrated() throws Exception {
		BufferedImage before = run("backgroundCalibration", "bg", false);
		// The input background is 1.2 times as red as green at (10, 90). Afterwards red and blue
		// (b = 0 and 2) must match green within 0.02.
		assertEquals(1.2, level(before, 10, 90, 0) / level(before, 10, 90, 1), 0.02);
		for (int b = 0; b < 3; b += 2)
			assertEquals(1, level(shown(), 10, 90, b) / level(shown(), 10, 90, 1), 0.02);

		BufferedImage background = run("starColorCalibration", "stars", true);
		assertNotSame(background, shown());
		// Larger than three 16-bit planes of the image, so the file holds a full colour frame.
		assertTrue(new File(ToolWindow.work, "stars.fits").length() > 3 * WIDTH * HEIGHT * 2);
	}

	/** The vignetting model brings the corners up toward the centre's level. */
	@Test
	void vignettingIsCorrected() throws Exception {
		BufferedImage before = run("correctVignetting", "vignetting", false);
		double[] ratio = new double[2];
		for (int k = 0; k < 2; k++) {
			BufferedImage image = k == 0 ? before : shown();
			// Corner levels over levels near the top centre; the correction must raise this ratio
			// by more than 0.03.
			ratio[k] = (level(image, 10, 10, 1) + level(image, WIDTH - 10, 10, 1))
					/ (level(image, WIDTH / 2 - 10, 10, 1) + level(image, WIDTH / 2 + 10, 10, 1));
		}
		assertTrue(ratio[1] > ratio[0] + 0.03, Arrays.toString(ratio));
	}
}
