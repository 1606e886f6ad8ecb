/*
 * On an action event, replaces the owning ControlPanel's helpPanel with a new FilterPreviewPanel
 * and has it show its preview.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModelRunListener implements ActionListener {
    final ControlPanel owner;

    ModelRunListener(ControlPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        owner.helpPanel = new FilterPreviewPanel();
        owner.helpPanel.showPreview();
    }
}
