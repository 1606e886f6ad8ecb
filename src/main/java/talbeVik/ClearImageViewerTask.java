/*
 * Resets the shared image viewer panel so it holds only the status label, showing the no-image
 * text in the normal colour.
 */
package talbeVik;

class ClearImageViewerTask implements Runnable
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    ClearImageViewerTask(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void run()
    {
        TalbeVik.imageViewerLabel.setForeground(TalbeVik.normalColor);
        TalbeVik.imageViewerLabel.setText("no image in image viewer");
        TalbeVik.imageViewerPanel.removeAll();
        TalbeVik.imageViewerPanel.add(TalbeVik.imageViewerLabel);
        // After removeAll and add, revalidate recomputes the layout and repaint clears pixels left
        // by the removed image.
        TalbeVik.imageViewerPanel.revalidate();
        TalbeVik.imageViewerPanel.repaint();
    }
}
