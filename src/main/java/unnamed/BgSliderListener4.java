/*
 * Keeps one background slider of the ratio panel in step with it: each change event copies the
 * integer slider value into bgValue5 and relabels bgLabel5.
 */
package unnamed;

import talbeVik.TalbeVik;

class BgSliderListener4 implements javax.swing.event.ChangeListener {
	final RatioPanel owner;
	BgSliderListener4(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void stateChanged(javax.swing.event.ChangeEvent e) {
	    javax.swing.JSlider source = (javax.swing.JSlider) e.getSource();
	    if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
		owner.bgValue5 = source.getValue();
		// The label shows the value divided by 1000, so slider value 1250 is formatted as 1.25.
		owner.bgLabel5.setText("bg " + TalbeVik.sliderFormat.format(owner.bgValue5 / (double)1000) + " ");
	    }
	}
    }
