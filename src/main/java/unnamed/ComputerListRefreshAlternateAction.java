/*
 * Rebuilds the three computer text areas of the dialog held by an AboutDialogListener each time
 * this action fires. It first constructs a LicenseManager with the integer 2 and
 * listener.currentComputer + 1, then discards it. A second manager's verified flag then chooses
 * between a warning followed by System.exit(1) and a refresh. The refresh stores the licence info
 * and activated-machine table in static WorkerPools fields, finds this machine by matching the
 * listener's cpuThreads, osName and userDirectory strings, and lists table rows 0 to 2. When no
 * machine table comes back, it shows only locally gathered details for computer 1.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.swing.JTextArea;

class ComputerListRefreshAlternateAction implements ActionListener {

	/**
	 * Keeps the listener whose text areas, online label, currentComputer index and identity
	 * strings each refresh reads and updates.
	 */
	ComputerListRefreshAlternateAction(AboutDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// The index passed is one-based; if the last search found no match, currentComputer is -1
		// and 0 is sent. The manager is discarded immediately, so only constructing it has an
		// effect.
		LicenseManager lm = new LicenseManager("justy81", false, 2, listener.currentComputer + 1);
		lm = null;

		// check for activated license
		lm = new LicenseManager("justy43", false, -1, -1);
		// The second manager, built with -1 for both integer arguments, decides the outcome
		// through verified; its licenceInfo and activatedMachines are read only when verified is
		// true.
		if (lm.verified == false) {
			lm = null;
			JTextArea warnTA = new JTextArea();
			warnTA.append("This computer is no longer activated!" + System.lineSeparator() + System.lineSeparator());
			warnTA.append("APP will be closed now...");
			WarningDialog warning = new WarningDialog();
			warning.showWarning(warnTA);
			warnTA = null;
			lm = null;
			// Exits with status 1 once showWarning returns, so an unverified licence never reaches
			// the listing code.
			System.exit(1);
		} else {
			// These static fields are overwritten on every refresh, replacing the previous table.
			WorkerPools.licenseInfo = lm.licenseInfo;
			WorkerPools.activatedMachines = lm.activatedMachines;
			lm = null;
			// All later text is added with append, so the areas must be emptied first or each
			// refresh would pile onto the last.
			listener.computer1Area.setText("");
			listener.computer2Area.setText("");
			listener.computer3Area.setText("");
			if (WorkerPools.activatedMachines != null) {
				listener.onlineLabel.setText("This computer is online, all activated computers are shown below...  ");
				// Reset before the search so that, when no row matches, no header is labelled as
				// this computer.
				listener.currentComputer = -1;
				for (int i = 0; i < WorkerPools.activatedMachines.length; i++) {
					// All three strings must be equal for a row to match, and the search stops at
					// the first match; they must be normalised the same way as the listener's for
					// any row to match.
					if (WorkerPools.activatedMachines[i][0].equals(listener.cpuThreads)
							&& WorkerPools.activatedMachines[i][1].equals(listener.osName)
							&& WorkerPools.activatedMachines[i][2].equals(listener.userDirectory)) {
						listener.currentComputer = i;
						break;
					}
				}
				if (listener.currentComputer == 0) {
					listener.computer1Area
							.append("Computer 1 : this computer       " + System.lineSeparator());
				} else {
					listener.computer1Area.append("Computer 1         " + System.lineSeparator());
				}
				// Rows 0, 1 and 2 are read by fixed index, so a table with fewer than three rows,
				// or rows shorter than three entries, throws ArrayIndexOutOfBoundsException.
				listener.computer1Area.append("CPU threads      : " + WorkerPools.activatedMachines[0][0]
						+ System.lineSeparator());
				listener.computer1Area.append("Operating System : " + WorkerPools.activatedMachines[0][1]
						+ System.lineSeparator());
				listener.computer1Area.append("User directory   : " + WorkerPools.activatedMachines[0][2]);
				if (listener.currentComputer == 1) {
					listener.computer2Area
							.append("Computer 2 : this computer       " + System.lineSeparator());
				} else {
					listener.computer2Area.append("Computer 2         " + System.lineSeparator());
				}
				listener.computer2Area.append("CPU threads      : " + WorkerPools.activatedMachines[1][0]
						+ System.lineSeparator());
				listener.computer2Area.append("Operating System : " + WorkerPools.activatedMachines[1][1]
						+ System.lineSeparator());
				listener.computer2Area.append("User directory   : " + WorkerPools.activatedMachines[1][2]);
				if (listener.currentComputer == 2) {
					listener.computer3Area
							.append("Computer 3 : this computer       " + System.lineSeparator());
				} else {
					listener.computer3Area.append("Computer 3         " + System.lineSeparator());
				}
				listener.computer3Area.append("CPU threads      : " + WorkerPools.activatedMachines[2][0]
						+ System.lineSeparator());
				listener.computer3Area.append("Operating System : " + WorkerPools.activatedMachines[2][1]
						+ System.lineSeparator());
				listener.computer3Area.append("User directory   : " + WorkerPools.activatedMachines[2][2]);
				listener.computer1Area.repaint();
				listener.computer2Area.repaint();
				listener.computer3Area.repaint();
				listener.onlineLabel.repaint();
				// Returning here keeps the offline listing below from being appended to the online
				// one.
				return;
			}

			// this computer is offline
			listener.onlineLabel.setText(
					"This computer is offline, activated computers 2 & 3 are unknown...   ");

			// The cast requires the com.sun.management implementation of the bean; the processor
			// count itself comes from the standard interface.
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			int numberThreads = os.getAvailableProcessors();
			os = null;
			String operatingSystem = System.getProperty("os.name");
			String userDir = System.getProperty("user.home");
			String osName = operatingSystem;
			String userDirectory = userDir;
			// Each string is lowercased and trimmed, then loses every space, backslash and slash;
			// for example, "Mac OS X" becomes "macosx" and "/home/user" becomes "homeuser".
			osName = osName.toLowerCase().trim();
			osName = osName.replace(" ", "");
			osName = osName.replace("\\", "");
			osName = osName.replace("/", "");
			userDirectory = userDirectory.toLowerCase().trim();
			userDirectory = userDirectory.replace(" ", "");
			userDirectory = userDirectory.replace("\\", "");
			userDirectory = userDirectory.replace("/", "");
			String cpuThreads = Integer.toString(numberThreads);
			listener.computer1Area.append("Computer 1 : this computer         " + System.lineSeparator());
			listener.computer1Area.append("CPU threads      : " + cpuThreads + System.lineSeparator());
			listener.computer1Area.append("Operating System : " + osName + System.lineSeparator());
			listener.computer1Area.append("User directory   : " + userDirectory);
			// Only this computer's details can be derived without the machine table, so computers
			// 2 and 3 show labels with empty values.
			listener.computer2Area.append("Computer 2 : unknown         " + System.lineSeparator());
			listener.computer2Area.append("CPU threads      : " + System.lineSeparator());
			listener.computer2Area.append("Operating System : " + System.lineSeparator());
			listener.computer2Area.append("User directory   : ");
			listener.computer3Area.append("Computer 3 : unknown         " + System.lineSeparator());
			listener.computer3Area.append("CPU threads      : " + System.lineSeparator());
			listener.computer3Area.append("Operating System : " + System.lineSeparator());
			listener.computer3Area.append("User directory   : ");
			listener.computer1Area.repaint();
			listener.computer2Area.repaint();
			listener.computer3Area.repaint();
			listener.onlineLabel.repaint();
			operatingSystem = null;
			userDir = null;
			osName = null;
			userDirectory = null;
			cpuThreads = null;
		}
	}

	final AboutDialogListener listener;

}
