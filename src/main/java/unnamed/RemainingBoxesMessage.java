/*
 * Rewrites the owner's message area in light peach on dark grey with the step message,
 * requirementText and remainingText separated by blank lines. setText first clears earlier
 * content, and the empty append adds only trailing spacing. Nothing happens while messageArea is
 * null, so it can run before that area exists.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

class RemainingBoxesMessage implements Runnable {

    final TaskPanel owner;

    RemainingBoxesMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.messageArea != null) {
            owner.messageArea.setFont(TalbeVik.messageFont);
            owner.messageArea.setBackground(Color.DARK_GRAY);
            owner.messageArea.setForeground(TaskPanel.lightPeach);
            owner.messageArea.setText(System.lineSeparator());
            owner.messageArea.append(owner.stepMessage);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append(owner.requirementText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append(owner.remainingText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append("");
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
