package talbeVik;

import java.util.concurrent.ThreadPoolExecutor;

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
			setPoolSize(TalbeVik.filterPool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.previewPool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.statsPool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.maskPool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.cachePool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.blockPool, TalbeVik.threadCount);
			setPoolSize(TalbeVik.integratorPool, TalbeVik.threadCount);
		}
	}

	/**
	 * Sets core and maximum size; a growing pool gets its maximum first, since the core size may
	 * not exceed the maximum.
	 */
	private static void setPoolSize(ThreadPoolExecutor pool, int size) {
		if (size > pool.getMaximumPoolSize()) {
			pool.setMaximumPoolSize(size);
			pool.setCorePoolSize(size);
		} else {
			pool.setCorePoolSize(size);
			pool.setMaximumPoolSize(size);
		}
	}
}
