/*
 * Runnable for the Swing event thread: when the shared tool panel exists, it selects index 2 in
 * each of its first eight range combos and repaints them and the panel.
 */
package unnamed;

class RefreshPanelTask implements Runnable
{
	final SelectiveColorWorker worker;
	
	RefreshPanelTask(SelectiveColorWorker worker)
	{
		this.worker = worker;
	}
	@Override
	public void run()
	{
		if (ControlPanel2.toolPanel != null)
		{
			for (int idx = 0; idx < 8; idx++)
			{
				ControlPanel2.toolPanel.rangeCombos[idx].setSelectedIndex(2);
				ControlPanel2.toolPanel.rangeCombos[idx].repaint();
			}
			ControlPanel2.toolPanel.revalidate();
			ControlPanel2.toolPanel.repaint();
		}
	}

	
}
