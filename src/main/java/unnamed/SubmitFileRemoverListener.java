/*
 * Queues a FileRemover built from the owning menu on WorkerPools.executor, but only when
 * selectedIndices is non-null and selectedCount is positive.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitFileRemoverListener implements ActionListener
{
	final SortPopupMenu owner;

	SubmitFileRemoverListener(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (owner.selectedIndices == null) return;
		if (owner.selectedCount > 0) {
			FileRemover delPaths2 = new FileRemover(owner);
			WorkerPools.executor.submit(delPaths2);
		}
	}
}
