/*
 * Holds the composition state that StackCompositionWorker and AskUserToCropWorker share. It starts
 * a new StackCompositionWorker for each action whose command is setStackComposition.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// Listener for the stack composition combobox.
public class StackCompositionListener implements ActionListener {

    final WorkerPools owner;

    /**
     * cropPending stays true while crop mode is active; previousIndex is the position of
     * previousComposition in compositionNames, used to switch the combobox back.
     */
    boolean cropPending;
    String currentComposition;
    String previousComposition;
    int previousIndex;
    int referenceIndex;

    public StackCompositionListener(WorkerPools owner) {
        this.owner = owner;
        cropPending = false;
        // Taken from the combobox at construction, so the first worker already has a previous
        // value to compare against.
        currentComposition = TalbeVik.compositionComboBox.getItemAt(TalbeVik.compositionComboBox.getSelectedIndex());
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if ("setStackComposition".equals(event.getActionCommand())) {
            new StackCompositionWorker(this).execute();
        }
    }

} // End class StackCompositionListener
