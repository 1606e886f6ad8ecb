/*
 * Rebuilds the three computer text areas of the dialog held by an AboutDialogListener each time
 * this action fires. It first constructs a LicenseManager with the integer 1 and
 * listener.currentComputer + 1, then discards it. It then constructs a second manager, whose
 * verified flag decides between two paths: a warning followed by System.exit(1), or a refresh. On
 * refresh, the licence info and activated-machine table are copied into static WorkerPools fields.
 * This machine is located by matching the listener's cpuThreads, osName and userDirectory strings,
 * and rows 0 to 2 are listed. When no machine table comes back, only locally gathered details for
 * computer 1 are shown.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;

import javax.swing.JTextArea;

class ComputerListRefreshAction implements ActionListener {

	/**
	 * Keeps the listener whose text areas, online label, currentComputer index and identity
	 * strings every refresh reads and writes.
	 */
	ComputerListRefreshAction(AboutDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// The index passed is one-based; when no row matched on the previous refresh,
		// currentComputer is -1 and the value sent is 0. The reference is dropped at once, so only
		// the construction has an effect.
		LicenseManager lm = new LicenseManager("justy81", false, 1, listener.currentComputer + 1);
		lm = null;

		// check for activated license
		lm = new LicenseManager("justy43", false, -1, -1);
		// This manager is built with -1 for both integer arguments; its verified flag gates
		// everything below, and its result fields are read only in the else branch.
		if (lm.verified == false) {
			lm = null;
			JTextArea warnTA = new JTextArea();
			warnTA.append("This computer is no longer activated!" + System.lineSeparator() + System.lineSeparator());
			warnTA.append("APP will be closed now...");
			WarningDialog warning = new WarningDialog();
			warning.showWarning(warnTA);
			warnTA = null;
			lm = null;
			// Status 1 ends the process after showWarning returns, so nothing below runs for an
			// unverified licence.
			System.exit(1);
		} else {
			// These are static fields, so each refresh replaces whatever the previous one stored.
			WorkerPools.licenseInfo = lm.licenseInfo;
			WorkerPools.activatedMachines = lm.activatedMachines;
			lm = null;
			// Every later write uses append, so without clearing first each refresh would stack
			// its text under the previous listing.
			listener.computer1Area.setText("");
			listener.computer2Area.setText("");
			listener.computer3Area.setText("");
			if (WorkerPools.activatedMachines != null) {
				listener.onlineLabel.setText("This computer is online, all activated computers are shown below...  ");
				// Reset before searching so that, when no row matches, none of the three headers
				// is marked as this computer.
				listener.currentComputer = -1;
				for (int i = 0; i < WorkerPools.activatedMachines.length; i++) {
					// A row matches only when all three strings are equal, and the first matching
					// row wins; the strings must be normalised the same way as the listener's, or
					// no row ever matches.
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
				// Rows 0, 1 and 2 are indexed directly, so the table must hold at least three rows
				// of at least three entries. A shorter table throws ArrayIndexOutOfBoundsException
				// here.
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
				// Returning here keeps the offline text below from being appended after the online
				// listing.
				return;
			}

			// this computer is offline
			listener.onlineLabel.setText(
					"This computer is offline, activated computers 2 & 3 are unknown...   ");

			// The cast needs a JVM that supplies the com.sun.management implementation;
			// getAvailableProcessors itself belongs to the standard interface.
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			int numberThreads = os.getAvailableProcessors();
			os = null;
			String operatingSystem = System.getProperty("os.name");
			String userDir = System.getProperty("user.home");
			String osName = operatingSystem;
			String userDirectory = userDir;
			// Both strings are lowercased and trimmed, then stripped of spaces, backslashes and
			// slashes; for example, "Windows 10" becomes "windows10" and "/home/user" becomes
			// "homeuser".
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
			// Without the machine table, only this computer's details can be derived, so computers
			// 2 and 3 get labels with empty values.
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
