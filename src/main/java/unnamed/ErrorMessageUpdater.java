/*
 * Shows the shared imageName text in the error color in place of whatever the progress panel held,
 * then lays out and repaints the panel.
 */
package unnamed;

import talbeVik.TalbeVik;

class ErrorMessageUpdater implements Runnable {

    final PreviewStretchWorker stack;

    ErrorMessageUpdater(PreviewStretchWorker stack) {
        this.stack = stack;
    }

    @Override
    public void run() {
        TalbeVik.errorLabel.setForeground(TalbeVik.errorColor);
        TalbeVik.errorLabel.setText(PreviewStretchWorker.imageName);
        TalbeVik.progressPanel.removeAll();
        TalbeVik.progressPanel.add(TalbeVik.errorLabel);
        // Layout is recomputed after the child swap, and the repaint clears what the removed
        // component drew.
        TalbeVik.progressPanel.revalidate();
        TalbeVik.progressPanel.repaint();

    }
}
