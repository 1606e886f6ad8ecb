/*
 * Keeps one x-scale slider of the ratio panel in step with it: each change event copies the
 * integer slider value into scaleValue2 and relabels scaleLabel2.
 */
package unnamed;

import talbeVik.TalbeVik;

class XScaleSliderListener6 implements javax.swing.event.ChangeListener {
	final RatioPanel owner;
	XScaleSliderListener6(RatioPanel owner){
		this.owner = owner;
	}
	@Override
	public void stateChanged(javax.swing.event.ChangeEvent e) {
	    javax.swing.JSlider source = (javax.swing.JSlider) e.getSource();
	    if (!source.getValueIsAdjusting() | source.getValueIsAdjusting()) {
		owner.scaleValue2 = source.getValue();
		// The label shows the value divided by 1000, so slider value 2500 is formatted as 2.5.
		owner.scaleLabel2.setText("x " + TalbeVik.sliderFormat.format(owner.scaleValue2 / (double)1000) + " ");
	    }
	}
    }
