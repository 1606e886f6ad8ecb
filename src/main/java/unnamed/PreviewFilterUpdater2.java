/*
 * Applies one preview-filter control change on the Swing event thread: PreviewActionListener
 * queues one instance per action through invokeLater, and run dispatches on the event's action
 * command. Each handled branch reads and writes static state on PreviewStretchWorker (display
 * flags, preset fractions, newFilterQueued) and enables or disables the controls held in its
 * ddpSettings. Most branches end with refreshPreview(true). The preset chosen in stretchPresetBox
 * decides whether the DDP controls may be enabled and which bgFraction, baseFraction and
 * sigmaFactor are used. An action command other than the four handled ones changes nothing.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;

import talbeVik.ConsolePanel;

/**
 * Holds the triggering event so that run can still read its action command after the listener has
 * returned.
 */
class PreviewFilterUpdater2 implements Runnable {
    /**
     * Captured at construction; only its action command is read.
     */
    final ActionEvent finActionEvent;
    final PreviewActionListener owner;

    PreviewFilterUpdater2(PreviewActionListener owner, ActionEvent e) {
        this.owner = owner;
        this.finActionEvent = e;
    }

    /**
     * Checkbox states read here are the states after the click, because Swing updates a checkbox's
     * model before it fires the action event.
     */
    @Override
    public void run() {
        // Read once from the current combo index and shared by every branch; the literal "no
        // stretch (data as is)" is the preset that keeps the DDP controls disabled.
        String selectedPreset;
        // get current menu item
        selectedPreset = (String) PreviewStretchWorker.stretchPresetBox.getItemAt(PreviewStretchWorker.stretchPresetBox.getSelectedIndex());
        // show with DDP
        if ("useDDP".equals(finActionEvent.getActionCommand())) {
            // DDP: option selected
            if (PreviewStretchWorker.ddpSettings.useDdpCheckBox.isSelected() && !selectedPreset.equals("no stretch (data as is)")) {
                // display flag
                PreviewStretchWorker.showOnFlagN = true;
                // enable elements
                PreviewStretchWorker.stretchPresetBox.setEnabled(true);
                // DDP on with a real stretch: every DDP control and both saturation controls are
                // enabled first, and the nested check below then sets the saturation controls to
                // match enhanceColorsCheckBox.
                PreviewStretchWorker.ddpSettings.firstDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.secondDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.thirdDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.fourthDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.fifthDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.sixthDdpControl.setEnabled(true);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setEnabled(true);
                // Enabled checkboxes get the (204, 255, 255) foreground and disabled ones get
                // gray, so enabling or disabling a checkbox must also change its colour.
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setForeground(new Color(204, 255, 255));
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setEnabled(true);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setForeground(new Color(204, 255, 255));
                // DDP: color enhancement selected and on
                if (PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.isSelected()) {
                    // display flag
                    PreviewStretchWorker.showOnFlagO = true;
                    // refine saturation gui parts now
                    PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(true);
                    if (PreviewStretchWorker.ddpSettings.autoDdpCheckBox.isSelected()) {
                        // A new filter is queued only when auto DDP is ticked; otherwise
                        // newFilterQueued is left as it was.
                        PreviewStretchWorker.newFilterQueued = true;
                    }
                    // The saturation-on and saturation-off paths both log two lines and refresh
                    // with true; they differ only in showOnFlagO and in the state of the two
                    // saturation controls.
                    ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() + "PREVIEW FILTER: saturation on ");
                    // activate
                    PreviewStretchWorker.refreshPreview(true);
                } else {
                    // display flag
                    PreviewStretchWorker.showOnFlagO = false;
                    // refine gui parts now
                    PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                    // The saturation controls are switched off again here even though they were
                    // enabled a few lines above, so their final state follows
                    // enhanceColorsCheckBox.
                    PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                    if (PreviewStretchWorker.ddpSettings.autoDdpCheckBox.isSelected()) {
                        PreviewStretchWorker.newFilterQueued = true;
                    }
                    ConsolePanel.writeLine("PREVIEW FILTER: DDP on" + System.lineSeparator() + "PREVIEW FILTER: saturation off ");
                    // activate
                    PreviewStretchWorker.refreshPreview(true);
                }
            }
            // DDP: selected without stretch
            else if (PreviewStretchWorker.ddpSettings.useDdpCheckBox.isSelected() && selectedPreset.equals("no stretch (data as is)")) {
                // display flag
                PreviewStretchWorker.showOnFlagN = true;
                // refine gui parts now
                PreviewStretchWorker.stretchPresetBox.setEnabled(true);
                // DDP ticked but the preset is no stretch: showOnFlagN stays true and the preset
                // box stays enabled so that another preset can be picked. All DDP and saturation
                // controls and both checkboxes are disabled.
                PreviewStretchWorker.ddpSettings.firstDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.thirdDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fourthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fifthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.sixthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setForeground(Color.GRAY);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setForeground(Color.GRAY);
                // display settings and activate
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + selectedPreset);
                // activate
                PreviewStretchWorker.refreshPreview(true);
            }
            // turn DDP off
            else {
                // display flag
                PreviewStretchWorker.showOnFlagN = false;
                // refine gui parts now
                PreviewStretchWorker.stretchPresetBox.setEnabled(false);
                // DDP unticked: showOnFlagN goes false, and unlike the no-stretch case the preset
                // box itself is disabled as well.
                PreviewStretchWorker.ddpSettings.firstDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.thirdDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fourthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fifthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.sixthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setForeground(Color.GRAY);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setForeground(Color.GRAY);
                // display settings and activate
                ConsolePanel.writeLine("PREVIEW FILTER: DDP off");
                // activate
                PreviewStretchWorker.refreshPreview(true);
            }
        }
        // saturation toggled
        else if ("enhanceColors".equals(finActionEvent.getActionCommand())) {
            // saturation selected
            if (PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.isSelected()) {
                // display flag
                PreviewStretchWorker.showOnFlagO = true;
                // enable corresponding gui parts
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(true);
                // The saturation toggle ignores the DDP checkbox and the preset; it only switches
                // showOnFlagO and the two saturation controls before refreshing.
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(true);
                // display settings
                ConsolePanel.writeLine("PREVIEW FILTER: saturation on ");
                // activate
                PreviewStretchWorker.refreshPreview(true);
            }
            // saturation deselected
            else {
                // display flag
                PreviewStretchWorker.showOnFlagO = false;
                // disable corresponding gui parts
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                // display settings
                ConsolePanel.writeLine("PREVIEW FILTER: saturation off ");
                // activate
                PreviewStretchWorker.refreshPreview(true);
            }
        }
        // auto DDP toggled
        else if ("autoDDP".equals(finActionEvent.getActionCommand())) {
            // auto-DDP selected
            if (PreviewStretchWorker.ddpSettings.autoDdpCheckBox.isSelected()) {
                // display flag
                PreviewStretchWorker.showOnFlagP = true;
                // new filter
                PreviewStretchWorker.newFilterQueued = true;
                // display settings and activate refresh
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP on");
                // Ticking auto DDP queues a new filter and refreshes; unticking only clears
                // showOnFlagP and logs, without a refresh.
                PreviewStretchWorker.refreshPreview(true);
            }
            // auto-DDP deselected
            else {
                // display flag
                PreviewStretchWorker.showOnFlagP = false;
                // display settings
                ConsolePanel.writeLine("PREVIEW FILTER: auto DDP off");
            }
        }
        // selection of stretch preset
        else if ("setAutoDDPMode".equals(finActionEvent.getActionCommand())) {
            // set selection index
            PreviewStretchWorker.selectedPresetIndex = PreviewStretchWorker.stretchPresetBox.getSelectedIndex();
            // case background
            if (selectedPreset.contains("30% BG")) {
                // The first matching label wins, checked in the order 30%, 20%, 15%, and any other
                // preset falls back to 0.10; for example, a preset containing "20% BG" gives 0.20.
                PreviewStretchWorker.bgFraction = 0.30;
            } else if (selectedPreset.contains("20% BG")) {
                PreviewStretchWorker.bgFraction = 0.20;
            } else if (selectedPreset.contains("15% BG")) {
                PreviewStretchWorker.bgFraction = 0.15;
            } else {
                PreviewStretchWorker.bgFraction = 0.10;
            }
            // case baseIgnored
            if (selectedPreset.contains("2,5%")) {
                // The base fraction is 0.025 only when the label contains "2,5%" (written with a
                // comma); otherwise it is 0.00.
                PreviewStretchWorker.baseFraction = 0.025;
            } else {
                PreviewStretchWorker.baseFraction = 0.00;
            }
            // case sigma
            if (selectedPreset.contains("2 sigma")) {
                // The sigma factor is 2 or 5 when the label names it and 3 otherwise; for example,
                // a label with "5 sigma" and "15% BG" yields sigmaFactor 5.00 and bgFraction 0.15.
                PreviewStretchWorker.sigmaFactor = 2.00;
            } else if (selectedPreset.contains("5 sigma")) {
                PreviewStretchWorker.sigmaFactor = 5.00;
            } else {
                PreviewStretchWorker.sigmaFactor = 3.00;
            }
            // disable gui parts on "no stretch"
            if (selectedPreset.equals("no stretch (data as is)")) {
                // No stretch disables every DDP and saturation control and both checkboxes, but
                // leaves showOnFlagN and the preset box as they are.
                PreviewStretchWorker.ddpSettings.firstDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.thirdDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fourthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.fifthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.sixthDdpControl.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setForeground(Color.GRAY);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setEnabled(false);
                PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setForeground(Color.GRAY);
            }
            else {
                // Controls are re-enabled only when ddpSettings and its DDP checkbox exist and the
                // checkbox is ticked; with DDP off, every control keeps its current state.
                if (PreviewStretchWorker.ddpSettings != null && PreviewStretchWorker.ddpSettings.useDdpCheckBox != null && PreviewStretchWorker.ddpSettings.useDdpCheckBox.isSelected()) {
                    // set display flag
                    PreviewStretchWorker.showOnFlagN = true;
                    // refine gui parts now
                    PreviewStretchWorker.ddpSettings.firstDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.secondDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.thirdDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.fourthDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.fifthDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.sixthDdpControl.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.autoDdpCheckBox.setForeground(new Color(204, 255, 255));
                    PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setEnabled(true);
                    PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.setForeground(new Color(204, 255, 255));
                    // re-enable saturation elements depending on whether extra colors are selected
                    if (PreviewStretchWorker.ddpSettings.enhanceColorsCheckBox.isSelected()) {
                        // The saturation controls follow enhanceColorsCheckBox, as on the DDP-on
                        // path of the useDDP command.
                        PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(true);
                        PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(true);
                    } else {
                        PreviewStretchWorker.ddpSettings.firstSaturationControl.setEnabled(false);
                        PreviewStretchWorker.ddpSettings.secondSaturationControl.setEnabled(false);
                    }
                }
            }
            // activate new filter refreshing the preview
            PreviewStretchWorker.newFilterQueued = true;
            // Every preset change queues a new filter and refreshes, including a switch to no
            // stretch.
            ConsolePanel.writeLine("PREVIEW FILTER: auto DDP set to: " + selectedPreset);
            PreviewStretchWorker.refreshPreview(true);
        }
        selectedPreset = null;
    }
}
