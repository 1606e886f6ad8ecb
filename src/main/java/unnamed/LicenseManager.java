/*
 * Manages one encrypted license file in the user's home directory, choosing from the constructor's
 * mode string whether to activate a license, verify it, or deactivate a machine. Each path reads
 * the file's last line and decrypts it with PbeCipher, keyed by the SystemFingerprint value. It
 * then splits the text on a fixed separator into six fields (name, type, code, expiry, mail,
 * marker) and requires the sixth to equal a fixed marker string. Server work goes through
 * LicenseClient, which takes a string array whose first element names the request mode. Results
 * are left in the public fields for the caller to read after construction, and Swing dialogs tell
 * the user what happened.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class LicenseManager {

	/**
	 * Used by isExpired so that today and the expiry date are both read as UTC calendar days.
	 */
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * Shared static formatter whose pattern matches the stored expiry strings such as the default
	 * "2100-01-01"; isExpired resets its time zone on each call.
	 */
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set only by the activation mode; it stays false when another mode runs.
	 */
	public boolean activated = false;
	/**
	 * Set only by the verification mode, from verifyLicense's result.
	 */
	public boolean verified = false;

	/**
	 * The trailing file separator lets the file names below be appended directly.
	 */
	private static final String userDir = System.getProperty("user.home")
			+ System.getProperty("file.separator");
	/**
	 * Oldest file name; the constructor deletes it on every run without reading it.
	 */
	private static final String dotLicenseFile = userDir + ".APPLicense";
	/**
	 * Read once for migration into licenseFile, then deleted.
	 */
	private static final String legacyLicenseFile = userDir + ".TalbeVikLicense";
	/**
	 * The only file the three modes read and write; inside the constructor it is the local
	 * notUsedLicense.
	 */
	private static final String licenseFile = userDir + "APP-License.lic";

	/**
	 * Filled only by verifyLicense with five entries: name, type, code, expiry, mail. On an online
	 * success the type and expiry come from the server; on the offline path they come from the
	 * file.
	 */
	public String[] licenseInfo = null;
	/**
	 * Filled from getMachineDetails during a successful online verification and left null
	 * otherwise.
	 */
	public String[][] activatedMachines = null;
	/**
	 * Deactivation result; it keeps the field default false unless the deactivation mode runs.
	 */
	public boolean deactivated;

	/**
	 * All work runs here: cleanup and migration first, then one action picked by mode. force skips
	 * reuse of an existing file and changes the failure text, and machines is the index sent to
	 * the server. After a successful deactivation the local file is deleted only when machines
	 * equals maxmachines, so 3 and 3 deletes it while 1 and 3 keeps it.
	 */
	public LicenseManager(String mode, boolean force, int machines, int maxmachines) {
		final File oldL = new File(dotLicenseFile);
		if (oldL.exists()) {
			oldL.delete();
		}
		// If the logo fails to load, the IOException is swallowed and logo stays null for the
		// ImageIcon below.
		BufferedImage logo = null;
		try {
			InputStream in = this.getClass().getResourceAsStream("/resources/TalbeVikLogo.png");
			logo = ImageIO.read(in);
			in.close();
			in = null;
		} catch (final IOException e) {
		}
		final ImageIcon img = new ImageIcon(logo);
		final File legacyLicense = new File(legacyLicenseFile);
		final File notUsedLicense = new File(licenseFile);
		// Migration only reads the legacy file when it exists and the current file does not. When
		// both exist the legacy one is deleted, and when only the current one exists nothing
		// changes.
		if (legacyLicense.exists() || notUsedLicense.exists()) {
			if (legacyLicense.exists() && !notUsedLicense.exists()) {
				BufferedReader br = null;
				// Any read or decryption failure lands in the empty catch below, so the legacy
				// file stays in place and the constructor carries on to the mode dispatch.
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(legacyLicense),
							TalbeVik.charset));
					String readString = "";
					try {
						String line2 = null;
						// Only the last line read is kept; an empty file leaves readString as "",
						// and that is what gets decrypted.
						while ((line2 = br.readLine()) != null) {
							if (line2 != null) {
								readString = line2;
							}
						}
						// Uses the same fingerprint key that activateLicense uses for migrated
						// files and verifyLicense uses when rewriting.
						final String fingerprint = SystemFingerprint.fingerprint();
						final PbeCipher pc = new PbeCipher();
						final String decryptedString = pc.decrypt(fingerprint, readString);
						// The separator splits the six fields in the order activateLicense writes
						// them: name, type, code, expiry, mail, marker.
						final String[] infos = decryptedString.split(" d abcdefgh g ");
						String mA = null;
						// With fewer than six fields mA stays null, and the legacy file is deleted
						// without migration.
						if (infos != null && infos.length > 5 && infos[5] != null)
							mA = infos[5];
						if (mA == null) {
							if (legacyLicense.exists()) {
								legacyLicense.delete();
							}
						} else if (mA.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd"
								+ "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37"
								+ "2j3hd8fs832h342387dfhasldfha98f31j2341"
								+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf"
								+ "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh"
								+ "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2"
								+ "hduw72uah2ye718q")) {
							// migrate the legacy license into the new license file
							activateLicense(img, notUsedLicense, force, infos);
							// The legacy file is removed after the migration call whatever
							// activateLicense returned, so a failed migration is not retried from
							// it.
							if (legacyLicense.exists()) {
								legacyLicense.delete();
							}
						} else if (legacyLicense.exists()) {
							legacyLicense.delete();
						}
					} finally {
						// Closing happens in finally so the reader is released even when
						// decryption throws.
						br.close();
					}
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException
						| NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
						| BadPaddingException | IllegalArgumentException e) {
				}
			} else if (!legacyLicense.exists() && notUsedLicense.exists()) {
			} else if (legacyLicense.exists() && notUsedLicense.exists()) {
				// Both files exist: the current file wins and the legacy copy is dropped.
				legacyLicense.delete();
			}
		}
		// Activation mode. Without force, an existing file whose marker matches counts as
		// activated, with no dialog and no server request.
		if (mode.equals("justy13")) {
			// force skips the reuse check and sends control to the final else, which always
			// prompts for activation.
			if (notUsedLicense.exists() && !force) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(notUsedLicense),
							TalbeVik.charset));
					String readString = "";
					try {
						String line2 = null;
						while ((line2 = br.readLine()) != null) {
							if (line2 != null) {
								readString = line2;
							}
						}
						final String fingerprint = SystemFingerprint.fingerprint();
						final PbeCipher pc = new PbeCipher();
						final String decryptedString = pc.decrypt(fingerprint, readString);

						final String[] infos = decryptedString.split(" d abcdefgh g ");
						String mA = null;
						if (infos != null && infos.length > 5 && infos[5] != null)
							mA = infos[5];
						// A file with fewer than six fields is deleted and a fresh activation is
						// requested.
						if (mA == null) {
							if (notUsedLicense.exists()) {
								notUsedLicense.delete();
							}
							activated = activateLicense(img, notUsedLicense, force, null);
						} else if (mA.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd"
								+ "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37"
								+ "2j3hd8fs832h342387dfhasldfha98f31j2341"
								+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf"
								+ "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh"
								+ "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2"
								+ "hduw72uah2ye718q")) {
							// The marker matches, so the stored license is accepted as is, without
							// contacting the server.
							activated = true;
						} else {
							// A wrong marker means the file is discarded before the user is asked
							// to activate again.
							if (notUsedLicense.exists()) {
								notUsedLicense.delete();
							}
							activated = activateLicense(img, notUsedLicense, force, null);
						}
					} finally {
						br.close();
					}
				} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException
						| NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
						| BadPaddingException | IllegalArgumentException e) {
					// An unreadable or undecryptable file also leads to a fresh activation; that
					// file is only replaced if the activation succeeds.
					activated = activateLicense(img, notUsedLicense, force, null);
				}
			} else if (!notUsedLicense.exists()) {
				activated = activateLicense(img, notUsedLicense, force, null);
			} else {
				// Reached when the file exists and force is true; activateLicense deletes the old
				// file only after the server confirms.
				activated = activateLicense(img, notUsedLicense, force, null);
			}
		} else if (mode.equals("justy43")) {
			// Verification mode; the outcome goes into verified, and licenseInfo and
			// activatedMachines may be filled as a side effect.
			verified = verifyLicense(img, notUsedLicense);
		} else if (mode.equals("justy81")) {
			// The local file is removed only after the server deactivated the machine and the
			// index equals the limit.
			deactivated = deactivateComputer(img, notUsedLicense, machines, maxmachines);
			if (deactivated) {
				if (maxmachines == machines) {
					if (notUsedLicense.exists()) {
						notUsedLicense.delete();
					}
				}
			}
		}
	}

	/**
	 * When authinfos is null, this shows a dialog and sends two server requests (activate, then
	 * full information), and the file key is the client's session token. The migration path
	 * instead passes decrypted legacy fields, skips the dialog and the network, and encrypts with
	 * the fingerprint. It returns true only after the file line has been written.
	 */
	private static boolean activateLicense(ImageIcon img, File licenseFile, boolean force, String[] authinfos) {
		int ok = 2;
		boolean activated = false;
		JTextField username = null;
		JTextField licenseCode = null;
		JTextField eMail = null;
		if (authinfos == null) {
			final JLabel firstLine = new JLabel("Please provide valid license information to activate");
			final JLabel secondLine = new JLabel("your Astro Pixel Processor license:");
			final JLabel thirdLine = new JLabel("");
			final JLabel fourthLine = new JLabel("name: ");
			final JLabel fifthLine = new JLabel("code: ");
			final JLabel sixthLine = new JLabel("email: ");
			username = new JTextField(30);
			licenseCode = new JTextField(17);
			eMail = new JTextField(30);
			final JComponent[] inputs = new JComponent[] { firstLine, secondLine, thirdLine, fourthLine, username,
					fifthLine, licenseCode, sixthLine, eMail };
			// showConfirmDialog returns OK_OPTION only when OK is pressed; Cancel or closing the
			// dialog gives another value, which the check below treats as declined.
			ok = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, inputs,
					"Astro Pixel Processor License activation", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, img);
		} else {
			ok = JOptionPane.OK_OPTION;
		}
		// Zero is JOptionPane.OK_OPTION, which the migration branch also sets directly.
		if (ok == 0) {
			final String licenseMode = "activateLicenseMode";
			// In the dialog path the type stays "TRIAL" and the expiry a placeholder; the values
			// stored in the file come later from the server summary.
			String licenseType = "TRIAL";
			String expiry = "2100-01-01";
			String username_ = "";
			String licenseCode_ = "";
			String eMail_ = "";
			if (authinfos == null) {
				username_ = username.getText().trim();
				licenseType = "TRIAL";
				licenseCode_ = licenseCode.getText().trim();
				expiry = "2100-01-01";
				eMail_ = eMail.getText().trim();
			} else {
				// authinfos uses the file's field order; index 5, the marker, is not read here
				// because a fresh marker is appended when writing.
				username_ = authinfos[0];
				licenseType = authinfos[1];
				licenseCode_ = authinfos[2];
				expiry = authinfos[3];
				eMail_ = authinfos[4];
			}
			// Request layout shared by every LicenseClient call in this class: mode name in slot
			// 0, then name, type, code, expiry, mail.
			final String[] infoString = new String[6];
			infoString[0] = licenseMode;
			infoString[1] = username_;
			infoString[2] = licenseType;
			infoString[3] = licenseCode_;
			infoString[4] = expiry;
			infoString[5] = eMail_;
			activated = false;
			boolean finished = false;
			String encryptionKey = null;
			if (authinfos == null) {
				// The constructor returns once the exchange is done; finished and activated are
				// read separately because a request can finish with a refusal.
				final LicenseClient activationClient = new LicenseClient(infoString);
				finished = activationClient.isFinished();
				activated = activationClient.isActivated();
				encryptionKey = activationClient.getSessionToken();
			} else {
				finished = true;
				activated = true;
				encryptionKey = SystemFingerprint.fingerprint();
			}
			if (finished && activated) {
				// The old file is deleted only after the server has confirmed activation, so a
				// refused activation leaves it untouched.
				if (licenseFile.exists()) {
					licenseFile.delete();
				}
				final String licenseInfoMode = "getFullLicenseInformationMode";
				final String[] infoInfoString = new String[6];
				infoInfoString[0] = licenseInfoMode;
				infoInfoString[1] = username_;
				infoInfoString[2] = licenseType;
				infoInfoString[3] = licenseCode_;
				infoInfoString[4] = expiry;
				infoInfoString[5] = eMail_;
				LicenseClient infoClient = null;
				boolean finished_ = false;
				if (authinfos == null) {
					infoClient = new LicenseClient(infoInfoString);
					finished_ = infoClient.isFinished();
				} else {
					finished_ = true;
				}
				if (finished_) {
					String authorizedLicenseType = null;
					String authorizedexpiry = null;
					if (authinfos == null) {
						// The summary gives the type in slot 0 and the expiry in slot 1; these
						// replace the dialog placeholders in the stored line.
						final String[] result = infoClient.getLicenseSummary();
						authorizedLicenseType = result[0];
						authorizedexpiry = result[1];
					} else {
						authorizedLicenseType = licenseType;
						authorizedexpiry = expiry;
					}
					PrintWriter pw = null;
					try {
						pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile),
								TalbeVik.charset));
						try {
							// Same six-field layout that the three readers split, ending with the
							// marker that they compare against.
							final String checkString = username_ + " d abcdefgh g " + authorizedLicenseType
									+ " d abcdefgh g " + licenseCode_ + " d abcdefgh g " + authorizedexpiry
									+ " d abcdefgh g " + eMail_ + " d abcdefgh g "
									+ "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd"
									+ "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37" + "2j3hd8fs832h342387dfhasldfha98f31j2341"
									+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf" + "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh"
									+ "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2" + "hduw72uah2ye718q";
							final PbeCipher pc = new PbeCipher();
							final String checksum_ = pc.encrypt(encryptionKey, checkString);
							// A single line is written; readers keep only the last line of the
							// file.
							pw.println(checksum_);
							activated = true;
						} finally {
							pw.close();
						}
						if (authinfos == null) {
							// The migration path shows the file-rename notice instead of the
							// activation message.
							showActivationSuccess(img, authorizedexpiry, licenseFile, false);
						} else {
							showActivationSuccess(img, authorizedexpiry, licenseFile, true);
						}
						pw = null;
					} catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException
							| InvalidKeySpecException | NoSuchPaddingException | InvalidAlgorithmParameterException
							| UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException
							| IllegalArgumentException e) {
						// Any encryption or file-open failure reports failure and returns false.
						activated = false;
						showActivationFailure(img, force);
					}
					infoClient = null;
				} else {
					// The information request did not finish, so nothing is written and the user
					// is told activation failed.
					activated = false;
					showActivationFailure(img, force);
					infoClient = null;
				}
			} else {
				// The activation request did not finish or the server refused it.
				activated = false;
				showActivationFailure(img, force);
			}
		} else {
			// A declined dialog returns false with no message.
			activated = false;
		}
		return activated;
	}

	/**
	 * Requires the file to exist and to decrypt to a matching marker. Online, it sends verify,
	 * summary and machine-list requests and rewrites the file if the server's type or expiry
	 * differ. Offline, it falls back on the stored expiry. The removed flag defers deleting the
	 * file until after the reader is closed.
	 */
	private boolean verifyLicense(ImageIcon img, File licenseFile) {

		boolean verified = false;
		boolean removed = false;
		if (licenseFile.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile),
						TalbeVik.charset));
				String readString = "";
				try {
					String line2 = null;
					while ((line2 = br.readLine()) != null) {
						if (line2 != null) {
							readString = line2;
						}
					}
					final String fingerprint = SystemFingerprint.fingerprint();
					final PbeCipher pc = new PbeCipher();
					final String decryptedLine = pc.decrypt(fingerprint, readString);
					final String[] infos = decryptedLine.split(" d abcdefgh g ");
					// The fields are indexed directly, so a line with fewer than six fields throws
					// ArrayIndexOutOfBoundsException, which none of the catch clauses below name.
					final String username = infos[0];
					final String licenseType = infos[1];
					final String licenseCode = infos[2];
					final String expiry = infos[3];
					final String mail = infos[4];
					final String mA = infos[5];
					boolean trial = false;
					// trial only changes the wording of the failure dialog.
					if (licenseType.equals("TRIAL")) {
						trial = true;
					}
					if (mA.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd" + "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37" + "2j3hd8fs832h342387dfhasldfha98f31j2341"
							+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf" + "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh" + "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2"
							+ "hduw72uah2ye718q")) {
						final String licenseMode = "verifyLicenseMode";
						final String[] infoString = new String[6];
						infoString[0] = licenseMode;
						infoString[1] = username;
						infoString[2] = licenseType;
						infoString[3] = licenseCode;
						infoString[4] = expiry;
						infoString[5] = mail;
						// Three requests run in order: verify, then full information, then the
						// activated machine list; the last two run only after verify succeeds.
						final LicenseClient verifyClient = new LicenseClient(infoString);
						final boolean finished = verifyClient.isFinished();
						final boolean verified_ = verifyClient.isVerified();
						if (finished && verified_) {
							final String licenseInfoMode = "getFullLicenseInformationMode";
							final String[] infoInfoString = new String[6];
							infoInfoString[0] = licenseInfoMode;
							infoInfoString[1] = username;
							infoInfoString[2] = licenseType;
							infoInfoString[3] = licenseCode;
							infoInfoString[4] = expiry;
							infoInfoString[5] = mail;
							final LicenseClient infoClient = new LicenseClient(infoInfoString);
							final String[] result = infoClient.getLicenseSummary();
							final String getActivatedMachinesMode = "getActivatedMachinesMode";
							final String[] infoMachinesString = new String[6];
							infoMachinesString[0] = getActivatedMachinesMode;
							infoMachinesString[1] = username;
							infoMachinesString[2] = licenseType;
							infoMachinesString[3] = licenseCode;
							infoMachinesString[4] = expiry;
							infoMachinesString[5] = mail;
							final LicenseClient machinesClient = new LicenseClient(infoMachinesString);
							activatedMachines = machinesClient.getMachineDetails();
							final String licenseType_ = result[0];
							final String expiry_ = result[1];
							licenseInfo = new String[5];
							licenseInfo[0] = username;
							licenseInfo[1] = licenseType_;
							licenseInfo[2] = licenseCode;
							licenseInfo[3] = expiry_;
							licenseInfo[4] = mail;
							// rewrite the license file when the server reports other license data
							if ((!expiry.equals(expiry_)) | (!licenseType.equals(licenseType_))) {
								if (licenseFile.exists()) {
									licenseFile.delete();
								}
								// The rewrite uses the fingerprint key, the same key that every
								// reader in this class decrypts with.
								final String fingerprint_ = SystemFingerprint.fingerprint();
								PrintWriter pw = null;
								try {
									pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(licenseFile),
											TalbeVik.charset));
									try {
										final String checkString2 = username + " d abcdefgh g " + licenseType_
												+ " d abcdefgh g " + licenseCode + " d abcdefgh g " + expiry_
												+ " d abcdefgh g " + mail + " d abcdefgh g "
												+ "dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd"
												+ "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37" + "2j3hd8fs832h342387dfhasldfha98f31j2341"
												+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf" + "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh"
												+ "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2" + "hduw72uah2ye718q";
										final PbeCipher pc2 = new PbeCipher();
										final String checksum2 = pc2.encrypt(fingerprint_, checkString2);
										pw.println(checksum2);
										// verified becomes true only once the rewritten line has
										// been written.
										verified = true;
									} finally {
										pw.close();
									}
									pw = null;
								} catch (FileNotFoundException | InvalidKeyException | NoSuchAlgorithmException
										| InvalidKeySpecException | NoSuchPaddingException
										| InvalidAlgorithmParameterException | UnsupportedEncodingException
										| IllegalBlockSizeException | BadPaddingException e) {
									verified = false;
									showVerificationFailure(img, licenseFile, trial);
								}
							} else {
								// The server data matches the file, so the file is left as it is.
								verified = true;
							}
						} else if (finished && !verified_) {
							// The server finished but rejected the license, so the file is deleted
							// at the end.
							verified = false;
							removed = true;
							showVerificationFailure(img, licenseFile, trial);
						} else if (!finished) {
							// isExpired returns true while the expiry lies after today. For
							// example, an offline non-TRIAL file with expiry "2100-01-01" is
							// accepted with the file's own values. The same file with type TRIAL
							// fails and is kept, while an unparsable or past expiry fails and
							// deletes the file.
							final boolean expired = isExpired(expiry);
							if (expired && !licenseType.equals("TRIAL")) {
								verified = true;
								licenseInfo = new String[5];
								licenseInfo[0] = username;
								licenseInfo[1] = licenseType;
								licenseInfo[2] = licenseCode;
								licenseInfo[3] = expiry;
								licenseInfo[4] = mail;
							} else {
								verified = false;
								if (expired) {
									removed = false;
								} else {
									removed = true;
								}
								showVerificationFailure(img, licenseFile, trial);
							}
						} else {
							verified = false;
							showVerificationFailure(img, licenseFile, trial);
						}
					} else {
						// A wrong marker means the file is deleted after the failure dialog.
						verified = false;
						removed = true;
						showVerificationFailure(img, licenseFile, trial);
					}
				} finally {
					br.close();
				}
			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException
					| NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
					| BadPaddingException e) {
				// A read or decryption failure reports failure but keeps the file, since removed
				// stays false.
				verified = false;
				showVerificationFailure(img, licenseFile, false);
			}
		} else {
			verified = false;
			showVerificationFailure(img, licenseFile, false);
		}
		// Deletion happens here, after the finally block has closed the reader.
		if (removed) {
			if (licenseFile.exists()) {
				licenseFile.delete();
			}
		}
		return verified;
	}

	/**
	 * Reads and checks the file like verifyLicense, confirms the license with a verify request,
	 * then sends a disable request carrying the machine index. It returns the disable client's
	 * answer, and each failure path shows a warning and returns false without deleting the file.
	 */
	private boolean deactivateComputer(ImageIcon img, File deactivateFile, int machine, int machineLimit) {
		boolean removed = false;
		boolean deactivated = false;
		if (deactivateFile.exists()) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(deactivateFile),
						TalbeVik.charset));
				String readString = "";
				try {
					String line2;
					while ((line2 = br.readLine()) != null) {
						if (line2 != null) {
							readString = line2;
						}
					}
					final String fingerprint = SystemFingerprint.fingerprint();
					final PbeCipher pc = new PbeCipher();
					final String decryptedLine = pc.decrypt(fingerprint, readString);
					final String[] infos = decryptedLine.split(" d abcdefgh g ");
					final String username = infos[0];
					final String licenseType = infos[1];
					final String licenseCode = infos[2];
					final String expiry = infos[3];
					final String mail = infos[4];
					final String mA = infos[5];
					if (mA.equals("dfsdfsyd73jdfhsd3hdfasdfdfe6r23hdjfalsdfya7dfjadfbd" + "f45345FGAHYSD8ddusdfga7dfGSYGadfdsf37" + "2j3hd8fs832h342387dfhasldfha98f31j2341"
							+ "l23j4hef7asd8f7sdfhqwjrhq238rdfdhjddjf" + "sdf823rhjadf8sd23jrhd8fasdkjh3r923sdfh" + "asdf3rdfjasdfkadfdfasdfasd383h2jfiepw2"
							+ "hduw72uah2ye718q")) {
						final String licenseMode = "verifyLicenseMode";
						final String[] infoString = new String[6];
						infoString[0] = licenseMode;
						infoString[1] = username;
						infoString[2] = licenseType;
						infoString[3] = licenseCode;
						infoString[4] = expiry;
						infoString[5] = mail;
						final LicenseClient verifyClient = new LicenseClient(infoString);
						final boolean finished = verifyClient.isFinished();
						final boolean verified_ = verifyClient.isVerified();
						if (finished && verified_) {
							final String licenseMode_ = "disableActivatedMachineMode";
							final String[] infoString_ = new String[7];
							infoString_[0] = licenseMode_;
							infoString_[1] = username;
							infoString_[2] = licenseType;
							infoString_[3] = licenseCode;
							infoString_[4] = expiry;
							infoString_[5] = mail;
							// The disable request adds a seventh slot holding the machine index as
							// a decimal string, for example 2 becomes "2".
							infoString_[6] = Integer.toString(machine);
							final LicenseClient disableClient = new LicenseClient(infoString_);
							deactivated = disableClient.isDeactivated();
						} else if (!finished) {
							final JTextArea ta = new JTextArea();
							ta.append("This computer does not seem to have an " + System.lineSeparator()
									+ "online connection to the internet at the moment..." + System.lineSeparator()
									+ System.lineSeparator());
							ta.append("Therefore, the computer de-activation is not possible at the moment.");
							new WarningDialog().showWarning(ta);
							deactivated = false;
						} else {
							// The server answered but did not verify the license.
							final JTextArea ta = new JTextArea();
							ta.append("The computer de-activation is not possible at the moment."
									+ System.lineSeparator() + System.lineSeparator());
							ta.append("Please make sure that the computer has an online connection to the internet"
									+ System.lineSeparator());
							ta.append("and try again." + System.lineSeparator() + System.lineSeparator());
							ta.append("If the de-activation still does not work," + System.lineSeparator());
							ta.append("please contact support at:" + System.lineSeparator() + System.lineSeparator());
							ta.append("support@app-vendor.example");
							ta.append(System.lineSeparator() + System.lineSeparator());
							new WarningDialog().showWarning(ta);
							deactivated = false;
						}
					} else {
						// A wrong marker shows the same generic warning; the file is not deleted
						// here.
						final JTextArea ta = new JTextArea();
						ta.append("The computer de-activation is not possible at the moment."
								+ System.lineSeparator() + System.lineSeparator());
						ta.append("Please make sure that the computer has an online connection to the internet"
								+ System.lineSeparator());
						ta.append("and try again." + System.lineSeparator() + System.lineSeparator());
						ta.append("If the de-activation still does not work," + System.lineSeparator());
						ta.append("please contact support at:" + System.lineSeparator() + System.lineSeparator());
						ta.append("support@app-vendor.example");
						ta.append(System.lineSeparator() + System.lineSeparator());
						new WarningDialog().showWarning(ta);
						deactivated = false;
					}
				} finally {
					br.close();
				}
			} catch (IOException | InvalidKeyException | NoSuchAlgorithmException | InvalidKeySpecException
					| NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
					| BadPaddingException e) {
				// A read or decryption failure gets the same warning as a rejection.
				final JTextArea ta = new JTextArea();
				ta.append("The computer de-activation is not possible at the moment." + System.lineSeparator()
						+ System.lineSeparator());
				ta.append("Please make sure that the computer has an online connection to the internet"
						+ System.lineSeparator());
				ta.append("and try again." + System.lineSeparator() + System.lineSeparator());
				ta.append("If the de-activation still does not work," + System.lineSeparator());
				ta.append("please contact support at:" + System.lineSeparator() + System.lineSeparator());
				ta.append("support@app-vendor.example");
				ta.append(System.lineSeparator() + System.lineSeparator());
				new WarningDialog().showWarning(ta);
				deactivated = false;
			}
		} else {
			// Without a license file there is nothing to deactivate.
			final JTextArea ta = new JTextArea();
			ta.append("The computer de-activation is not possible at the moment." + System.lineSeparator()
					+ System.lineSeparator());
			ta.append("Please make sure that the computer has an online connection to the internet"
					+ System.lineSeparator());
			ta.append("and try again." + System.lineSeparator() + System.lineSeparator());
			ta.append("If the de-activation still does not work," + System.lineSeparator());
			ta.append("please contact support at:" + System.lineSeparator() + System.lineSeparator());
			ta.append("support@app-vendor.example");
			ta.append(System.lineSeparator() + System.lineSeparator());
			new WarningDialog().showWarning(ta);
			deactivated = false;
		}
		return deactivated;
	}

	// returns true while the given expiry date still lies after today (UTC)
	private static boolean isExpired(String expiryDate) {
		// The shared formatter's zone is set before formatting so that today is the UTC date.
		DATE_FORMAT.setTimeZone(UTC);
		final Date date = new Date();
		// Today is formatted and parsed back, so both sides are UTC midnight and only whole days
		// compare. An expiry equal to today gives after false.
		final String today = DATE_FORMAT.format(date);
		boolean valid = false;
		try {
			valid = DATE_FORMAT.parse(expiryDate).after(DATE_FORMAT.parse(today));
		} catch (final ParseException e) {
		}
		return valid;
	}

	/**
	 * force selects the text: without force the user is asked to restart the application, and with
	 * force that sentence is left out.
	 */
	public static void showActivationFailure(ImageIcon img, boolean force) {
		if (!force) {
			final JTextArea ta = new JTextArea();
			ta.setEditable(false);
			ta.setFont(TalbeVik.textFont);
			ta.setBackground(java.awt.Color.DARK_GRAY);
			ta.setForeground(new java.awt.Color(204, 255, 255));
			ta.append(System.lineSeparator());
			ta.append("Your license could not be activated... ");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("Please try again by restarting the application and make sure that you" + System.lineSeparator());
			ta.append("- enter the license information exactly like you have received it" + System.lineSeparator());
			ta.append("- and verify that you have an active connection to the internet" + System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("If you have entered your license information correctly" + System.lineSeparator());
			ta.append("and if you have an active connection to the internet and" + System.lineSeparator());
			ta.append("you still receive this error, please contact support at:" + System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("support@app-vendor.example");
			ta.append(System.lineSeparator() + System.lineSeparator());
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, ta,
					"Astro Pixel Processor License activation failed", JOptionPane.WARNING_MESSAGE, img);
		} else {
			final JTextArea ta = new JTextArea();
			ta.setEditable(false);
			ta.setFont(TalbeVik.textFont);
			ta.setBackground(java.awt.Color.DARK_GRAY);
			ta.setForeground(new java.awt.Color(204, 255, 255));
			ta.append(System.lineSeparator());
			ta.append("Your license could not be activated... ");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("Please make sure that you" + System.lineSeparator());
			ta.append("- enter the license information exactly like you have received it" + System.lineSeparator());
			ta.append("- and verify that you have an active connection to the internet" + System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("If you have entered your license information correctly" + System.lineSeparator());
			ta.append("and if you have an active connection to the internet and" + System.lineSeparator());
			ta.append("you still receive this error, please contact support at:" + System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("support@app-vendor.example");
			ta.append(System.lineSeparator() + System.lineSeparator());
			JOptionPane.showMessageDialog(TalbeVik.mainFrame, ta,
					"Astro Pixel Processor License activation failed", JOptionPane.WARNING_MESSAGE, img);
		}
	}

	/**
	 * fileHasBeenRenamed is true only on the migration path, where it lists the new file and the
	 * two older file names; otherwise it shows the expiry passed in.
	 */
	public static void showActivationSuccess(ImageIcon img, String expiry, File license, boolean fileHasBeenRenamed) {
		final JTextArea ta = new JTextArea();
		ta.setEditable(false);
		ta.setFont(TalbeVik.textFont);
		ta.setBackground(java.awt.Color.DARK_GRAY);
		ta.setForeground(new java.awt.Color(204, 255, 255));
		ta.append(System.lineSeparator());
		if (fileHasBeenRenamed) {
			ta.append("Astro Pixel Processor 1.057 uses a new name for the license file" + System.lineSeparator());
			ta.append("to make it better compatible with different Operating Systems." + System.lineSeparator()
					+ System.lineSeparator());
			ta.append("The new license file is located at:" + System.lineSeparator() + System.lineSeparator());
			ta.append(license.toString() + System.lineSeparator() + System.lineSeparator());
			ta.append("Old license files can be removed safely, if still present:" + System.lineSeparator()
					+ System.lineSeparator());
			ta.append(dotLicenseFile + System.lineSeparator() + System.lineSeparator());
			ta.append(legacyLicenseFile + System.lineSeparator() + System.lineSeparator());
			ta.append("APP-client-log* files can be safely removed as well." + System.lineSeparator()
					+ System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
		} else {
			ta.append("Congratulations, your Astro Pixel Processor license is activated... ");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("You will be able to use this license on three computers.");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("And it will expire on " + expiry + ".");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("If you experience problems with the activation of the license" + System.lineSeparator());
			ta.append("on other computers, please contact support at:");
			ta.append(System.lineSeparator() + System.lineSeparator());
			ta.append("support@app-vendor.example");
			ta.append(System.lineSeparator() + System.lineSeparator());
		}
		JOptionPane.showMessageDialog(TalbeVik.mainFrame, ta, "Astro Pixel Processor License activated",
				JOptionPane.PLAIN_MESSAGE, img);
	}

	/**
	 * isTrial adds a paragraph saying the license needs an internet connection; the message always
	 * shows the license file path so the user can delete it and reactivate.
	 */
	public static void showVerificationFailure(ImageIcon img, File license, boolean isTrial) {
		final JTextArea ta = new JTextArea();
		ta.setEditable(false);
		ta.setFont(TalbeVik.textFont);
		ta.setBackground(java.awt.Color.DARK_GRAY);
		ta.setForeground(new java.awt.Color(204, 255, 255));
		ta.append(System.lineSeparator());
		ta.append("Your license could not be verified... ");
		ta.append(System.lineSeparator() + System.lineSeparator());
		if (isTrial) {
			ta.append("This is a TRIAL license and can only be verified with an active internet connection."
					+ System.lineSeparator());
			ta.append("Please verify that you have an active connection to the internet." + System.lineSeparator());
			ta.append(System.lineSeparator() + System.lineSeparator());
		}
		ta.append("Maybe, your license has expired or perhaps your license file has been corrupted..");
		ta.append(System.lineSeparator() + System.lineSeparator());
		ta.append("In the last case, you can try to reactivate this license by");
		ta.append(System.lineSeparator());
		ta.append("removing the license file from your user directory at");
		ta.append(System.lineSeparator() + System.lineSeparator());
		ta.append(license.toString());
		ta.append(System.lineSeparator() + System.lineSeparator());
		ta.append("If this message keeps appearing and you think your license is valid, please contact support at:");
		ta.append(System.lineSeparator() + System.lineSeparator());
		ta.append("support@app-vendor.example");
		ta.append(System.lineSeparator() + System.lineSeparator());
		JOptionPane.showMessageDialog(TalbeVik.mainFrame, ta,
				"Astro Pixel Processor License verification failed", JOptionPane.WARNING_MESSAGE, img);
	}

}
