/*
 * Keeps one background slider of the ratio panel in step with it: each change event copies the
 * integer slider value into bgValue3 and relabels bgLabel3.
 */
package unnamed;

import talbeVik.TalbeVik;

class BgSliderListener2 implements javax.swing.event.ChangeListener {
	final RatioPanel owner;
	BgSliderListener2(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void stateChanged(javax.swing.event.ChangeEvent e) {
	    javax.swing.JSlider source = (javax.swing.JSlider) e.getSource();
	    if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
		owner.bgValue3 = source.getValue();
		// The label shows the value divided by 1000, so slider value 1250 is formatted as 1.25.
		owner.bgLabel3.setText("bg " + TalbeVik.sliderFormat.format(owner.bgValue3 / (double)1000) + " ");
	    }
	}
    }
