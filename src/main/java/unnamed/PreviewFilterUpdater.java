package unnamed;

import talbeVik.ConsolePanel;

import java.awt.Color;

/*--------------------------------------------------------------------------------------------------------------------------------------------
 * Rebuilds the preview panel and enables or disables the DDP controls according to the auto DDP box and the selected stretch preset
 */
class PreviewFilterUpdater implements Runnable {
    final ImageViewerState owner;

    PreviewFilterUpdater(final ImageViewerState reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Runs on the event dispatch thread when queued by the caller; the panel is cleared first
        // so the settings panel is added only once per run.
        AppState.previewPanel.removeAll();
        // The settings panel is added before its null check below, so a null panel is still passed
        // to add.
        AppState.previewPanel.add(ImageViewerState.ddpSettings);

        if(ImageViewerState.ddpSettings != null) {
            if(ImageViewerState.ddpSettings.autoDdpBox != null) {
                // The selected preset decides whether stretching is active; the literal must match
                // the combo box item exactly or this branch is never taken.
                final String presetValue = (String) ImageViewerState.stretchPresetBox.getItemAt(ImageViewerState.stretchPresetBox.getSelectedIndex());

                // this one turns ON the other 2 ddp and saturation filter checkboxes
                if (ImageViewerState.ddpSettings.autoDdpBox.isSelected() && !presetValue.equals("no stretch (data as is)")) {
                    // Auto DDP with a real stretch preset: every stretch control and both filter
                    // boxes become usable.
                    ImageViewerState.showOnFlagN = true;

                    // enable all of the controls
                    ImageViewerState.stretchPresetBox.setEnabled(true);
                    ImageViewerState.ddpSettings.stretchSlider.setEnabled(true);
                    ImageViewerState.ddpSettings.blackSlider.setEnabled(true);
                    ImageViewerState.ddpSettings.highlightSlider.setEnabled(true);
                    ImageViewerState.ddpSettings.enableThing.setEnabled(true);
                    ImageViewerState.ddpSettings.invert.setEnabled(true);
                    ImageViewerState.ddpSettings.extraFlag.setEnabled(true);
                    ImageViewerState.ddpSettings.separateChannels.setEnabled(true);
                    ImageViewerState.ddpSettings.useFlag.setEnabled(true);

                    // enable both filter checkboxes
                    ImageViewerState.ddpSettings.saturationBox.setEnabled(true);
                    // The light foreground marks the filter boxes as active; the other branches
                    // switch it back to gray.
                    ImageViewerState.ddpSettings.saturationBox.setForeground(new Color(204, 255, 255));

                    ImageViewerState.ddpSettings.ddpBox.setEnabled(true);
                    ImageViewerState.ddpSettings.ddpBox.setForeground(new Color(204, 255, 255));

                    // The DDP box decides whether the channel options stay usable, and it
                    // overrides the enabling done just above.
                    if (ImageViewerState.ddpSettings.ddpBox.isSelected()) {
                        ImageViewerState.showOnFlagO = true;

                        ImageViewerState.ddpSettings.separateChannels.setEnabled(true);
                        ImageViewerState.ddpSettings.extraFlag.setEnabled(true);

                        if (ImageViewerState.ddpSettings.saturationBox.isSelected()) {
                            // A selected saturation box queues a new filter run before the preview
                            // refresh picks it up.
                            ImageViewerState.newFilterQueued = true;
                        }

                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() +
                                "PREVIEW FILTER: saturation on ");

                        // Each branch refreshes the preview itself, so a new branch needs its own
                        // refresh call.
                        ImageViewerState.refreshPreview(true);
                    }
                    else {
                        ImageViewerState.showOnFlagO = false;
                        ImageViewerState.ddpSettings.separateChannels.setEnabled(false);
                        ImageViewerState.ddpSettings.extraFlag.setEnabled(false);

                        if (ImageViewerState.ddpSettings.saturationBox.isSelected()) {
                            ImageViewerState.newFilterQueued = true;
                        }
                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() +
                                "PREVIEW FILTER: saturation off ");

                        ImageViewerState.refreshPreview(true);
                    }
                }
                // this one turns OFF the other ddp and saturation filter checkboxes
                else if (ImageViewerState.ddpSettings.autoDdpBox.isSelected() && presetValue.equals("no stretch (data as is)")) {
                    // Auto DDP with the no-stretch preset: the preset box stays usable so another
                    // preset can be chosen, but the stretch controls and filter boxes are locked.
                    ImageViewerState.showOnFlagN = true;

                    ImageViewerState.stretchPresetBox.setEnabled(true);
                    ImageViewerState.ddpSettings.stretchSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.blackSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.highlightSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.enableThing.setEnabled(false);
                    ImageViewerState.ddpSettings.invert.setEnabled(false);
                    ImageViewerState.ddpSettings.extraFlag.setEnabled(false);
                    ImageViewerState.ddpSettings.separateChannels.setEnabled(false);
                    ImageViewerState.ddpSettings.useFlag.setEnabled(false);
                    ImageViewerState.ddpSettings.saturationBox.setEnabled(false);
                    ImageViewerState.ddpSettings.saturationBox.setForeground(Color.GRAY);
                    ImageViewerState.ddpSettings.ddpBox.setEnabled(false);
                    ImageViewerState.ddpSettings.ddpBox.setForeground(Color.GRAY);

                    ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + presetValue);

                    ImageViewerState.refreshPreview(true);
                }
                // auto DDP is off
                else {
                    // Auto DDP off: the preset box is locked too, so nothing in the stretch panel
                    // can be changed.
                    ImageViewerState.showOnFlagN = false;
                    ImageViewerState.stretchPresetBox.setEnabled(false);
                    ImageViewerState.ddpSettings.stretchSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.blackSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.highlightSlider.setEnabled(false);
                    ImageViewerState.ddpSettings.enableThing.setEnabled(false);
                    ImageViewerState.ddpSettings.invert.setEnabled(false);
                    ImageViewerState.ddpSettings.extraFlag.setEnabled(false);
                    ImageViewerState.ddpSettings.separateChannels.setEnabled(false);
                    ImageViewerState.ddpSettings.useFlag.setEnabled(false);
                    ImageViewerState.ddpSettings.saturationBox.setEnabled(false);
                    ImageViewerState.ddpSettings.saturationBox.setForeground(Color.GRAY);
                    ImageViewerState.ddpSettings.ddpBox.setEnabled(false);
                    ImageViewerState.ddpSettings.ddpBox.setForeground(Color.GRAY);

                    ConsolePanel.writeLine("PREVIEW FILTER: DDP off");

                    ImageViewerState.refreshPreview(true);
                }

                Object ddpPanelLeft = null;
            }
        }

        // Repaint and updateUI run even when the settings panel or its auto DDP box is null, so
        // the cleared panel is still redrawn.
        AppState.previewPanel.repaint();
        AppState.previewPanel.updateUI();
    }
}
