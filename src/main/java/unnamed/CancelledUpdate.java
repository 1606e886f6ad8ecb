package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

/**
 * Shows in the message area that the task was cancelled. It does nothing if the area is null.
 */
class CancelledUpdate implements Runnable {

	final TaskPanel owner;

	CancelledUpdate(TaskPanel owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// With no message area, nothing is shown.
		if (owner.messageArea != null) {
			owner.messageArea.setFont(TalbeVik.messageFont);
			owner.messageArea.setBackground(Color.DARK_GRAY);
			owner.messageArea.setForeground(TaskPanel.lightPeach);
			// setText drops the earlier text, so the area holds a blank line, the step message, a
			// blank line and "cancelled".
			owner.messageArea.setText(System.lineSeparator());
			owner.messageArea.append(owner.stepMessage);
			owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
			owner.messageArea.append("cancelled");
		}
	}
}
