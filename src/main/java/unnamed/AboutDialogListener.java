/*
 * Shows an information dialog listing license details and the computers the license is activated
 * on. Each "showAPPInfo" action first rechecks the license: if verification fails, it warns and
 * exits the process. Otherwise it copies fresh license data into the shared static fields of
 * WorkerPools and reads them back to fill the dialog. It derives this machine's fingerprint from
 * processor count, operating system name and home directory, then builds text areas and buttons.
 * It shows everything in one modal message dialog and clears most references once that dialog
 * closes.
 */
package unnamed;

import talbeVik.TalbeVik;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class AboutDialogListener implements ActionListener {
	
	private JTextArea appInfoArea;
	private JButton enterLicenseButton;
	
	/**
	 * Unlike the private fields, these text areas stay package-visible and keep their components
	 * after the dialog closes. Only onlineLabel is cleared afterwards.
	 */
	JTextArea licenseArea;
	JTextArea computer1Area;
	JTextArea computer2Area;
	JTextArea computer3Area;
	JLabel onlineLabel;
	private JButton deactivateButton1;
	private JButton deactivateButton2;
	private JButton deactivateButton3;
	//index of this computer in the activated computers list (-1 if not found)
	int currentComputer;
	//CPU threads of this computer
	String cpuThreads;
	//name & version of operating system
	String osName;
	//user's home directory
	String userDirectory;
	
	@Override
	public void actionPerformed(ActionEvent e) {
			// Any other action command is ignored, so nothing is built or shown.
			if ("showAPPInfo".equals(e.getActionCommand())) {
				//before showing the info: check license again
				//if this computer is no longer activated: show message and close APP afterwards
				//otherwise: refresh license info and activated computers
				//create license manager
				LicenseManager licman = new LicenseManager("justy43", false, -1, -1);
				// A failed check ends the whole process with exit status 1 once the warning call
				// returns, so nothing below runs for an unverified license.
				if (licman.verified == false) {
					licman = null;
				    JTextArea textArea = new JTextArea();
				    textArea.append("This computer is no longer activated!" + System.lineSeparator() + System.lineSeparator());
				    textArea.append("APP will be closed now...");
				    new WarningDialog().showWarning(textArea);
				    textArea = null;
				    licman = null;
				    System.exit(1);
				} else {
			    	// Both static fields are overwritten before use, so the dialog always reflects
			    	// the check just made rather than older data.
			    	WorkerPools.licenseInfo = licman.licenseInfo; //refresh licence info
			    	WorkerPools.activatedMachines = licman.activatedMachines;
			    	licman = null;
				}
				// Lines for indexes 0 to 4 are read further down, so licenseInfo must hold at
				// least five entries.
				String[] licenseDetails = WorkerPools.licenseInfo;
				//now get computer that is running this session
				if (WorkerPools.activatedMachines != null) {
					// This search compares against cpuThreads, osName and userDirectory as they
					// stand before this call recomputes them below. The search is done again once
					// they are set.
					currentComputer = -1;
					for (int i = 0; i < WorkerPools.activatedMachines.length; i++) {
						if ((WorkerPools.activatedMachines[i][0].equals(cpuThreads)) && (WorkerPools.activatedMachines[i][1].equals(osName)) && (WorkerPools.activatedMachines[i][2].equals(userDirectory))) {
							currentComputer = i;
							break;
						}	
					}
				}
				// creates the GUI for the about dialog...
				JLabel emptyLabel1 = new JLabel(""); // for Spacing
				// Static, read-only heading text, shown first in the dialog.
				appInfoArea = new JTextArea();
				appInfoArea.setEditable(false);
				appInfoArea.setFont(TalbeVik.defaultFont);
				appInfoArea.setBackground(Color.DARK_GRAY);
				appInfoArea.setForeground(new Color(204, 255, 255));
				appInfoArea.append("            Astro Pixel Processor          ");
				appInfoArea.append(System.lineSeparator() + System.lineSeparator());
				appInfoArea.append("                     by                    ");
				appInfoArea.append(System.lineSeparator() + System.lineSeparator());
				appInfoArea.append("              Orion Studio           ");
				appInfoArea.append(System.lineSeparator() + System.lineSeparator());
				appInfoArea.append("                version 1.071-beta               ");
				appInfoArea.append(System.lineSeparator() + System.lineSeparator());
				appInfoArea.append("       support@imaging.example");
				appInfoArea.append(System.lineSeparator() + System.lineSeparator());
				appInfoArea.append("     https://www.imaging.example");
				//create license area
				JLabel licenseLabel = new JLabel("Licensed to:");
				licenseArea = new JTextArea();
				licenseArea.setEditable(false);
				licenseArea.setFont(TalbeVik.defaultFont);
				licenseArea.setBackground(Color.DARK_GRAY);
				licenseArea.setForeground(new Color(204, 255, 255));
				// Each entry is printed as-is, so a null entry appears as the text "null".
				licenseArea.append("Name            : " + licenseDetails[0] + System.lineSeparator());	
				licenseArea.append("License type    : " + licenseDetails[1] + System.lineSeparator());
				licenseArea.append("License code    : " + licenseDetails[2] + System.lineSeparator());
				licenseArea.append("Expiration date : " + licenseDetails[3] + System.lineSeparator());
				licenseArea.append("E-mail address  : " + licenseDetails[4]);
				//create computer List area
				OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                // This is the number of processors available to the virtual machine. It is kept as
                // a decimal string, such as "8", so it can be compared with the stored strings
                // using equals.
                int curr_cpu_threads = bean.getAvailableProcessors();
                bean = null;
                //name & version of operating system
	            this.osName = System.getProperty("os.name");
	            //user's home directory
	            this.userDirectory = System.getProperty("user.home");
	            // Both strings are lowercased and trimmed, and every space, backslash and forward
	            // slash is removed, so they can match the stored form exactly. For example,
	            // "Windows 10" becomes "windows10" and "/home/user" becomes "homeuser".
	            this.osName = this.osName.toLowerCase().trim();
				this.osName = this.osName.replace(" ", "");
				this.osName = this.osName.replace("\\", "");
				this.osName = this.osName.replace("/", "");
				this.userDirectory = this.userDirectory.toLowerCase().trim();
				this.userDirectory = this.userDirectory.replace(" ", "");
				this.userDirectory = this.userDirectory.replace( "\\", "" );
				this.userDirectory = this.userDirectory.replace( "/", "" );
	            this.cpuThreads = Integer.toString(curr_cpu_threads); //get cpu data string for running system
				// These offline texts are defaults, used when no activated-machine list is known.
				// The block further down replaces them when the list exists.
				onlineLabel = new JLabel("This computer is offline, activated computers 2 & 3 are unknown...   ");
				computer1Area = new JTextArea();
				computer1Area.setEditable(false);
				computer1Area.setFont(TalbeVik.defaultFont);
				computer1Area.setBackground(Color.DARK_GRAY);
				computer1Area.setForeground(new Color(204, 255, 255));
				// Until the list is known, slot 1 shows this machine's own normalised values.
				// Slots 2 and 3 stay empty.
				computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());	
				computer1Area.append("CPU threads      : " + cpuThreads + System.lineSeparator());	
				computer1Area.append("Operating System : " + osName + System.lineSeparator());	
				computer1Area.append("User directory   : " + userDirectory);
				computer2Area = new JTextArea();
				computer2Area.setEditable(false);
				computer2Area.setFont(TalbeVik.defaultFont);
				computer2Area.setBackground(Color.DARK_GRAY);
				computer2Area.setForeground(new Color(204, 255, 255));
				computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());	
				computer2Area.append("CPU threads      : " + System.lineSeparator());	
				computer2Area.append("Operating System : " + System.lineSeparator());	
				computer2Area.append("User directory   : ");
				computer3Area = new JTextArea();
				computer3Area.setEditable(false);
				computer3Area.setFont(TalbeVik.defaultFont);
				computer3Area.setBackground(Color.DARK_GRAY);
				computer3Area.setForeground(new Color(204, 255, 255));
				computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());	
				computer3Area.append("CPU threads      : " + System.lineSeparator());	
				computer3Area.append("Operating System : " + System.lineSeparator());	
				computer3Area.append("User directory   : ");
				// create buttons
				deactivateButton1 = new JButton("de-activate computer 1");
				deactivateButton1.setFont(TalbeVik.defaultFont);
				deactivateButton1.setForeground(new Color(204, 255, 255));
				deactivateButton1.setBackground(Color.DARK_GRAY);
				deactivateButton1.setPreferredSize(new Dimension(300, 36));
				// The three deactivate buttons each get a listener of a different class, and each
				// listener receives this instance.
				deactivateButton1.addActionListener(new ComputerListRefreshAction(this));
				deactivateButton2 = new JButton("de-activate computer 2");
				deactivateButton2.setFont(TalbeVik.defaultFont);
				deactivateButton2.setForeground(new Color(204, 255, 255));
				deactivateButton2.setBackground(Color.DARK_GRAY);
				deactivateButton2.setPreferredSize(new Dimension(300, 36));
				deactivateButton2.addActionListener(new ComputerListRefreshAlternateAction(this));
				deactivateButton3 = new JButton("de-activate computer 3");
				deactivateButton3.setFont(TalbeVik.defaultFont);
				deactivateButton3.setForeground(new Color(204, 255, 255));
				deactivateButton3.setBackground(Color.DARK_GRAY);
				deactivateButton3.setPreferredSize(new Dimension(300, 36));
				deactivateButton3.addActionListener(new ComputerStatusListener(this));
				JLabel emptyLabel2 = new JLabel(""); // for Spacing
				enterLicenseButton = new JButton("enter new license code");
				enterLicenseButton.setFont(TalbeVik.defaultFont);
				enterLicenseButton.setForeground(new Color(204, 255, 255));
				enterLicenseButton.setBackground(Color.DARK_GRAY);
				enterLicenseButton.setPreferredSize(new Dimension(300, 36));
				// The license-entry listener also receives this instance, so it can reach the
				// package-visible areas while the dialog is open.
				enterLicenseButton.addActionListener(new LicenseActivationListener(this));
				// Only the local reference is cleared; WorkerPools.licenseInfo keeps the array.
				licenseDetails = null;
				//check if activated computers are known
				if (WorkerPools.activatedMachines != null) {
					// All three areas are emptied before rebuilding, so append calls below start
					// from blank text.
					computer1Area.setText("");
					computer2Area.setText("");
					computer3Area.setText("");
					onlineLabel.setText("This computer is online, all activated computers are shown below...  ");
					// The search repeats with the normalised values now set. It keeps the lowest
					// index whose three strings all match and stops there. If no row matches,
					// currentComputer stays -1 and no slot is labelled as this computer.
					currentComputer = -1;
					for (int i = 0; i < WorkerPools.activatedMachines.length; i++) {
						if ((WorkerPools.activatedMachines[i][0].equals(cpuThreads)) && (WorkerPools.activatedMachines[i][1].equals(osName)) && (WorkerPools.activatedMachines[i][2].equals(userDirectory))) {
							currentComputer = i;
							break;
						}	
					}
					// Only the matching slot gets the "this computer" heading. For example,
					// currentComputer 1 labels computer 2, while computers 1 and 3 get plain
					// headings.
					if (currentComputer == 0) {
						computer1Area.append("Computer 1 : this computer       " + System.lineSeparator());
					} else {
						computer1Area.append("Computer 1         " + System.lineSeparator());
					}
					// Rows 0, 1 and 2 are indexed directly. A non-null list must therefore hold at
					// least three rows, each with at least three strings.
					computer1Area.append("CPU threads      : " + WorkerPools.activatedMachines[0][0] + System.lineSeparator());	
					computer1Area.append("Operating System : " + WorkerPools.activatedMachines[0][1] + System.lineSeparator());	
					computer1Area.append("User directory   : " + WorkerPools.activatedMachines[0][2]);
					computer2Area.setText("");
					if (currentComputer == 1) {
						computer2Area.append("Computer 2 : this computer       " + System.lineSeparator());
					} else {
						computer2Area.append("Computer 2         " + System.lineSeparator());
					}
					computer2Area.append("CPU threads      : " + WorkerPools.activatedMachines[1][0] + System.lineSeparator());	
					computer2Area.append("Operating System : " + WorkerPools.activatedMachines[1][1] + System.lineSeparator());	
					computer2Area.append("User directory   : " + WorkerPools.activatedMachines[1][2]);
					if (currentComputer == 2) {
						computer3Area.append("Computer 3 : this computer       " + System.lineSeparator());
					} else {
						computer3Area.append("Computer 3         " + System.lineSeparator());
					}
					computer3Area.append("CPU threads      : " + WorkerPools.activatedMachines[2][0] + System.lineSeparator());	
					computer3Area.append("Operating System : " + WorkerPools.activatedMachines[2][1] + System.lineSeparator());	
					computer3Area.append("User directory   : " + WorkerPools.activatedMachines[2][2]);
				} 
				// combine them to a components array
				JComponent[] objs = { emptyLabel1, appInfoArea, licenseLabel, licenseArea, emptyLabel2, enterLicenseButton,  onlineLabel, computer1Area, deactivateButton1, computer2Area, deactivateButton2, computer3Area, deactivateButton3 };
				// The message dialog is modal, so this call blocks until the user closes it. The
				// components are stacked top to bottom in array order.
				JOptionPane.showMessageDialog(TalbeVik.mainFrame, objs,	"Astro Pixel Processor Info", JOptionPane.PLAIN_MESSAGE, TalbeVik.appIcon);
				// These lines run only after the dialog has closed. Button listeners that still
				// hold this instance will see these fields as null.
				objs = null;
				appInfoArea = null;
				licenseLabel = null;
				onlineLabel = null;
				emptyLabel2 = null;
				enterLicenseButton = null;
				emptyLabel1 = null;
				deactivateButton1 = null;
				deactivateButton2 = null;
				deactivateButton3 = null;
				enterLicenseButton = null;
				licenseDetails = null;
				// The fingerprint fields are null again on the next call, until they are
				// recomputed.
				cpuThreads = null;
				osName = null;
				userDirectory = null;
			}

	}

}
