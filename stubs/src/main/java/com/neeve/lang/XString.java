// Stand-in for the platform's mutable string.
package com.neeve.lang;

public final class XString {
	private final StringBuilder chars;

	private XString(StringBuilder chars) {
		this.chars = chars;
	}

	public static XString create(int capacity) {
		return new XString(new StringBuilder(capacity));
	}

	public static XString create(String value) {
		return new XString(new StringBuilder(value));
	}

	public void clear(boolean zero) {
		chars.setLength(0);
	}

	public XString append(CharSequence value) {
		chars.append(value);
		return this;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XString && chars.compareTo(((XString) other).chars) == 0;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for(int i = 0; i < chars.length(); i++)
			hash = 31 * hash + chars.charAt(i);
		return hash;
	}

	@Override
	public String toString() {
		return chars.toString();
	}
}
