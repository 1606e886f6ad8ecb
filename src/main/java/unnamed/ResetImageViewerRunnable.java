/*
 * Resets the image viewer's status label to the no-image text and colour, then relays out and
 * repaints the viewer panel.
 */
package unnamed;

import talbeVik.TalbeVik;

final class ResetImageViewerRunnable implements Runnable {

    @Override
    public void run() {
        TalbeVik.viewerStatusLabel.setForeground(TalbeVik.noImageColor);
        TalbeVik.viewerStatusLabel.setText("no image in image viewer");
        TalbeVik.imageViewerPanel.revalidate();
        TalbeVik.imageViewerPanel.repaint();
    }

} // End class ResetImageViewerRunnable
