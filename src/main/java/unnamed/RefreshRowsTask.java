/*
 * Runnable that, when ControlPanel2.toolPanel is set, selects index 2 in each of its first eight
 * range combos and then revalidates and repaints that panel.
 */
package unnamed;

class RefreshRowsTask implements Runnable {
	final ColorBalancePanel panel;
	
	RefreshRowsTask(ColorBalancePanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		if (ControlPanel2.toolPanel != null) {
			// Needs at least eight range combos with three or more items each; fewer would throw.
			for (int i = 0; i < 8; i++) {
				ControlPanel2.toolPanel.rangeCombos[i].setSelectedIndex(2);
				ControlPanel2.toolPanel.rangeCombos[i].repaint();
			}
			ControlPanel2.toolPanel.revalidate();
			ControlPanel2.toolPanel.repaint();
		}
	}

}
