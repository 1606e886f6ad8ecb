/*
 * Recentres the wavelength slider's window around its current value after a change. It rebuilds
 * the low, middle and high labels in the number format of the unit mode, and starts a preview
 * refresh once the user releases the slider. All state it reads and writes lives on the slider
 * listener's owner and on PreviewStretchWorker.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class WavelengthSliderUpdater implements Runnable{
	final ChangeEvent changeEvent;
	final GuardedSliderListener owner;
	WavelengthSliderUpdater(GuardedSliderListener owner,ChangeEvent changeEvent) {
		this.owner = owner;
		this.changeEvent = changeEvent;
	}

	@Override
	public void run() {
		double DGC = PreviewStretchWorker.ddpSettings.getBandwidth();
		int refPoint = owner.owner.wavelengthSlider.getValue();
		// The window width shrinks by a factor of 16 per step of stepFlagC: a range of 4000 with
		// stepFlagC 2 gives 250.
		double rawValue = owner.owner.wavelengthRange/(Math.pow(16,PreviewStretchWorker.stepFlagC-1));
		int sliderSpread = -1;
		if (owner.owner.unitMode==0) {sliderSpread = (int)Math.round(rawValue);}
			else if ((owner.owner.unitMode==1)|(owner.owner.unitMode==2)) {sliderSpread = (int)Math.round(rawValue);}
				else if (owner.owner.unitMode==4) {sliderSpread = (int)Math.round((double)1000000/(Math.pow(16,PreviewStretchWorker.stepFlagC-1)));}
		int tempLow = (int)Math.round(refPoint-0.5*sliderSpread);
		int tempHigh = (int)Math.round(refPoint+0.5*sliderSpread);
		// Clamping keeps the window length: with spread 250 and value 100, low -25 becomes 0 and
		// high becomes 250.
		if (tempLow<0) {tempLow=0; tempHigh=sliderSpread;}
		// At the top end the window is pinned to range/stepDivisor and extended downward by the
		// spread.
		if (tempHigh>owner.owner.wavelengthRange/owner.owner.stepDivisor) {tempHigh=(int)Math.round(owner.owner.wavelengthRange/owner.owner.stepDivisor); tempLow = tempHigh-sliderSpread;}
		// Cleared first so entries keyed at old positions do not linger.
		owner.owner.labelTable.clear();
		owner.owner.wavelengthSlider.setMaximum(tempHigh);
		owner.owner.wavelengthSlider.setMinimum(tempLow);
		owner.owner.lowValue = tempLow;
		owner.owner.highValue = tempHigh;
		if (owner.owner.unitMode==0) {
			owner.owner.widthLabel.setText("W:"+owner.owner.formatFine.format(DGC));
			owner.owner.lowLabel.setText(owner.owner.formatFine.format(owner.owner.lowValue));
			owner.owner.highLabel.setText(owner.owner.formatFine.format(owner.owner.highValue));
			}
			else if ((owner.owner.unitMode==1)|(owner.owner.unitMode==2)) {
				owner.owner.widthLabel.setText("W:"+owner.owner.formatMid.format(DGC));
				owner.owner.lowLabel.setText(owner.owner.formatMid.format(owner.owner.lowValue));
				owner.owner.highLabel.setText(owner.owner.formatMid.format(owner.owner.highValue));
				}
				else if (owner.owner.unitMode==4) {
					owner.owner.widthLabel.setText("W:"+owner.owner.formatWide.format(DGC));
					// Only mode 4 multiplies the endpoints by stepDivisor before formatting.
					owner.owner.lowLabel.setText(owner.owner.formatScaled.format(owner.owner.lowValue*owner.owner.stepDivisor));
					owner.owner.highLabel.setText(owner.owner.formatScaled.format(owner.owner.highValue*owner.owner.stepDivisor));
					}
		owner.owner.labelTable.put(new Integer((int)(owner.owner.lowValue+0.0)),owner.owner.lowLabel);
		// The width label sits at the window's midpoint, for example 125 for a window from 0 to
		// 250.
		owner.owner.labelTable.put(new Integer((int)(owner.owner.lowValue+(owner.owner.highValue-owner.owner.lowValue)/2.0)),owner.owner.widthLabel);
		owner.owner.labelTable.put(new Integer((int)(owner.owner.highValue-0.0)),owner.owner.highLabel);
		owner.owner.wavelengthSlider.repaint();
		// The preview refresh waits until dragging ends, so intermediate positions only update the
		// labels.
		if (!((JSlider)(changeEvent.getSource())).getValueIsAdjusting()) {
			PreviewStretchWorker.refreshPreview(false);
			}
	}
}
