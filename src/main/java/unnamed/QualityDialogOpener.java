/*
 * Shows the quality dialog on the event thread by calling showDialogFrame.
 */
package unnamed;

class QualityDialogOpener implements Runnable{

		final JpegQualityAsker panel;
		
		QualityDialogOpener(JpegQualityAsker panel) {
			this.panel = panel;
		}
		
		public void run() {
			
			this.panel.showDialogFrame();
			
		}
		
	}
