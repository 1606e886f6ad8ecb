/*
 * Puts the image viewer's status label into its no-image colour and text, then relays out and
 * repaints the viewer panel.
 */
package unnamed;

import talbeVik.TalbeVik;

final class ClearImageViewerRunnable implements Runnable {

    @Override
    public void run() {
        TalbeVik.viewerStatusLabel.setForeground(TalbeVik.noImageColor);
        TalbeVik.viewerStatusLabel.setText("no image in image viewer");
        TalbeVik.imageViewerPanel.revalidate();
        TalbeVik.imageViewerPanel.repaint();
    }

} // End class ClearImageViewerRunnable
