// Stand-in for the platform's configuration: values are Java system properties.
package com.neeve.config;

public final class Config {
	public static String getValue(String name) {
		return System.getProperty(name);
	}

	public static String getValue(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	public static int getValue(String name, int defaultValue) {
		return Integer.getInteger(name, defaultValue);
	}
}
