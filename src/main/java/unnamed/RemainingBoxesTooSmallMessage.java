/*
 * Rewrites the owner's message area in light peach on dark grey with the step message, sizeWarning
 * and sizeHint on consecutive lines, then requirementText and remainingText. setText first clears
 * earlier content, so each run replaces the whole message. Nothing happens while messageArea is
 * null, so it is harmless before that area is built.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

class RemainingBoxesTooSmallMessage implements Runnable {

    final TaskPanel owner;

    RemainingBoxesTooSmallMessage(TaskPanel owner) {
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
            owner.messageArea.append(owner.sizeWarning);
            owner.messageArea.append(System.lineSeparator());
            owner.messageArea.append(owner.sizeHint);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append(owner.requirementText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append(owner.remainingText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
