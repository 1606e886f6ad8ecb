/*
 * Runs licence activation when its button is pressed and, on success, shows the licence details
 * and the three activated computers in the about dialog. A first LicenseManager performs the
 * activation step, and if it reports not activated nothing else happens. Otherwise a second
 * manager verifies the licence, and the JVM exits with status 1 if verification fails. On success
 * the licence info and machine list are stored in static fields and written into the dialog's text
 * areas, with the entry matching this machine marked.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LicenseActivationListener implements ActionListener{
    
    final AboutDialogListener panel;
    
    LicenseActivationListener (AboutDialogListener panel){
        this.panel = panel;
    }
    
    @Override
    public void actionPerformed (ActionEvent e){
        
        LicenseManager licenseManager = new LicenseManager("justy13", true, -1, -1);
                    // When activation fails, the dialog keeps its previous text and no message is
                    // shown here.
                    if (!licenseManager.activated) {
                        
                        licenseManager = null;
                    }
                    else {

                        licenseManager = null;
                        licenseManager = new LicenseManager("justy43", true, -1, -1);

                        if (!licenseManager.verified) {

                            licenseManager = null;

                            // Exits at once, with no message shown first.
                            System.exit(1);
                        }
                        else {

                            SharedState.licenseInfo = licenseManager.licenseInfo;
                            WorkerPools.activatedMachines = licenseManager.activatedMachines;
                            
                            licenseManager = null;

                            // s must hold at least five entries, in this order: name, licence
                            // type, licence code, expiration date and e-mail address.
                            String[] s = SharedState.licenseInfo;
                            // The loop and the rows below read activatedMachines without a null
                            // check, so it must be non-null and have at least three rows of three
                            // entries. currentComputer stays -1 when no row matches.
                            panel.currentComputer = -1;
                            for (int ii = 0; ii < WorkerPools.activatedMachines.length; ii++) {
                                if (WorkerPools.activatedMachines[ii][0].equals(panel.cpuThreads) && WorkerPools.activatedMachines[ii][1].equals(panel.osName) && WorkerPools.activatedMachines[ii][2].equals(panel.userDirectory)) {
                                    panel.currentComputer = ii;
                                    break;
                                }
                            }
                            
                            // All four areas are cleared before appending, so repeated activations
                            // do not stack text.
                            panel.licenseArea.setText("");
                            panel.computer1Area.setText("");
                            panel.computer2Area.setText("");
                            panel.computer3Area.setText("");
                            panel.licenseArea.append("Name            : " + s[0] + System.lineSeparator());
                            panel.licenseArea.append("License type    : " + s[1] + System.lineSeparator());
                            panel.licenseArea.append("License code    : " + s[2] + System.lineSeparator());
                            panel.licenseArea.append("Expiration date : " + s[3] + System.lineSeparator());
                            panel.licenseArea.append("E-mail address  : " + s[4]);
                            if (panel.currentComputer == 0) panel.computer1Area.append("Computer 1 : this computer       " + System.lineSeparator());
                            else panel.computer1Area.append("Computer 1         " + System.lineSeparator());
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
                            panel.licenseArea.repaint();
                            panel.computer1Area.repaint();
                            panel.computer2Area.repaint();
                            panel.computer3Area.repaint();
                        }
                    }
                    
                   
    }
}
