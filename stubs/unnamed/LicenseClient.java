package unnamed;

/**
 * STAND-IN for the client of the license server, which can't be had here. It always refuses: every
 * request is answered at once and nothing is ever activated, verified or de-activated; no session
 * token, license summary or computer list is granted. It makes no network connection.
 */
public class LicenseClient {

	/** request: mode, name, license type, code, expiry, e-mail (and a computer number to de-activate) */
	public LicenseClient(String[] request) {
	}

	public boolean isFinished() {
		return true;
	}

	public boolean isActivated() {
		return false;
	}

	public boolean isVerified() {
		return false;
	}

	public boolean isDeactivated() {
		return false;
	}

	public String getSessionToken() {
		return null;
	}

	public String[] getLicenseSummary() {
		return null;
	}

	public String[][] getMachineDetails() {
		return null;
	}
}
