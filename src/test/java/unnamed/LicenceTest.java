package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The licence check against the licence server stand-in, which refuses everything. */
class LicenceTest {

	/**
	 * The real home is read before the static block replaces it, so stop() can restore it and the
	 * check below can tell the two paths apart.
	 */
	private static final String home = System.getProperty("user.home");
	private static final DialogDriver dialogs;
	private static final File licenseFile;

	static {
		try {
			// LicenseManager fixes its file paths under user.home when it is loaded
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			dialogs = new DialogDriver();
			// Reading the static field initialises LicenseManager, which happens here, after
			// user.home points at the temporary directory.
			final Field field = LicenseManager.class.getDeclaredField("licenseFile");
			field.setAccessible(true);
			licenseFile = new File((String) field.get(null));
			// A path under the real home means the class was initialised earlier in the run, so
			// the tests would act on that home's licence file. The tests stop here instead.
			if (licenseFile.getPath().startsWith(home)) {
				throw new IllegalStateException("LicenseManager was loaded before the test set user.home");
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@AfterAll
	static void stop() {
		// Stop answering dialogs and restore the real home, so later classes see neither.
		dialogs.interrupt();
		System.setProperty("user.home", home);
	}

	@Test
	void activationIsRefusedAndWritesNoLicenceFile() {
		final LicenseManager manager = new LicenseManager("justy13", true, -1, -1);
		assertFalse(manager.activated);
		assertFalse(licenseFile.exists());
		assertTrue(dialogs.titles.contains("Astro Pixel Processor License activation failed"));
	}

	@Test
	void licenceFilesNotMadeForThisComputerAreRefused() throws Exception {
		// sealed on another computer: it does not decrypt here, verification fails
		write(new PbeCipher().encrypt("8|otheros|otheruser", "a d abcdefgh g TRIAL d abcdefgh g b"));
		assertFalse(new LicenseManager("justy43", false, -1, -1).verified);
		// A file that does not decrypt is left in place. Only the one that decrypts but fails its
		// check is removed, as the end of this test shows.
		assertTrue(licenseFile.exists());
		// sealed for this computer but without the licence's check field: refused and removed
		write(new PbeCipher().encrypt(SystemFingerprint.fingerprint(),
				"a d abcdefgh g TRIAL d abcdefgh g b d abcdefgh g 2100-01-01 d abcdefgh g c d abcdefgh g x"));
		final LicenseManager manager = new LicenseManager("justy43", false, -1, -1);
		assertFalse(manager.verified);
		assertFalse(licenseFile.exists());
	}

	private static void write(String line) throws Exception {
		Files.write(licenseFile.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
	}
}
