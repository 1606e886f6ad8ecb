/*
 * Switches multi-session mode on or off from its check box, working like the multi-channel
 * listener but owning WorkerPools.sessionList and column 2 of the shared channelSessions table.
 * Enabling it with frames loaded, or disabling it while channelSessions exists, needs an OK from a
 * modal dialog; on cancel the check box and menu item are restored and the method returns early.
 * Otherwise a FrameDetailsUpdater is queued on the analysis executor once the state is updated.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import unnamed.WorkerPools;
import unnamed.FrameDetailsUpdater;

class MultiSessionToggleListener implements ActionListener
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    MultiSessionToggleListener(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if(TalbeVik.multiSessionCheckBox.isSelected())
        {
            if(WorkerPools.frameRows != null)
            {
                String title = "Activating Multi-Session mode";
                String message = "You are about to activate Multi-Session mode" + System.lineSeparator() + System.lineSeparator();
                message = message + "This will clear all current frame details and processing details." + System.lineSeparator() + System.lineSeparator();
                message = message + "Click on OK to proceed" + System.lineSeparator();
                message = message + "or click on CANCEL to not swith to multi-channel mode";
                int response = JOptionPane.showConfirmDialog(TalbeVik.multiChannelParent, message, title,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
                message = null;

                // Any answer other than OK, including closing the dialog, leaves multi-session
                // mode off.
                if(response != JOptionPane.OK_OPTION)
                {
                    TalbeVik.multiSessionCheckBox.setSelected(false);
                    TalbeVik.multiSessionMenuItem.setEnabled(false);
                    return;
                }
                else
                {
                    // Set to false before doClick, so any handler that reads it during the
                    // programmatic clear sees false.
                    TalbeVik.resetOnToggle = false;
                    TalbeVik.clearButton.doClick();
                }
            }

            TalbeVik.multiSessionMenuItem.setEnabled(true);
            // Each activation starts with a new empty session list.
            WorkerPools.sessionList = new ArrayList<>();

            // If multi-channel mode is already on, its channelSessions table is reused rather than
            // rebuilt, so channel data in column 1 survives.
            if(!TalbeVik.multiChannelCheckBox.isSelected())
            {
                if(WorkerPools.frameRows != null)
                {
                    // Builds one row per loaded frame, with the frame's File from frameRows column
                    // 2 in column 0 and both other columns null; three frames give a 3 by 3 table.
                    // A non-File in that column raises a ClassCastException.
                    WorkerPools.channelSessions = new Object[WorkerPools.frameRows.length][3];

                    for(int i = 0; i < WorkerPools.frameRows.length; i++)
                    {
                        WorkerPools.channelSessions[i][0] = (File) WorkerPools.frameRows[i][2];
                        WorkerPools.channelSessions[i][1] = null;
                        WorkerPools.channelSessions[i][2] = null;
                    }
                }
            }
        }
        else if(WorkerPools.channelSessions != null)
        {
            String title = "De-activating Multi-Session mode";
            String message = "You are about to de-activate Multi-Session mode" + System.lineSeparator() + System.lineSeparator();
            message = message + "This will remove all session information from all frames." + System.lineSeparator() + System.lineSeparator();
            message = message + "Click on OK to proceed" + System.lineSeparator();
            message = message + "or click on CANCEL to keep multi-channel mode activated.";
            int response = JOptionPane.showConfirmDialog(TalbeVik.multiChannelParent, message, title,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
            message = null;

            if(response != JOptionPane.OK_OPTION)
            {
                TalbeVik.multiSessionCheckBox.setSelected(true);
                TalbeVik.multiSessionMenuItem.setEnabled(true);
                return;
            }
            else
            {
                if(WorkerPools.sessionList != null)
                {
                    WorkerPools.sessionList.clear();
                    WorkerPools.sessionList = null;
                }

                TalbeVik.multiSessionMenuItem.setEnabled(false);

                // Only column 2 is cleared, so channel assignments in column 1 stay for
                // multi-channel mode.
                for(int i = 0; i < WorkerPools.channelSessions.length; i++)
                {
                    WorkerPools.channelSessions[i][2] = null;
                }

                // The table is discarded only when neither mode remains active.
                if(!TalbeVik.multiChannelCheckBox.isSelected())
                    WorkerPools.channelSessions = null;
            }
        }
        else
        {
            // Without a channelSessions table no frame data is lost, so no confirmation is asked.
            TalbeVik.multiSessionMenuItem.setEnabled(false);

            if(WorkerPools.sessionList != null)
            {
                WorkerPools.sessionList.clear();
                WorkerPools.sessionList = null;
            }
        }

        // Runs on every path that did not return early, after sessionList and channelSessions have
        // reached their new state.
        FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, true, false, null, null);
        updater.addPropertyChangeListener(updater);
        WorkerPools.analysisExecutor.submit(updater);
    }
}
