/*
 * Disposes of the quality dialog's frame on the event thread and clears the panel's reference.
 */
package unnamed;

class QualityDialogCloser implements Runnable{

		final JpegQualityAsker panel;
		
		QualityDialogCloser(JpegQualityAsker panel) {
			this.panel = panel;
		}
		
		public void run() {
			
			//close dialog frame
			this.panel.dialogFrame.dispose();
			this.panel.dialogFrame = null;
			
		}
		
	}
