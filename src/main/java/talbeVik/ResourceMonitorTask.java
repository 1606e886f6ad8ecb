/*
 * On each timer tick, samples process and system CPU load, heap and physical memory use, and free
 * space on the work directory's drive, then updates and colours the status labels on the owner.
 * CPU and RAM use normal below 50%, warning from 50% to under 80% and critical from 80%. Free disk
 * space is written to three TalbeVik fields. Under 5 GB free it either replaces a work directory
 * that no longer exists with the user's home directory and offers to choose another, or shows a
 * one-time low-space warning guarded by lowDiskWarned.
 */
package talbeVik;

import java.awt.Color;
import java.io.File;
import java.nio.file.Paths;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import unnamed.WorkerPools;

class ResourceMonitorTask extends TimerTask
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    ResourceMonitorTask(TalbeVik owner)
    {
        app = owner;
    }

    @Override
    public void run()
    {
        // Loads come as fractions and are scaled to percent, so 0.37 becomes 37.0.
        double appCpuLoad = TalbeVik.osBean.getProcessCpuLoad() * 100;
        double osCpuLoad = TalbeVik.osBean.getSystemCpuLoad() * 100;
        // totalMemory is the heap currently reserved, in bytes, converted to MiB: 536870912 bytes
        // gives 512.0.
        double appUsedRam = (Double)(Runtime.getRuntime().totalMemory() / (1024.0 * 1024.0));
        // Used physical memory is physicalMemoryTotal minus free memory in MiB, so
        // physicalMemoryTotal must be in MiB too; with 16384 total and 4 GiB free this gives 16384
        // - 4096 = 12288.
        double osUsedRam = (Double)(TalbeVik.physicalMemoryTotal - ((TalbeVik.osBean.getFreePhysicalMemorySize()) / (1024.0 * 1024.0)));
        
        // A raw reading of -1 scales to exactly -100 and is shown as 0% in the normal colour
        // instead of as a negative load.
        if(appCpuLoad == -100)
        {
            app.appLoadLabel.setForeground(TalbeVik.normalColor);
            app.appLoadLabel.setText("APP " + TalbeVik.percentFormat.format(0) + "%");
        }
        else
        {
            // For example 65.0 falls in the warning band, while 80.0 is already critical.
            if(appCpuLoad>=80)
                app.appLoadLabel.setForeground(TalbeVik.criticalColor);
            else if((appCpuLoad>=50) & (appCpuLoad<80))
                app.appLoadLabel.setForeground(TalbeVik.warningColor);
            else
                app.appLoadLabel.setForeground(TalbeVik.normalColor);
            
            app.appLoadLabel.setText("APP " + TalbeVik.percentFormat.format(appCpuLoad) + "%");
        }
        if(osCpuLoad == -100)
        {
            app.osLoadLabel.setForeground(TalbeVik.normalColor);
            app.osLoadLabel.setText("OS " + TalbeVik.percentFormat.format(0) + "%");
        }
        else
        {
            if(osCpuLoad>=80)
                app.osLoadLabel.setForeground(TalbeVik.criticalColor);
            else if((osCpuLoad>=50) & (osCpuLoad<80))
                app.osLoadLabel.setForeground(TalbeVik.warningColor);
            else
                app.osLoadLabel.setForeground(TalbeVik.normalColor);
            
            app.osLoadLabel.setText("OS " + TalbeVik.percentFormat.format(osCpuLoad) + "%");
        }

        // APP RAM section
        if((appUsedRam / TalbeVik.appMemoryMax * 100) >= 80)
            app.appMemoryLabel.setForeground(TalbeVik.criticalColor);
        else if(((appUsedRam / TalbeVik.appMemoryMax * 100) >= 50) & ((appUsedRam / TalbeVik.appMemoryMax * 100) < 80))
            app.appMemoryLabel.setForeground(TalbeVik.warningColor);
        else
            app.appMemoryLabel.setForeground(TalbeVik.normalColor);

        // The colour was chosen from appUsedRam as a share of appMemoryMax, recomputed in each
        // test: 512 of 1024 is 50%, which gives the warning colour.
        app.appMemoryLabel.setText("RAM " + " APP " + TalbeVik.percentFormat.format(appUsedRam) + "/" + TalbeVik.percentFormat.format(TalbeVik.appMemoryMax));

        // OS RAM Section
        if((osUsedRam / TalbeVik.physicalMemoryTotal * 100) >= 80)
            app.osMemoryLabel.setForeground(TalbeVik.criticalColor);
        else if(((osUsedRam / TalbeVik.physicalMemoryTotal * 100) >= 50) & ((osUsedRam / TalbeVik.physicalMemoryTotal * 100) < 80))
            app.osMemoryLabel.setForeground(TalbeVik.warningColor);
        else
            app.osMemoryLabel.setForeground(TalbeVik.normalColor);

        // The colour above follows osUsedRam over physicalMemoryTotal: 12288 of 16384 is 75%,
        // inside the warning band.
        app.osMemoryLabel.setText("OS " + TalbeVik.percentFormat.format(osUsedRam) + "/" + TalbeVik.percentFormat.format(TalbeVik.physicalMemoryTotal));

        // Free HDD Section
        
        if(WorkerPools.workingDirectory == null)
        { 
            // Without a chosen work directory, free space is measured on the process's current
            // directory, resolved to an absolute path.
            String wrkDir = Paths.get("").toAbsolutePath().toString();
            File workDirectory = new File(wrkDir);
            wrkDir = null;
            // Usable bytes are converted to GiB: 21474836480 bytes gives 20.0, which lands in the
            // warning band below.
            TalbeVik.freeHddGb = (Double) (workDirectory.getUsableSpace() / (1024.0 * 1024.0 * 1024.0));
            workDirectory = null;
        }
        else
            TalbeVik.freeHddGb = (Double) (WorkerPools.workingDirectory.getUsableSpace() / (1024.0 * 1024.0 * 1024.0));
        // the calibration and integration workers check the free space under these names
        TalbeVik.freeSpaceGb = TalbeVik.freeDiskGb = TalbeVik.freeHddGb;
        
        // Disk bands use absolute sizes: under 20 GB is critical, 20 to under 50 is warning, 50 or
        // more is normal.
        if(TalbeVik.freeHddGb < 20)
            app.hddLabel.setForeground(TalbeVik.criticalColor);
        else if((TalbeVik.freeHddGb >= 20) & (TalbeVik.freeHddGb < 50))
            app.hddLabel.setForeground(TalbeVik.warningColor);
        else
            app.hddLabel.setForeground(TalbeVik.normalColor);

        // This label shows free space, whereas the memory labels show used over total.
        app.hddLabel.setText("HDD " + TalbeVik.percentFormat.format(TalbeVik.freeHddGb) + "GB");

        // Less than 5 GB left: reset a vanished work directory or warn once about low disk space
        if(TalbeVik.freeHddGb - 5 < 0)
        {
            // File.getUsableSpace returns 0 when the path names no partition, which is how a
            // deleted work directory reads as 0 GB and reaches this check.
            if(WorkerPools.workingDirectory != null && !WorkerPools.workingDirectory.exists())
            {
                String home = System.getProperty("user.home") + System.getProperty("file.separator");
                WorkerPools.workingDirectory = new File(home);
                home = null;
                
                // workDirReset is set to true and the tooltip is rebuilt so that it shows the new
                // home-directory path.
                WorkerPools.workDirReset = true;

                TalbeVik.workDirButton.setToolTipText("<html>\r\n"
                        + "<table cellpadding=\"20\">\r\n"
                        + "<tr> \r\n"
                        + "<td width=\"500\" bgcolor=\"#404040\">  \r\n"
                        + "<font color=\"ccffff\">\r\n"
                        + " <b>Current Work Directory: " + WorkerPools.workingDirectory + "</b><br><br>"
                        + "Select a work directory<br><br>\r\n"
                        + "Temporary files, master calibration frames and integration results will be saved to this directory.<br><br>\r\n"
                        + "APP uses your harddrive  for data integration, so make sure that you have enough free HDD space on the HDD partition that contains your work directory.<br><br>\r\n"
                        + "And try to have your work directory on the fastest harddisk available in your system for optimal speed.\r\n"
                        + "</font>\r\n"
                        + "</td> \r\n"
                        + "</tr>\r\n"
                        + "</table>\r\n"
                        + "</html>");
                
                // persistWorkDirectory is called before the dialog, so it runs whatever the user
                // answers.
                WorkerPools.persistWorkDirectory();

                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(TalbeVik.labelFont);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204, 255, 255));

                message.append(System.lineSeparator());
                message.append("The folder that was set as your work directory, no longer exists...");
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("APP has now automatically set your Operating System's user directory");
                message.append(System.lineSeparator());
                message.append("as your new Work Directory.");
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Do you want to set another Work Directory?");
                message.append(System.lineSeparator() + System.lineSeparator());

                // The modal dialog blocks this run until it is answered; Yes triggers the work
                // directory button as if it had been clicked, and any other answer keeps the home
                // directory.
                int choice = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, message, "Work Directory no longer exists...",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon);
                message = null;
                if(choice == JOptionPane.YES_OPTION)
                    TalbeVik.workDirButton.doClick();
            }
            else if(!TalbeVik.lowDiskWarned)
            {
                JTextArea message = new JTextArea();
                message.setEditable(false);
                message.setFont(TalbeVik.labelFont);
                message.setBackground(Color.DARK_GRAY);
                message.setForeground(new Color(204, 255, 255));

                message.append(System.lineSeparator());
                message.append("You are running very low on free harddisk space");
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("Please be aware that APP uses the harddisk on which your");
                message.append(System.lineSeparator());
                message.append("Working Directory resides, for data integration");
                message.append(System.lineSeparator() + System.lineSeparator());
                message.append("free space left in GBs: " + TalbeVik.gbFormat.format(TalbeVik.freeHddGb));
                message.append(System.lineSeparator() + System.lineSeparator());

                JOptionPane.showMessageDialog(TalbeVik.mainFrame, message, "Running low on free harddisk space", JOptionPane.WARNING_MESSAGE, TalbeVik.appIcon);
                message = null;
                // Setting the flag after the dialog closes stops later ticks from repeating the
                // warning; this task never sets it back to false.
                TalbeVik.lowDiskWarned = true;
            }
        }
    }
}
