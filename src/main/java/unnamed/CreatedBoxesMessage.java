/*
 * Rewrites the owner's message area in light blue on dark grey to show the step message followed
 * by createdText. setText with a line separator clears any earlier content before the appends, and
 * the two empty appends only add blank spacing lines. Nothing happens while messageArea is null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;

class CreatedBoxesMessage implements Runnable {

    final TaskPanel owner;

    CreatedBoxesMessage(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        //set output message area for current task
        if (owner.messageArea != null) {
            owner.messageArea.setFont(TalbeVik.messageFont);
            owner.messageArea.setBackground(Color.DARK_GRAY);
            owner.messageArea.setForeground(TaskPanel.lightBlue);
            owner.messageArea.setText(System.lineSeparator());
            owner.messageArea.append(owner.stepMessage);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append(owner.createdText);
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append("");
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator());
            owner.messageArea.append("");
            owner.messageArea.append(System.lineSeparator() + System.lineSeparator() + System.lineSeparator());
        }
    }
}
