/*
 * Runs on the Swing event thread to swap the per-channel controls shown in the color-balance panel
 * when the channel combo box selection changes. It reads the new index into panel.pendingIndex and
 * compares it with panel.selectedChannel. On a change, it removes the shared labels and spacers,
 * plus the old channel's combo, sliders and value labels, from ControlPanel2.toolPanel. It then
 * adds the shared components and the new channel's components to listener.panel on grid rows 11 to
 * 28. selectedChannel is updated last, and a RepaintRunnable is then queued to relayout and
 * repaint.
 */
package unnamed;

import java.awt.GridBagConstraints;

import javax.swing.SwingUtilities;

class LayoutRebuilder
implements Runnable {

    /**
     * Gives run access to the ColorBalancePanel whose channel combo, per-channel component arrays
     * and selectedChannel and pendingIndex fields it reads and writes.
     */
    final SelectionListener listener;

    LayoutRebuilder(SelectionListener listener) {
        this.listener = listener;
    }

    /* swaps the controls of the previous channel for those of the newly selected one */
    @Override
    public void run() {
    // The selected index is used directly as a subscript into every per-channel array below, so it
    // must lie within the bounds of all of them.
    listener.panel.pendingIndex =  
    listener.panel.channelCombo.getSelectedIndex();
    
    // When the same channel is picked again, no component is moved, but the repaint at the end is
    // still queued.
    if (listener.panel.pendingIndex != listener.panel.selectedChannel) {
    
    // Removal indexes the arrays with selectedChannel, the channel currently shown, so it has to
    // happen before selectedChannel is overwritten at the end of this block.
    ControlPanel2.toolPanel.remove(listener.panel.skyBackgroundLabel);
    ControlPanel2.toolPanel.remove(listener.panel.channelInfoLabel);
    ControlPanel2.toolPanel.remove
    (listener.panel.rangeCombos[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.rangeInfoLabel);
    ControlPanel2.toolPanel.remove
    (listener.panel.lowSliders[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove
    (listener.panel.lowValueLabels[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.satInfoLabel);
    ControlPanel2.toolPanel.remove
    (listener.panel.highSliders[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.highValueLabels[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.lumInfoLabel);
    ControlPanel2.toolPanel.remove(listener.panel.redCyanSliders[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.redCyanValueLabels[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.satLabelSpacer);
    ControlPanel2.toolPanel.remove(listener.panel.greenMagentaSliders
    [listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.greenMagentaValueLabels
    [listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.lumLabelSpacer);
    ControlPanel2.toolPanel.remove(listener.panel.blueYellowSliders
    [listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.blueYellowValueLabels
    [listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.lowLabelSpacer);
    ControlPanel2.toolPanel.remove(listener.panel.satSliders[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.satValueLabels[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.highLabelSpacer);
    ControlPanel2.toolPanel.remove(listener.panel.lumSliders[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.lumValueLabels[listener.panel.selectedChannel]);
    ControlPanel2.toolPanel.remove(listener.panel.bottomSpacerLabel);

    // Each component gets a fresh GridBagConstraints, so settings such as fill do not carry over
    // from one add to the next; full-width rows span columns 0 to 3 with gridwidth 4.
    GridBagConstraints thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 11;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.skyBackgroundLabel,thisConstraints);
    
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 12;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.channelInfoLabel,thisConstraints);
    
    // The range combo is the only full-width row stretched with fill BOTH; the labels keep their
    // preferred size and are centered in their cells.
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 13;
    thisConstraints.gridwidth = 4;
    thisConstraints.fill = GridBagConstraints.BOTH;
    listener.panel.add(listener.panel.rangeCombos[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 14;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.rangeInfoLabel,thisConstraints);

    // Slider rows put the slider in columns 0 and 1 and its value label alone in column 3, leaving
    // column 2 empty. For example, moving from channel 2 to channel 5 adds lowSliders[5] here
    // where lowSliders[2] used to be.
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 15;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.lowSliders[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 15;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.lowValueLabels[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 16;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.satInfoLabel,thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 17;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.highSliders[listener.panel.pendingIndex],thisConstraints);
    
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 17;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.highValueLabels[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 18;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.lumInfoLabel,thisConstraints);

    // Of all the slider rows, only the red-cyan slider is stretched with fill BOTH; the other
    // sliders keep their preferred size.
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 19;
    thisConstraints.gridwidth = 2;
    thisConstraints.fill = GridBagConstraints.BOTH;
    listener.panel.add(listener.panel.redCyanSliders[listener.panel.pendingIndex], thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 19;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.redCyanValueLabels[listener.panel.pendingIndex],thisConstraints);

    // Spacer labels at grid rows 20, 22, 24 and 26 separate the four lower slider pairs.
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 20;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.satLabelSpacer,thisConstraints);
    
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 21;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.greenMagentaSliders[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 21;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.greenMagentaValueLabels[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 22;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.lumLabelSpacer,thisConstraints);
    
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 23;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.blueYellowSliders
    [listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 23;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.blueYellowValueLabels
    [listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 24;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.lowLabelSpacer,thisConstraints);
    
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 25;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.satSliders[listener.panel.pendingIndex],
    thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 25;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.satValueLabels[listener.panel.pendingIndex],thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 26;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.highLabelSpacer,thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 27;
    thisConstraints.gridwidth = 2;
    listener.panel.add(listener.panel.lumSliders[listener.panel.pendingIndex],
    thisConstraints);

    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 3;
    thisConstraints.gridy = 27;
    thisConstraints.gridwidth = 1;
    listener.panel.add(listener.panel.lumValueLabels[listener.panel.pendingIndex],thisConstraints);

    // The bottom spacer at grid row 28 closes the block; rows 11 to 28 are the only rows this
    // method fills.
    thisConstraints = new GridBagConstraints();
    thisConstraints.gridx = 0;
    thisConstraints.gridy = 28;
    thisConstraints.gridwidth = 4;
    listener.panel.add(listener.panel.bottomSpacerLabel,thisConstraints);

    // Recording the new channel only after every component is placed means the next run removes
    // exactly the components this run added.
    listener.panel.selectedChannel = listener.panel.pendingIndex;
    }
            // Validation and repainting are deferred to a separate event-queue task, so they run
            // only after all of this method's remove and add calls have finished.
            SwingUtilities.invokeLater(
new RepaintRunnable(this));    
    }
}
