package unnamed;

/**
 * Resets all 8 range combos on the open tool panel to index 2. It does nothing when no panel is
 * open.
 */
class RefreshRowsTask implements Runnable {
	final SelectiveColorPanel panel;
	
	RefreshRowsTask(SelectiveColorPanel panel) {
		this.panel = panel;
	}
	
	@Override
	public void run() {
		if (SelectiveColorAction.toolPanel != null) {
			for (int i = 0; i < 8; i++) {
				SelectiveColorAction.toolPanel.rangeCombos[i].setSelectedIndex(2);
				SelectiveColorAction.toolPanel.rangeCombos[i].repaint();
			}
			SelectiveColorAction.toolPanel.revalidate();
			SelectiveColorAction.toolPanel.repaint();
		}
	}

}
