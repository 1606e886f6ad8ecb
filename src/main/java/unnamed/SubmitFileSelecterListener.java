/*
 * Queues a FileSelecter built from the owning menu, with false as its flag, on
 * WorkerPools.executor, but only when there is a non-null, non-empty selection.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitFileSelecterListener implements ActionListener
{
	final SortPopupMenu owner;

	SubmitFileSelecterListener(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (owner.selectedIndices == null) return;
		if (owner.selectedCount > 0) {
			FileSelecter farsch = new FileSelecter(owner, false);
			WorkerPools.executor.submit(farsch);
		}
	}
}
