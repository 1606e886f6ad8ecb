/*
 * Event-thread task that disposes the file name asker's window and clears its frame reference.
 */
package unnamed;

class DisposeFrameTask2 implements Runnable {

	final FileNameAskerPanel fileNameAskerPanel;

	DisposeFrameTask2(FileNameAskerPanel fileNameAskerPanel) {
		this.fileNameAskerPanel = fileNameAskerPanel;
	}

	@Override
	public void run() {
		fileNameAskerPanel.frame.dispose();
		fileNameAskerPanel.frame = null;
	}
}
