/*
 * Reapplies the stored divider ratio to the split pane, then records the pane's current width and
 * divider location and derives a fresh ratio from them.
 */
package unnamed;

import talbeVik.TalbeVik;

final class DividerUpdater implements Runnable {
	public void run() {
		if ((ResizeListener.dividerRatio >= 0.0) && (ResizeListener.dividerRatio <= 1.0)) {
			TalbeVik.splitPane.setDividerLocation(ResizeListener.dividerRatio);
		}
		ResizeListener.splitPaneWidth = TalbeVik.splitPane.getWidth();
		ResizeListener.dividerLocation = TalbeVik.splitPane.getDividerLocation();
		// Example: location 500, width 1010 and divider size 10 give a ratio of 0.5.
		ResizeListener.dividerRatio = (double) ResizeListener.dividerLocation / (ResizeListener.splitPaneWidth - TalbeVik.splitPane.getDividerSize());
	}
}
