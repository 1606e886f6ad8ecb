/*
 * Switches multi-channel mode on or off from its check box, keeping the check box, its menu item,
 * WorkerPools.channelList and the shared channelSessions table consistent. Turning it on with
 * frames loaded, or off while channelSessions exists, first asks for confirmation; cancelling
 * restores the check box and menu item and returns without further work. Every path that does not
 * return ends by queuing a FrameDetailsUpdater on the analysis executor.
 */
package talbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import unnamed.WorkerPools;
import unnamed.FrameDetailsUpdater;

class MultiChannelToggleListener implements ActionListener
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    MultiChannelToggleListener(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if(TalbeVik.multiChannelCheckBox.isSelected())
        {
            if(WorkerPools.frameRows != null)
            {
                String title = "Activating Multi-Channel mode";
                String message = "You are about to activate Multi-Channel mode" + System.lineSeparator() + System.lineSeparator();
                message = message + "This will clear all current frame details and processing details." + System.lineSeparator() + System.lineSeparator();
                message = message + "Click on OK to proceed" + System.lineSeparator();
                message = message + "or click on CANCEL to not swith to multi-channel mode";
                int response = JOptionPane.showConfirmDialog(TalbeVik.multiChannelParent, message, title,
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
                message = null;

                // Any answer other than OK, including closing the dialog, leaves multi-channel
                // mode off.
                if(response != JOptionPane.OK_OPTION)
                {
                    TalbeVik.multiChannelCheckBox.setSelected(false);
                    TalbeVik.multiChannelMenuItem.setEnabled(false);
                    return;
                }
                else
                {
                    // resetOnToggle is set to false before the programmatic click, so any handler
                    // that reads it while doClick runs sees false.
                    TalbeVik.resetOnToggle = false;
                    TalbeVik.clearButton.doClick();
                }
            }

            TalbeVik.multiChannelMenuItem.setEnabled(true);
            // A fresh empty channel list is created each time the mode is switched on, discarding
            // any earlier one.
            WorkerPools.channelList = new ArrayList<>();

            // When multi-session mode is on, the existing channelSessions table is kept, since
            // both modes share it.
            if(!TalbeVik.multiSessionCheckBox.isSelected())
            {
                if(WorkerPools.frameRows != null)
                {
                    // One row per frame: column 0 holds the frame's File taken from frameRows
                    // column 2, and columns 1 and 2 start empty; column 1 is what this listener
                    // clears on de-activation and column 2 what the multi-session listener clears.
                    // A non-File in frameRows column 2 raises a ClassCastException.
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
            String title = "De-activating Multi-Channel mode";
            String message = "You are about to de-activate Multi-Channel mode" + System.lineSeparator() + System.lineSeparator();
            message = message + "This will remove all channel information from all frames." + System.lineSeparator() + System.lineSeparator();
            message = message + "Click on OK to proceed" + System.lineSeparator();
            message = message + "or click on CANCEL to keep multi-channel mode activated.";
            int response = JOptionPane.showConfirmDialog(TalbeVik.multiChannelParent, message, title,
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, TalbeVik.appIcon);
            message = null;

            if(response != JOptionPane.OK_OPTION)
            {
                TalbeVik.multiChannelMenuItem.setEnabled(true);
                TalbeVik.multiChannelCheckBox.setSelected(true);
                return;
            }
            else
            {
                if(WorkerPools.channelList != null)
                {
                    WorkerPools.channelList.clear();
                    WorkerPools.channelList = null;
                }

                // Only the channel column is wiped, leaving each frame's File and column 2 in
                // place for multi-session mode.
                for(int i = 0; i < WorkerPools.channelSessions.length; i++)
                {
                    WorkerPools.channelSessions[i][1] = null;
                }

                // The whole table is dropped only when multi-session mode does not still need it.
                if(!TalbeVik.multiSessionCheckBox.isSelected())
                    WorkerPools.channelSessions = null;

                TalbeVik.multiChannelMenuItem.setEnabled(false);
            }
        }
        else
        {
            // With no channelSessions table there is no frame data to lose, so the mode is
            // switched off without asking.
            TalbeVik.multiChannelMenuItem.setEnabled(false);

            if(WorkerPools.channelList != null)
            {
                WorkerPools.channelList.clear();
                WorkerPools.channelList = null;
            }
        }

        // Queued only after the mode state above is settled; the updater is its own
        // property-change listener.
        FrameDetailsUpdater updater = new FrameDetailsUpdater(false, null, null, false, false, false, true, false, null, null);
        updater.addPropertyChangeListener(updater);
        WorkerPools.analysisExecutor.submit(updater);
    }
}
