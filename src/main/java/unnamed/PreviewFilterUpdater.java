/*
 * Clears the preview container, re-adds the shared settings panel, and then picks one of three
 * states from the auto DDP box and the selected stretch preset. The states are auto DDP with a
 * real stretch, auto DDP with the no stretch preset, and auto DDP off. Each state sets
 * showOnFlagN, the enabled state and colour of the controls, logs to the console panel, and calls
 * refreshPreview(true). The container is always repainted at the end, even when the panel or its
 * auto box is null.
 */
package unnamed;

import talbeVik.ConsolePanel;

import java.awt.Color;

/*--------------------------------------------------------------------------------------------------------------------------------------------
 * Rebuilds the preview panel and enables or disables the DDP controls according to the auto DDP box and the selected stretch preset
 */
class PreviewFilterUpdater implements Runnable {
    final PreviewStretchWorker owner;

    PreviewFilterUpdater(final PreviewStretchWorker reference) {
        this.owner = reference;
    }

    @Override
    public void run() {
        // Removing every child first leaves the settings panel as the container's only child after
        // the add.
        WorkerPools.previewContainer.removeAll();
        // The settings panel is added only when it exists, so a null panel is never passed
        // to add.
        if (PreviewStretchWorker.ddpSettings != null) {
            WorkerPools.previewContainer.add(PreviewStretchWorker.ddpSettings);
        }

        if(PreviewStretchWorker.ddpSettings != null) {
            if(PreviewStretchWorker.ddpSettings.autoDdpBox != null) {
                // With no selection the index is -1, getItemAt returns null and the equals calls
                // below throw, so a preset must be selected.
                final String presetValue = (String) PreviewStretchWorker.stretchPresetBox.getItemAt(PreviewStretchWorker.stretchPresetBox.getSelectedIndex());

                // this one turns ON the other 2 ddp and saturation filter checkboxes
                if (PreviewStretchWorker.ddpSettings.autoDdpBox.isSelected() && !presetValue.equals("no stretch (data as is)")) {
                    PreviewStretchWorker.showOnFlagN = true;

                    // enable all of the controls
                    PreviewStretchWorker.stretchPresetBox.setEnabled(true);
                    // In this state every slider and option control is enabled. The ddpBox branch
                    // below may then disable separateChannels and extraFlag again.
                    PreviewStretchWorker.ddpSettings.stretchSlider.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.blackSlider.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.highlightSlider.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.enableThing.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.invert.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.extraFlag.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.separateChannels.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.useFlag.setEnabled(true);

                    // enable both filter checkboxes
                    PreviewStretchWorker.ddpSettings.saturationBox.setEnabled(true);
                    // Enabled filter boxes get the RGB foreground 204, 255, 255, while the other
                    // two states use Color.GRAY, so the colour follows the enabled state.
                    PreviewStretchWorker.ddpSettings.saturationBox.setForeground(new Color(204, 255, 255));

                    PreviewStretchWorker.ddpSettings.ddpBox.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.ddpBox.setForeground(new Color(204, 255, 255));

                    // ddpBox decides showOnFlagO and whether separateChannels and extraFlag stay
                    // enabled. Both branches queue a new filter when saturation is ticked, then do
                    // a full refresh.
                    if (PreviewStretchWorker.ddpSettings.ddpBox.isSelected()) {
                        PreviewStretchWorker.showOnFlagO = true;

                        PreviewStretchWorker.ddpSettings.separateChannels.setEnabled(true);
                        PreviewStretchWorker.ddpSettings.extraFlag.setEnabled(true);

                        if (PreviewStretchWorker.ddpSettings.saturationBox.isSelected()) {
                            // As in ActionCommandTask, the flag is raised before
                            // refreshPreview(true) is called.
                            PreviewStretchWorker.newFilterQueued = true;
                        }

                        // A single writeLine call prints two lines joined by the platform line
                        // separator.
                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() +
                                "PREVIEW FILTER: saturation on ");

                        PreviewStretchWorker.refreshPreview(true);
                    }
                    else {
                        PreviewStretchWorker.showOnFlagO = false;
                        PreviewStretchWorker.ddpSettings.separateChannels.setEnabled(false);
                        PreviewStretchWorker.ddpSettings.extraFlag.setEnabled(false);

                        if (PreviewStretchWorker.ddpSettings.saturationBox.isSelected()) {
                            PreviewStretchWorker.newFilterQueued = true;
                        }
                        ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() +
                                "PREVIEW FILTER: saturation off ");

                        PreviewStretchWorker.refreshPreview(true);
                    }
                }
                // this one turns OFF the other ddp and saturation filter checkboxes
                else if (PreviewStretchWorker.ddpSettings.autoDdpBox.isSelected() && presetValue.equals("no stretch (data as is)")) {
                    // showOnFlagN is true here as well, so it follows the auto box alone, not the
                    // preset.
                    PreviewStretchWorker.showOnFlagN = true;

                    PreviewStretchWorker.stretchPresetBox.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.stretchSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.blackSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.highlightSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.enableThing.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.invert.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.extraFlag.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.separateChannels.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.useFlag.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.saturationBox.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.saturationBox.setForeground(Color.GRAY);
                    PreviewStretchWorker.ddpSettings.ddpBox.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.ddpBox.setForeground(Color.GRAY);

                    ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + presetValue);

                    PreviewStretchWorker.refreshPreview(true);
                }
                // auto DDP is off
                else {
                    // This branch covers an unticked auto box with any preset. The preset box is
                    // disabled too and showOnFlagN is cleared.
                    PreviewStretchWorker.showOnFlagN = false;
                    PreviewStretchWorker.stretchPresetBox.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.stretchSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.blackSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.highlightSlider.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.enableThing.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.invert.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.extraFlag.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.separateChannels.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.useFlag.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.saturationBox.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.saturationBox.setForeground(Color.GRAY);
                    PreviewStretchWorker.ddpSettings.ddpBox.setEnabled(false);
                    PreviewStretchWorker.ddpSettings.ddpBox.setForeground(Color.GRAY);

                    ConsolePanel.writeLine("PREVIEW FILTER: DDP off");

                    // Each of the three branches ends with refreshPreview(true), so a run with a
                    // non-null auto box always requests a full refresh.
                    PreviewStretchWorker.refreshPreview(true);
                }

                Object ddpPanelLeft = null;
            }
        }

        // These calls run after the branches, so the container is redrawn even when nothing was
        // added to it.
        WorkerPools.previewContainer.repaint();
        WorkerPools.previewContainer.updateUI();
    }
}
