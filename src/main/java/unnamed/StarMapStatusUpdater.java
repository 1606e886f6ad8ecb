/*
 * Sets the shared status label to a star map loading message in the status colour, then re-lays
 * out and repaints the content panel.
 */
package unnamed;

import talbeVik.TalbeVik;

class StarMapStatusUpdater implements Runnable{

		final ImageViewPanel panel;
		
		StarMapStatusUpdater(ImageViewPanel panel) {
			this.panel = panel;
		}
		
		public void run() {
			TalbeVik.statusLabel.setForeground(TalbeVik.statusColor);
			TalbeVik.statusLabel.setText("loading star map into image viewer...");
      		TalbeVik.contentPanel.revalidate();
      		TalbeVik.contentPanel.repaint();
		}
		
	}
