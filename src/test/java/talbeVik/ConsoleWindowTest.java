/*
 * Tests the console window through the shared ConsolePanel held in TalbeVik's static fields, which
 * is opened once before the tests and closed after them. Each test writes through the static
 * ConsolePanel.writeLine and then polls the text area, because a written line does not have to
 * show at once.
 */
package talbeVik;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The console window as the configuration dialog opens it, with the log every part writes to it. */
class ConsoleWindowTest {

	/**
	 * Passed to the ConsolePanel constructor; the trimming test writes three times this many lines
	 * and expects at most this many to remain.
	 */
	static final int LINE_LIMIT = 40;

	@BeforeAll
	static void openConsole() {
		TalbeVik.consoleEnabled = true;
		TalbeVik.console = new ConsolePanel(LINE_LIMIT);
		TalbeVik.console.start();
	}

	/** As the configuration dialog turns it off. */
	@AfterAll
	static void closeConsole() {
		TalbeVik.consoleEnabled = false;
		TalbeVik.console.stop();
		TalbeVik.console = null;
	}

	@Test
	void aLineWrittenByAPartShowsInTheConsoleWindow() throws Exception {
		ConsolePanel.writeLine("2) CALIBRATE: starting data calibration");
		waitFor(() -> text().contains("2) CALIBRATE: starting data calibration"));
		assertTrue(TalbeVik.console.frame.isShowing());
	}

	@Test
	void aLongLogIsTrimmedFromItsOldestLines() throws Exception {
		// With a limit of 40, this writes 120 lines, numbered 0 to 119.
		for (int i = 0; i < 3 * LINE_LIMIT; i++) {
			ConsolePanel.writeLine("6) INTEGRATE: line " + i);
		}
		// The last line, 119, must show before the line count is checked.
		waitFor(() -> text().contains("6) INTEGRATE: line " + (3 * LINE_LIMIT - 1)));
		waitFor(() -> TalbeVik.console.consoleArea.getLineCount() <= LINE_LIMIT);
		assertFalse(text().contains("6) INTEGRATE: line 0" + System.lineSeparator()));
	}

	static String text() {
		// A text area that is still null reads as empty, so waitFor keeps polling instead of
		// throwing.
		return TalbeVik.console.consoleArea == null ? "" : TalbeVik.console.consoleArea.getText();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, so a condition gets about 5 seconds before the
		// final assertion fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
