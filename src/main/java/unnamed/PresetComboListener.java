/*
 * Applies the preset chosen in the current channel's range combo by setting that channel's low and
 * high sliders on a 0 to 10000 scale. Background-based presets derive a slider position from the
 * panel's sky background value plus a multiple of its reference, times 10000 and truncated to int.
 * Fixed presets use constant positions such as 7000, 8000 or 10000.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PresetComboListener implements ActionListener {
	final ColorBalancePanel panel;
	
	PresetComboListener(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int i = panel.channelCombo.getSelectedIndex();
		// Each channel has its own range combo, so the preset read here is the one for the channel
		// selected in the channel combo.
		String rangeItem = (String) panel.rangeCombos[i].getItemAt(panel.rangeCombos[i].getSelectedIndex());

		// Items are matched with equals against the panel's constants; an item matching none of
		// them leaves both sliders unchanged, and a null item would throw here.
		if (rangeItem.equals(ColorBalancePanel.rangeZeroToBackground)) {
			panel.lowSliders[i].setValue(0);
			// Example: background 0.05 and reference 0.01 give (0.05 + 0.02) × 10000, about 700,
			// for the high slider.
			panel.highSliders[i].setValue((int) ((panel.skyBackgroundValue + 2.0D * panel.skyBackgroundRef) * 10000.0));
		} else if (rangeItem.equals(ColorBalancePanel.rangeBackgroundTo70)) {
			// The background presets start the low slider one reference step above the background,
			// while the zero-to-background preset ends the high slider two steps above it.
			panel.lowSliders[i].setValue((int) ((panel.skyBackgroundValue + 1.0D * panel.skyBackgroundRef) * 10000.0));
			panel.highSliders[i].setValue(7000);
		} else if (rangeItem.equals(ColorBalancePanel.rangeBackgroundTo80)) {
			panel.lowSliders[i].setValue((int) ((panel.skyBackgroundValue + 1.0D * panel.skyBackgroundRef) * 10000.0));
			panel.highSliders[i].setValue(8000);
		} else if (rangeItem.equals(ColorBalancePanel.rangeBackgroundTo90)) {
			panel.lowSliders[i].setValue((int) ((panel.skyBackgroundValue + 1.0D * panel.skyBackgroundRef) * 10000.0));
			panel.highSliders[i].setValue(9000);
		} else if (rangeItem.equals(ColorBalancePanel.rangeEightyToFull)) {
			panel.lowSliders[i].setValue(8000);
			panel.highSliders[i].setValue(10000);
		} else if (rangeItem.equals(ColorBalancePanel.rangeFull)) {
			panel.lowSliders[i].setValue(0);
			panel.highSliders[i].setValue(10000);
		}
	}

}
