package talbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener for the thread slider. The condition is always true, so every change, including
 * mid-drag ones, updates threadCount, the label and all seven pools.
 */
class ThreadCountListener implements ChangeListener {
	/** Reference to main {@code TalbeVik} instance for this listener. */
	final TalbeVik talbeVik;

	/**
	 * Creates a context binding for the thread count slider.
	 *
	 * @param talbeVik the TalbeVik instance
	 */
	ThreadCountListener(TalbeVik talbeVik) {
		this.talbeVik = talbeVik;
	}

	/**
	 * resetting thread count
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JSlider theSlider = (JSlider) e.getSource();
		if (!theSlider.getValueIsAdjusting() | theSlider.getValueIsAdjusting()) {
			TalbeVik.threadCount = theSlider.getValue();
			talbeVik.threadLabel.setText(
					"using " + TalbeVik.threadFormat.format(TalbeVik.threadCount) + " threads");
			// Core and maximum size are set to the same value, so each pool runs at exactly
			// threadCount threads.
			TalbeVik.filterPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.filterPool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.previewPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.previewPool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.statsPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.statsPool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.maskPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.maskPool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.cachePool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.cachePool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.blockPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.blockPool.setMaximumPoolSize(TalbeVik.threadCount);
			TalbeVik.integratorPool.setCorePoolSize(TalbeVik.threadCount);
			TalbeVik.integratorPool.setMaximumPoolSize(TalbeVik.threadCount);
		}
	}
}
