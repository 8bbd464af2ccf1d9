/*
 * Loads system.properties from the classpath into one Properties object when constructed, turning
 * an IOException into an IllegalStateException, and afterwards answers each getValue from that
 * object without reading the file again.
 */
package com.framework.common.properties.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.framework.common.properties.IReadProperties;

/**
 * Reads the settings file system.properties from the classpath, once.
 */
public class ReadPropertiesImpl implements IReadProperties {

	private static final String FILE_NAME = "system.properties";

	private final Properties properties = new Properties();

	public ReadPropertiesImpl() {
		// The try-with-resources block closes the stream as soon as loading ends, whether or not
		// it succeeded.
		try (InputStream in = ReadPropertiesImpl.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			properties.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + FILE_NAME, e);
		}
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}
}
