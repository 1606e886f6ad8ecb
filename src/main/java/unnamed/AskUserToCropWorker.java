/*
 * Puts the viewer into crop mode on the reference frame, waits until that frame has loaded, and
 * then asks the user to draw a crop. The constructor is started from the event thread by
 * StackCompositionWorker. It marks a crop as pending, saves the slider values, points the
 * selection state at the reference row, detaches the frame-selection listener and queues the
 * switch to the crop hint layout. The background thread polls PreviewStretchWorker.finished every
 * 100 ms and then shows a message on the event thread. done attaches the crop mouse listener to
 * the active viewer.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class AskUserToCropWorker extends SwingWorker {

    final StackCompositionListener listener;

    public AskUserToCropWorker(StackCompositionListener listener) {

        this.listener = listener;

        WorkerPools.syncFrameState();
        // Set before execute, so the next composition change in StackCompositionWorker sees a
        // pending crop and queues RestoreViewerLayoutRunnable to leave crop mode.
        listener.cropPending = true;
        int selected = WorkerPools.frameTableView.getSelectedRow();
        if (selected != -1) {
            WorkerPools.frameTableView.removeRowSelectionInterval(selected, selected);
        }

        // Save the slider settings.
        TalbeVik.savedMinValue = TalbeVik.minSlider.getValue();
        TalbeVik.savedMaxValue = TalbeVik.maxSlider.getValue();

        // Select the reference frame.
        PreviewStretchWorker.finished = false;
        WorkerPools.referenceRow = listener.referenceIndex;
        // Column 2 of a frame row holds its File, so the reference row's file becomes both the
        // crop source and the selected file.
        WorkerPools.cropSourceFile = (File) WorkerPools.frameRows[WorkerPools.referenceRow][2];
        WorkerPools.selectedFile = (File) WorkerPools.frameRows[WorkerPools.referenceRow][2];
        WorkerPools.selectedRowIndex = WorkerPools.referenceRow;
        TalbeVik.viewModeComboBox.setSelectedIndex(2);

        // Detached so that table selection changes are not handled while cropping;
        // RestoreViewerLayoutRunnable adds it back.
        WorkerPools.frameSelectionModel.removeListSelectionListener(WorkerPools.frameSelectionListener);

        WorkerPools.cropping = true;

        // The same three flags choose the OpenGL viewer here, in done and in
        // RestoreViewerLayoutRunnable, so the crop listener is attached to and removed from the
        // same component.
        if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
            WorkerPools.glViewer.resetZoom();
        } else {
            WorkerPools.imagePanel.resetZoom();
        }

        // Modify the bottom panel in the GUI.
        SwingUtilities.invokeLater(new SwitchToCropLayoutRunnable(this, listener));

    }

    // Wait for the reference frame to be loaded.
    protected Void waitForCrop() throws InterruptedException {

        // finished was cleared in the constructor, so this waits for the new load; an interrupt
        // makes sleep throw, and done then sees it from get as an ExecutionException.
        while (!PreviewStretchWorker.finished) {
            Thread.sleep(100);
        }

        // The dialog is shown on the event thread while this worker waits.
        try {
            SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame,
                                      "Please select a crop of the reference light frame"
                                          + System.lineSeparator() + "for the integration composition.",
                                      "Select crop", JOptionPane.PLAIN_MESSAGE, TalbeVik.icon));
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The dialog's own exception is rethrown unchecked, so done reports it through get.
            throw new RuntimeException(e.getCause());
        }

        return null;

    }

    @Override
    public void done() {

        // get rethrows any background failure; cancellation and interruption are ignored, and the
        // crop setup below runs in every case.
        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("AskUserToCrop"));
        } catch (CancellationException e) {
        }

        WorkerPools.updateComposition();

        if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {
            // cropReady is cleared before the listener is attached, so no earlier crop counts as
            // drawn.
            WorkerPools.cropReady = false;
            WorkerPools.glViewer.addMouseListener(WorkerPools.cropMouseListener);
            WorkerPools.glViewer.addMouseMotionListener(WorkerPools.cropMouseListener);
            WorkerPools.glViewer.display();

        } else {
            WorkerPools.cropReady = false;
            WorkerPools.imagePanel.addMouseListener(WorkerPools.cropMouseListener);
            WorkerPools.imagePanel.addMouseMotionListener(WorkerPools.cropMouseListener);
            WorkerPools.imagePanel.repaint();

        }

    }

    @Override
    protected Object doInBackground() throws InterruptedException {
        return waitForCrop();
    }

} // End class AskUserToCropWorker
