/*
 * Event-thread task that lets FileNameAskerPanel's blocking constructor queue showFrame through
 * SwingUtilities.invokeLater.
 */
package unnamed;

class ShowFrameTask implements Runnable {
	  
	  final FileNameAskerPanel fileNameAskerPanel;
	  ShowFrameTask(FileNameAskerPanel fileNameAskerPanel) {
	    this.fileNameAskerPanel = fileNameAskerPanel;
	  }

	  @Override
	  public void run() {
	    fileNameAskerPanel.showFrame();
	  }
} /* ShowFrameTask */
