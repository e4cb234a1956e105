/*
 * Stand-in for the platform's PropertiesManager: one set of properties per process, loaded from
 * files. Not the platform's code.
 */
package net.syralia.util;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class PropertiesManager {
	private static final PropertiesManager instance = new PropertiesManager();
	private final Properties properties = new Properties();

	public static PropertiesManager getInstance() {
		return instance;
	}

	/** Adds the properties of the file; a key loaded again takes the new value. */
	public void loadProperties(String file) throws IOException {
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public int getNumericProperty(String key, int def) {
		String value = getProperty(key);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	public boolean getBooleanProperty(String key) {
		return "true".equalsIgnoreCase(getProperty(key));
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}
}
