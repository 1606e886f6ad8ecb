/*
 * Rewrites the owner's message area in light peach on dark grey with the step message, then
 * sizeWarning and sizeHint on consecutive lines, then createdText. setText first clears earlier
 * content, and the trailing empty append adds only spacing. When messageArea is null the run does
 * nothing, so it is harmless before the panel builds that area.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

class CreatedBoxesTooSmallMessage implements Runnable {

    final TaskPanel owner;

    CreatedBoxesTooSmallMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        //set output message area for current task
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
            owner.messageArea.append(owner.createdText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append("");
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
        }
    }
}
