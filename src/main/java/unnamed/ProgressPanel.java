package unnamed;

import java.awt.Component;

/**
 * The progress window of a long task (a ConsolePanel), under the names its callers use for it.
 * progressMonitor holds the window of the task that runs now.
 */
public class ProgressPanel extends ConsolePanel {

	/**
	 * Static, so only one task window is held at a time.
	 */
	public static ProgressPanel progressMonitor;

	/** Delay before the window shows when the caller gives no delay in milliseconds. */
	static final long DEFAULT_DELAY_MILLIS = 250;

	/**
	 * As ConsolePanel; parent is used when it is a component, delay when it is a number of
	 * milliseconds.
	 */
	public ProgressPanel(Object parent, String frameTitle, String taskString, boolean embedded,
			boolean withConsole, Object delay) {
		super(parent instanceof Component ? (Component) parent : null, frameTitle, taskString,
				embedded, withConsole,
				delay instanceof Number ? ((Number) delay).longValue() : DEFAULT_DELAY_MILLIS);
	}

	/**
	 * setValue, updateProgress and setProgressValue are the same call under different names.
	 */
	public void setValue(int progress) {
		setProgress(progress);
	}

	public void updateProgress(int progress) {
		setProgress(progress);
	}

	public void setProgressValue(int progress) {
		setProgress(progress);
	}

	public void writeLine(String text) {
		setSubTask(text);
	}

	public void appendText(String text) {
		setSubTask(text);
	}

	/** Shows the current step in the task label. */
	public void writeLineAndMark(String task) {
		// Does nothing while the label is null.
		if (taskLabel != null) taskLabel.setText(task);
	}

	public void appendLine(String task) {
		writeLineAndMark(task);
	}

	public void showStatus(String task) {
		writeLineAndMark(task);
	}

	public void sendToConsole(String performString, int startOffset, int endOffset, String message,
			String outAttribute, int index, int changeValue) {
		sendConsoleMessage(performString, startOffset, endOffset, message, outAttribute, index,
				changeValue);
	}

	/**
	 * Both ask for the same cancelled state.
	 */
	public boolean isCancelRequested() {
		return isCancelled();
	}

	public boolean isStopRequested() {
		return isCancelled();
	}

	public void setBusy(boolean busy) {
		if (busy) setBusy();
		else clearBusy();
	}

	public void reset() {
		startTask();
	}

	public void finish() {
		stop();
	}

	public void closeWindow() {
		stop();
	}
}
