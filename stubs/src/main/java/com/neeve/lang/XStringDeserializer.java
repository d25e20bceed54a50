// Stand-in for the platform's read view of a serialized string.
package com.neeve.lang;

public final class XStringDeserializer {
	private final String value;

	public XStringDeserializer(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
