package unnamed;

import java.lang.management.ManagementFactory;

/**
 * Fingerprint of this computer, the key of the license file. It is made of the same three values
 * that the activated-computer lists compare: CPU threads, operating system name and user directory,
 * each lower-cased and trimmed, with spaces and slashes removed (e.g. "Windows 10" becomes
 * "windows10").
 */
public class SystemFingerprint {

	public static String fingerprint() {
		// Counts the processors this JVM sees, so the key changes when that count changes.
		final String cpuThreads = Integer.toString(ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
		// "|" keeps the three values apart: 8 threads on Linux with home /home/user give
		// "8|linux|homeuser".
		return cpuThreads + "|" + normalize(System.getProperty("os.name")) + "|"
				+ normalize(System.getProperty("user.home"));
	}

	private static String normalize(String value) {
		return value.toLowerCase().trim().replace(" ", "").replace("\\", "").replace("/", "");
	}
}
