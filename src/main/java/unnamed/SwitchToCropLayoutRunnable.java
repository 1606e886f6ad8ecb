/*
 * Replaces the composition label and combobox in row 10 of the bottom layout panel with the crop
 * hint panel and refreshes the panel. The hint panel spans grid columns 1 to 7.
 * AskUserToCropWorker queues it with invokeLater, and RestoreViewerLayoutRunnable swaps the
 * components back.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.GridBagConstraints;
import java.awt.Insets;

class SwitchToCropLayoutRunnable implements Runnable {

    final StackCompositionListener listener;
    final AskUserToCropWorker worker;

    SwitchToCropLayoutRunnable(AskUserToCropWorker worker, StackCompositionListener listener) {
        this.worker = worker;
        this.listener = listener;
    }

    @Override
    public void run() {
        TalbeVik.layoutPanel.remove(TalbeVik.compositionLabel);
        TalbeVik.layoutPanel.remove(TalbeVik.compositionComboBox);

        /* Add the hint panel */
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        // Seven columns from column 1 cover both the label's columns 1 to 3 and the combobox's
        // columns 4 to 7.
        constraints.gridwidth = 7;
        constraints.insets = new Insets(0, 0, 5, 5);
        constraints.gridx = 1;
        constraints.gridy = 10;

        TalbeVik.layoutPanel.add(TalbeVik.cropHintPanel, constraints);

        TalbeVik.layoutPanel.doLayout();
        TalbeVik.layoutPanel.revalidate();
        TalbeVik.layoutPanel.repaint();
    }

} // End class SwitchToCropLayoutRunnable
