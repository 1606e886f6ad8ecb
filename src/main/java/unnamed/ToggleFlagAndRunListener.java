/*
 * Sets the flag checkbox to match the owner's flipSorting value, then runs a FilterWorker with
 * that state; the worker is registered as its own property change listener.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleFlagAndRunListener implements ActionListener
{
	final SortPopupMenu owner;

	ToggleFlagAndRunListener(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (owner.flipSorting) {
			TalbeVik.flagCheckBox.setSelected(true);
		} else {
			TalbeVik.flagCheckBox.setSelected(false);
		}
		boolean state = TalbeVik.flagCheckBox.isSelected();
		FilterWorker f = new FilterWorker(TalbeVik.workerPools);
		f.addPropertyChangeListener(f);
		f.execute(true, true, null, state, false);
	}
}
