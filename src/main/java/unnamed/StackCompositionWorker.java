package unnamed;

import talbeVik.TalbeVik;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Handles a new stack composition choice. Index 2 of compositionNames is the crop composition,
 * which needs a star analysis and a reference frame.
 */
class StackCompositionWorker extends SwingWorker {

    final StackCompositionListener listener;

    StackCompositionWorker(StackCompositionListener listener) {
        this.listener = listener;
    }

    // Compose the stack.
    protected Void composeStack() {

        // Frame state is synced before the table columns are read.
        WorkerPools.syncFrameState();

        // The method is executed as soon as a stack composition is selected from the
        // combobox. For the crop composition, we ask the user whether a crop
        // selection should be drawn or redrawn.

        listener.previousComposition = listener.currentComposition;
        // There is no break, so the last matching name wins. If nothing matches, previousIndex
        // keeps its old value.
        for (int i = 0; i < TalbeVik.compositionNames.length; i++) {
            if (listener.previousComposition.equals(TalbeVik.compositionNames[i])) {
                listener.previousIndex = i;
            }
        }

        listener.currentComposition = TalbeVik.compositionComboBox.getItemAt(TalbeVik.compositionComboBox.getSelectedIndex());

        // Check if there is a light frame with a stars analysis.
        // Check if there is a reference frame.
        int starsFound = 0;
        // The values are used as flags: 1 means found.
        int referenceFound = 0;
        if (WorkerPools.frameRows != null) {

            // Check if there is a star analysis.
            starsFound = 0;
            for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                // Column 1 must be a non-null String. Any row containing " STAR" counts as
                // analysed.
                if (((String) WorkerPools.frameRows[i][1]).contains(" STAR")) {
                    starsFound = 1;
                    break;
                }
            }

            // Check if a reference frame is selected.
            referenceFound = 0;
            for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                // Column 10 must be a non-null String. The first row containing " REF" becomes
                // referenceIndex.
                if (((String) WorkerPools.frameRows[i][10]).contains(" REF")) {
                    listener.referenceIndex = i;
                    referenceFound = 1;
                    break;
                }
            }
        }

        // Check if a crop is still pending.
        if (listener.cropPending) {

            // A crop started earlier is finished on the event thread, and the normal layout comes
            // back.
            SwingUtilities.invokeLater(new RestoreViewerLayoutRunnable(this));

        }

        // Switching into crop from another composition with no crop pending leads to the draw-crop
        // question.
        if ((listener.currentComposition.equals(TalbeVik.compositionNames[2])) && (!listener.previousComposition.equals(TalbeVik.compositionNames[2])) && (!listener.cropPending)) {

            // The crop option has been selected and no crop is pending.

            // First check if there is a star analysis.
            if (starsFound == 0) {
                // These dialogs are shown on the event thread while the worker waits.
                runOnEdt(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Please analyse the stars of the lights first.",
                                              "Stars are not yet analysed", JOptionPane.INFORMATION_MESSAGE, TalbeVik.icon));

                listener.currentComposition = listener.previousComposition;
                // Setting the index fires the combobox action again. That starts another worker
                // with current equal to previous.
                runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

            } else if (referenceFound == 0) {

                // Check if a reference frame is selected.
                runOnEdt(() -> JOptionPane.showMessageDialog(null,
                                              "Please analyse the stars of the lights first"
                                                  + System.lineSeparator() + "and select a reference frame.",
                                              "No reference frame present", JOptionPane.INFORMATION_MESSAGE, TalbeVik.icon));

                // Switch composition back to the previous selection.
                listener.currentComposition = listener.previousComposition;
                runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

            } else {

                final int[] answer = {JOptionPane.CLOSED_OPTION};
                runOnEdt(() -> answer[0]
                    = JOptionPane.showConfirmDialog(TalbeVik.mainFrame,
                                                    "Do you want to select a crop of"
                                                        + System.lineSeparator() + "the reference frame for the integration composition?"
                                                        + System.lineSeparator() + System.lineSeparator() + "Click on yes and draw the crop rectangle"
                                                        + System.lineSeparator() + "on the reference frame when it's loaded."
                                                        + System.lineSeparator() + System.lineSeparator() + "Click on APPLY CROP to finish.",
                                                    "Draw a crop of the reference frame?", JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE, TalbeVik.icon));
                int choice = answer[0];
                if (choice == JOptionPane.YES_OPTION) {

                    // The constructor of AskUserToCropWorker must run on the event thread; it sets
                    // cropPending and takes over the viewer before execute is called.
                    runOnEdt(() -> new AskUserToCropWorker(listener).execute());

                } else {

                    // The user does not want to crop, so we switch back to the previous composition.
                    listener.currentComposition = listener.previousComposition;
                    // Declining leaves no crop in progress.
                    listener.cropPending = false;
                    runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

                }

            }

        } else if ((listener.currentComposition.equals(TalbeVik.compositionNames[2])) && (listener.previousComposition.equals(TalbeVik.compositionNames[2])) && (!listener.cropPending)) {

            // The composition is already set to the crop composition.

            // First check if there is a star analysis.
            if (starsFound == 0) {
                // This is the same check for re-selecting crop while crop is already the active
                // composition.
                runOnEdt(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame, "Please analyse the stars of the lights first.",
                                              "Stars are not yet analysed", JOptionPane.INFORMATION_MESSAGE, TalbeVik.icon));
                listener.currentComposition = listener.previousComposition;
                runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

            } else if (referenceFound == 0) {

                // Check if a reference frame is selected.
                runOnEdt(() -> JOptionPane.showMessageDialog(TalbeVik.mainFrame,
                                              "Please analyse the stars of the lights first"
                                                  + System.lineSeparator() + "and select a reference frame.",
                                              "No reference frame present", JOptionPane.INFORMATION_MESSAGE, TalbeVik.icon));

                // Switch composition back to the previous selection.
                listener.currentComposition = listener.previousComposition;
                runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

            } else {

                // Re-selecting crop offers to redraw the existing crop region.
                final int[] answer = {JOptionPane.CLOSED_OPTION};
                runOnEdt(() -> answer[0]
                    = JOptionPane.showConfirmDialog(TalbeVik.mainFrame,
                                                    "Do you want to redraw the crop region?"
                                                        + System.lineSeparator()
                                                        + "Click on APPLY CROP to finish.",
                                                    "Redraw a crop of the reference frame? ", JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE, TalbeVik.icon));
                int choice = answer[0];
                if (choice == JOptionPane.YES_OPTION) {
                    runOnEdt(() -> new AskUserToCropWorker(listener).execute());

                } else {
                    listener.currentComposition = listener.previousComposition;
                    listener.cropPending = false;
                    runOnEdt(() -> TalbeVik.compositionComboBox.setSelectedIndex(listener.previousIndex));

                }

            }

        } else if (!listener.currentComposition.equals(TalbeVik.compositionNames[2])) {

            // Another composition was selected, so we reset the crop state.
            WorkerPools.compositionReady = false;
            // Zero reference size marks that no crop dimensions are stored.
            listener.cropPending = false;
            WorkerPools.refWidth = 0;
            WorkerPools.refHeight = 0;
            WorkerPools.updateComposition();

        } else {

            // The crop composition is selected while a crop was pending.
            // The crop dialog does not have to be shown.
            listener.cropPending = false;

        }

        // The Void result is ignored. This worker runs only for its side effects.
        return null;

    }

    // Runs the given code on the event dispatch thread and waits for it to finish.
    private static void runOnEdt(Runnable code) {
        try {
            SwingUtilities.invokeAndWait(code);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    protected Object doInBackground() {
        return composeStack();
    }

} // End class StackCompositionWorker
