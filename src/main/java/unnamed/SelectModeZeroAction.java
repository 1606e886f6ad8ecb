/*
 * Selects sort mode 0 in the main combo box, then starts a FilterWorker registered as its own
 * property change listener, passing the current flag checkbox state.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectModeZeroAction implements ActionListener
{
	final SortPopupMenu owner;

	SelectModeZeroAction(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		TalbeVik.sortModeComboBox.setSelectedItem(TalbeVik.sortModes[0]);
		boolean line0 = TalbeVik.flagCheckBox.isSelected();
		FilterWorker f = new FilterWorker(TalbeVik.workerPools);
		f.addPropertyChangeListener(f);
		f.execute(true, true, null, line0, false);
	}
}
