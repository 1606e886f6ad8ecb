/*
 * Keeps one x-scale slider of the ratio panel in step with it: each change event copies the
 * integer slider value into scaleValue0 and relabels scaleLabel0.
 */
package unnamed;

import talbeVik.TalbeVik;

class XScaleSliderListener4 implements javax.swing.event.ChangeListener {
	final RatioPanel owner;
	XScaleSliderListener4(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void stateChanged(javax.swing.event.ChangeEvent e) {
	    javax.swing.JSlider source = (javax.swing.JSlider) e.getSource();
	    if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
		owner.scaleValue0 = source.getValue();
		// The label shows the value divided by 1000, so slider value 2500 is formatted as 2.5.
		owner.scaleLabel0.setText("x " + TalbeVik.sliderFormat.format(owner.scaleValue0 / (double)1000) + " ");
	    }
	}
    }
