package jdk.packager.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the JDK packager's UserJvmOptionsService, which JDK 17 lacks. It keeps the user's
 * JVM options (e.g. "-Xmx" = "4G") in ~/.talbeVik/jvm-options.properties, so that what is set is
 * read back; only the members that talbeVik.JvmOptionsHolder calls are here.
 */
public class UserJvmOptionsService {

	private final File file;

	private UserJvmOptionsService(File file) {
		this.file = file;
	}

	public static UserJvmOptionsService getUserJVMDefaults() {
		return new UserJvmOptionsService(new File(new File(System.getProperty("user.home"), ".talbeVik"), "jvm-options.properties"));
	}

	/** @return the stored options, key to value; empty when none were set. */
	public Map<String, String> getUserJVMOptions() {
		Map<String, String> options = new LinkedHashMap<>();
		if (file.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				return options;
			}
			for (String key : properties.stringPropertyNames()) {
				options.put(key, properties.getProperty(key));
			}
		}
		return options;
	}

	/** Replaces the stored options with the given ones. */
	public void setUserJVMOptions(Map<String, String> options) {
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry : options.entrySet()) {
			properties.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "user JVM options");
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}
}
