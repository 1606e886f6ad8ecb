/*
 * Keeps WorkerPools.currentDebayer in step with the debayer combobox. If the choice changes while
 * normalization data exists, it asks for confirmation when re-normalizing is needed. That is when
 * the re-normalize box is ticked or some frame row's column 15 holds a value other than "no". On
 * yes it keeps the new algorithm, discards normalizationRows, sets columns 7 and 8 of every row to
 * "-" and submits a FrameDetailsUpdater. On any other answer it puts the combobox back on the
 * current algorithm.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class DebayerSelectionListener implements ActionListener {

    final WorkerPools owner;

    public DebayerSelectionListener(WorkerPools owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {

        int initDebayerSelection;
        boolean reNorm = false;

        // Every branch ends by assigning currentDebayer from the combobox, so the two agree after
        // each event.
        if (!TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex()).equals(WorkerPools.currentDebayer)) {

            // The debayer algorithm has changed. So we check if the data has been normalized, and
            // if it has, we ask the user to re-normalize all frames to get a correct result.

            if (WorkerPools.normalizationRows != null) {

                // A ticked re-normalize box forces the prompt without inspecting the frame rows.
                if (TalbeVik.reNormalizeBox.isSelected()) {

                    reNorm = true;

                } else {

                    // Only re-normalize when there is a frame whose column 15 is not "no".
                    if (WorkerPools.frameRows != null) {
                        for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                            // Null cells are skipped, and the first non-null value other than "no"
                            // is enough; for rows "no", null, "yes" the loop stops at the third
                            // with reNorm true.
                            if (WorkerPools.frameRows[i][15] != null) {
                                if (!((String) WorkerPools.frameRows[i][15]).equals("no")) {
                                    reNorm = true;
                                    break;
                                }
                            }
                        }
                    }

                }

                if (reNorm) {

                    // Prepare message.
                    String message = "Do you want to re-normalize all data?";
                    JTextArea textArea = new JTextArea();
                    textArea.setFont(TalbeVik.textFont);
                    textArea.setBackground(Color.DARK_GRAY);
                    textArea.setForeground(new Color(204, 255, 255));
                    textArea.append("Do you want to re-normalize all data?"
                                        + System.lineSeparator() + System.lineSeparator() + "If you change the debayer algorithm"
                                        + System.lineSeparator() + "you will need to re-normalize all the data, because"
                                        + System.lineSeparator() + "a different debayer algorithm will have a significant effect,"
                                        + System.lineSeparator() + "on the dispersion and noise in your data."
                                        + System.lineSeparator() + System.lineSeparator() + "Are you sure that you want to change the debayer algorithm?");

                    // Ask the user to re-normalize all frames.
                    int choice = JOptionPane.showConfirmDialog(TalbeVik.debayerComboBox, textArea, message, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.icon);
                    if (choice != JOptionPane.YES_OPTION) {

                        // If the user does not select YES, we set the combobox back to the current debayer algorithm.
                        initDebayerSelection = -1;
                        // Linear search for the current algorithm in debayerAlgorithms; if it is
                        // absent, initDebayerSelection stays -1, which clears the combobox
                        // selection.
                        for (int i = 0; i < TalbeVik.debayerAlgorithms.length; i++) {
                            if (WorkerPools.currentDebayer.equals(TalbeVik.debayerAlgorithms[i])) {
                                initDebayerSelection = i;
                                break;
                            }
                        }
                        // Changing the index fires this listener again; at that moment the
                        // selection equals currentDebayer, so the nested call takes only the last
                        // branch.
                        TalbeVik.debayerComboBox.setSelectedIndex(initDebayerSelection);
                        WorkerPools.currentDebayer = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());

                    } else {

                        // If the user selects YES, we keep the selected debayer algorithm, and delete the normalized data.
                        WorkerPools.currentDebayer = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());
                        // With normalizationRows null, later debayer changes skip the prompt until
                        // normalization data exists again.
                        WorkerPools.normalizationRows = null;
                        // We clear columns 7 and 8 in the frame table.
                        if (WorkerPools.frameRows != null) {
                            for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                                WorkerPools.frameRows[i][7] = "-";
                                WorkerPools.frameRows[i][8] = "-";
                            }
                        }

                        // The worker registers itself as its own property change listener and then
                        // runs on the shared executor rather than on the event thread.
                        FrameDetailsUpdater frameDetailsUpdater = new FrameDetailsUpdater(true, null, null, false, false, true, true, false, null, null);
                        frameDetailsUpdater.addPropertyChangeListener(frameDetailsUpdater);
                        WorkerPools.workerExecutor.submit(frameDetailsUpdater);
                    }

                    textArea = null;
                    message = null;

                } else {

                    // No re-normalizing is required, so the new selection is simply adopted.
                    WorkerPools.currentDebayer = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());

                }

            } else {

                WorkerPools.currentDebayer = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());

            }

        } else {

            WorkerPools.currentDebayer = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());

        }

    }

} // End class DebayerSelectionListener
