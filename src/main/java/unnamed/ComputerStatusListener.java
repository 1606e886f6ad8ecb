/*
 * Re-checks the licence when its button is pressed and refreshes the three computer panels of the
 * about dialog. A first LicenseManager is built with the dialog's current computer index plus one
 * and then dropped, and a second one decides the outcome. If the second manager is not verified, a
 * warning is shown and the JVM exits with status 1. Otherwise the licence info and the
 * activated-machine list are stored in static fields. The dialog's text areas are then filled from
 * that list, marking the entry that matches this machine, or from locally read values when the
 * list is null.
 */
package unnamed;

import com.sun.management.OperatingSystemMXBean;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.swing.JTextArea;

class ComputerStatusListener implements ActionListener{
    
    /**
     * The about dialog whose text areas, online label and current-computer index this listener
     * reads and overwrites.
     */
    final AboutDialogListener panel;
    
    ComputerStatusListener (AboutDialogListener panel){
        this.panel = panel;
    }
    
    @Override
    public void actionPerformed (ActionEvent e){
        
        
                    // None of this manager's fields are read; it is replaced on the next line. The
                    // index passed is currentComputer + 1, so an unmatched -1 becomes 0.
                    LicenseManager licenseManager = new LicenseManager("justy81", false, 3, panel.currentComputer+1);

                    licenseManager = null;
                    licenseManager = new LicenseManager("justy43", false, -1, -1);

                    if (!licenseManager.verified) {
                        
                        licenseManager = null;
                        
                        JTextArea message;
                        
                        message = new JTextArea();
                        message.append("This computer is no longer activated!" + System.lineSeparator() + System.lineSeparator());
                        message.append("APP will be closed now...");
                   
                        // System.exit runs only after showWarning returns, so the message comes
                        // before the application ends.
                        new WarningDialog().showWarning(message);
                        
                        message = null;

                        System.exit(1);                    
                    }                

                    else {
                        // These results are stored in static fields, so later readers see the
                        // values from this check rather than from an earlier one.
                        SharedState.licenseInfo = licenseManager.licenseInfo;
                        WorkerPools.activatedMachines = licenseManager.activatedMachines;
                        
                        licenseManager = null;

                        // The areas are filled with append, so they must be cleared first;
                        // otherwise each button press would add another copy of the text.
                        panel.computer1Area.setText("");
                        panel.computer2Area.setText("");
                        panel.computer3Area.setText("");

                        if (WorkerPools.activatedMachines != null) {

                            panel.onlineLabel.setText("This computer is online, all activated computers are shown below...  ");

                            // Reset to -1 so that, if no row matches, none of the three headers
                            // says "this computer".
                            panel.currentComputer = -1;

                            // A row matches only when CPU threads, OS name and user directory all
                            // equal the dialog's stored values; the loop stops at the first match.
                            for (int ii = 0; ii < WorkerPools.activatedMachines.length; ii++) {
                                if (WorkerPools.activatedMachines[ii][0].equals(panel.cpuThreads) && WorkerPools.activatedMachines[ii][1].equals(panel.osName) && WorkerPools.activatedMachines[ii][2].equals(panel.userDirectory)) {
                                    panel.currentComputer = ii;
                                    break;
                                }
                            }

                            if (panel.currentComputer == 0) panel.computer1Area.append("Computer 1 : this computer       " + System.lineSeparator());
                            else panel.computer1Area.append("Computer 1         " + System.lineSeparator());
                            // Rows 0, 1 and 2 are read without a length check, so the list must
                            // have at least three rows of at least three entries each.
                            panel.computer1Area.append("CPU threads      : " + WorkerPools.activatedMachines[0][0] + System.lineSeparator());
                            panel.computer1Area.append("Operating System : " + WorkerPools.activatedMachines[0][1] + System.lineSeparator());
                            panel.computer1Area.append("User directory   : " + WorkerPools.activatedMachines[0][2]);
                            if (panel.currentComputer == 1) panel.computer2Area.append("Computer 2 : this computer       " + System.lineSeparator());
                            else panel.computer2Area.append("Computer 2         " + System.lineSeparator());
                            panel.computer2Area.append("CPU threads      : " + WorkerPools.activatedMachines[1][0] + System.lineSeparator());
                            panel.computer2Area.append("Operating System : " + WorkerPools.activatedMachines[1][1] + System.lineSeparator());
                            panel.computer2Area.append("User directory   : " + WorkerPools.activatedMachines[1][2]);
                            if (panel.currentComputer == 2) panel.computer3Area.append("Computer 3 : this computer       " + System.lineSeparator());
                            else panel.computer3Area.append("Computer 3         " + System.lineSeparator());
                            panel.computer3Area.append("CPU threads      : " + WorkerPools.activatedMachines[2][0] + System.lineSeparator());
                            panel.computer3Area.append("Operating System : " + WorkerPools.activatedMachines[2][1] + System.lineSeparator());
                            panel.computer3Area.append("User directory   : " + WorkerPools.activatedMachines[2][2]);
                            panel.computer1Area.repaint();
                            panel.computer2Area.repaint();
                            panel.computer3Area.repaint();                  
                            panel.onlineLabel.repaint();
                        }
                        else {
                            panel.onlineLabel.setText("This computer is offline, activated computers 2 & 3 are unknown...   ");
                            // When offline, the values come from this JVM: the processor count
                            // from the com.sun OperatingSystemMXBean, and the OS name and home
                            // directory from system properties.
                            int cp = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getAvailableProcessors();
                            String oss = System.getProperty("os.name");
                            String udr = System.getProperty("user.home");
                            // Lower-cases, trims and removes spaces, backslashes and forward
                            // slashes, so "Windows 10" is shown as "windows10".
                            String oss1 = oss.toLowerCase().trim().replace(" ", "").replace("\\", "").replace("/", "");
                            String udr1 = udr.toLowerCase().trim().replace(" ", "").replace("\\", "").replace("/", "");
                            String cps = Integer.toString(cp);

                            panel.computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());
                            panel.computer1Area.append("CPU threads      : " + cps + System.lineSeparator());
                            panel.computer1Area.append("Operating System : " + oss1 + System.lineSeparator());
                            panel.computer1Area.append("User directory   : " + udr1);
                            // With no machine list available, slots 2 and 3 only show their labels
                            // with empty values.
                            panel.computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());
                            panel.computer2Area.append("CPU threads      : " + System.lineSeparator());
                            panel.computer2Area.append("Operating System : " + System.lineSeparator());
                            panel.computer2Area.append("User directory   : ");
                            panel.computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());
                            panel.computer3Area.append("CPU threads      : " + System.lineSeparator());
                            panel.computer3Area.append("Operating System : " + System.lineSeparator());
                            panel.computer3Area.append("User directory   : ");
                            panel.computer1Area.repaint();
                            panel.computer2Area.repaint();
                            panel.computer3Area.repaint();
                            panel.onlineLabel.repaint();
                        }
                }
                        
                        
    }
    
    
    
    
}
