// Stand-in for the platform's (deprecated) read-only sequence of ints.
package com.neeve.lang;

@Deprecated
public final class XIntSequence {
	private final int[] values;

	public XIntSequence(int[] values) {
		this.values = values;
	}
}
