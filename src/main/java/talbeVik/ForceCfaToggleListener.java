/*
 * Handles clicks on the force-CFA check box by copying its state into WorkerPools.forceCfa, except
 * when a processing task exists and some frame row has "no" in column 15. In that case the user
 * must confirm: on Yes the flag changes, the processing task is dropped, columns 7 and 8 of every
 * frame row are reset to "-" and a FrameDetailsUpdater is queued on the analysis executor; on No
 * the check box is put back to match the stored flag.
 */
package talbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.WorkerPools;
import unnamed.FrameDetailsUpdater;

class ForceCfaToggleListener implements ActionListener
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    ForceCfaToggleListener(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // When the box already matches the flag there is nothing to reconcile, and the final else
        // just reassigns the same value.
        if(TalbeVik.forceCfaCheckBox.isSelected() != WorkerPools.forceCfa)
        {
            if(WorkerPools.processingTask != null)
            {
                boolean dataIsNormalized = false;
                // The labelled break ends the scan at the first row whose column 15 is "no"; null
                // entries are skipped, and any non-String value there would raise a
                // ClassCastException from the cast.
                label:
                if(WorkerPools.frameRows != null)
                {

                    for(int f = 0; f < WorkerPools.frameRows.length; f++)
                    {
                        if(WorkerPools.frameRows[f][15] == null)
                            continue;
                        else if(((String) (WorkerPools.frameRows[f][15])).equals("no"))
                        {
                            dataIsNormalized = true;
                            break label;
                        }
                    }
                }

                if(dataIsNormalized)
                {
                    String title = "Do you want to re-normalize all data?";

                    JTextArea message = new JTextArea();
                    message.setFont(TalbeVik.labelFont);
                    message.setBackground(Color.DARK_GRAY);
                    message.setForeground(new Color(204, 255, 255));

                    message.append("Do you want to re-normalize all data?" + System.lineSeparator() + System.lineSeparator());
                    message.append("If you enable/disable the forcing of CFA processing," + System.lineSeparator());
                    message.append("you will need to re-normalize all the data, because" + System.lineSeparator());
                    message.append("the number of data channels to process will change." + System.lineSeparator() + System.lineSeparator());
                    message.append("Are you sure that you want to change the Force CFA setting?");

                    // The dialog is modal, so the flag stays unchanged until the user answers;
                    // closing the dialog is not YES_OPTION and so takes the No branch.
                    int response = JOptionPane.showConfirmDialog(TalbeVik.forceCfaParent, message, title,
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
                    message = null;

                    if(response == JOptionPane.YES_OPTION)
                    {
                        WorkerPools.forceCfa = TalbeVik.forceCfaCheckBox.isSelected();
                        
                        // With the processing task gone, a later toggle skips the dialog and
                        // commits directly until a new task is set.
                        WorkerPools.processingTask = null;
                        
                        if(WorkerPools.frameRows!=null)
                            for(int f = 0; f < WorkerPools.frameRows.length; f++)
                            {
                                WorkerPools.frameRows[f][7] = "-";
                                WorkerPools.frameRows[f][8] = "-";
                            }

                        // The updater registers itself as its own property-change listener before
                        // it is submitted to the analysis executor.
                        FrameDetailsUpdater updater = new FrameDetailsUpdater(true, null, null, false, false, true, true, false, null, null);
                        updater.addPropertyChangeListener(updater);
                        WorkerPools.analysisExecutor.submit(updater);
                    }
                    else
                    {
                        // Restores the check box to the stored flag, so the assignment below
                        // leaves forceCfa unchanged.
                        if(WorkerPools.forceCfa)
                            TalbeVik.forceCfaCheckBox.setSelected(true);
                        else
                            TalbeVik.forceCfaCheckBox.setSelected(false);
                        
                        WorkerPools.forceCfa = TalbeVik.forceCfaCheckBox.isSelected();
                    }
                }
                else
                {
                    WorkerPools.forceCfa = TalbeVik.forceCfaCheckBox.isSelected();
                }
            }
            else
                WorkerPools.forceCfa = TalbeVik.forceCfaCheckBox.isSelected();
        }
        else
            WorkerPools.forceCfa = TalbeVik.forceCfaCheckBox.isSelected();
    }
}
