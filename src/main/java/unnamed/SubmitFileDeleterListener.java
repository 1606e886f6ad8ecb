/*
 * Queues a FileDeleter built from the owning menu on WorkerPools.executor, but only when the
 * menu's selectedIndices is non-null and selectedCount is positive.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SubmitFileDeleterListener implements ActionListener
{
	final SortPopupMenu owner;

	SubmitFileDeleterListener(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (owner.selectedIndices == null) return;
		if (owner.selectedCount > 0) {
			FileDeleter delFiles = new FileDeleter(owner);
			WorkerPools.executor.submit(delFiles);
			delFiles = null;
		}
	}
}
