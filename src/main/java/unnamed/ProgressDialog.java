package unnamed;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A progress window. With six arguments it is the task window with progress bar and optional
 * console; with a message and an icon or parent it is a small "please wait" window that shows by
 * itself after a short delay, and that close() takes down again.
 */
public class ProgressDialog extends ProgressPanel {

	public ProgressDialog(Object parent, String frameTitle, String taskString, boolean embedded,
			boolean withConsole, Object delay) {
		super(parent, frameTitle, taskString, embedded, withConsole, delay);
	}

	public ProgressDialog(String message, Object iconOrParent) {
		// Only a Component becomes the parent; an Icon or anything else leaves the window without
		// one. The message serves as both title and task text, and the default delay applies.
		super(iconOrParent instanceof Component ? iconOrParent : null, message, message, false,
				false, null);
		if (iconOrParent instanceof Icon) taskLabel.setIcon((Icon) iconOrParent);
		// The small window starts here, so callers need no separate start call.
		startTask();
	}

	public void start() {
		startTask();
	}

	/**
	 * close, closeDialog and release all make the same stop call.
	 */
	public void close() {
		stop();
	}

	public void closeDialog() {
		stop();
	}

	public void release() {
		stop();
	}

	/**
	 * setMessage and setStatus only change the task label text.
	 */
	public void setMessage(String message) {
		writeLineAndMark(message);
	}

	public void setStatus(String message) {
		writeLineAndMark(message);
	}

	/** Ends the busy state of the window (SaveCalibratedLightsTask's console). */
	public void clear() {
		clearBusy();
	}

	public void write(String performString, int startOffset, int endOffset, String message,
			String outAttribute, int index, int changeValue) {
		sendToConsole(performString, startOffset, endOffset, message, outAttribute, index, changeValue);
	}
}
