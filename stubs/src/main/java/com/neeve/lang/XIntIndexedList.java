// Stand-in for the platform's growable list of ints.
package com.neeve.lang;

import java.util.Arrays;
import java.util.PrimitiveIterator;

public final class XIntIndexedList {
	private int[] values = new int[8];
	private int size;

	public static XIntIndexedList newInstance() {
		return new XIntIndexedList();
	}

	public void clear() {
		size = 0;
	}

	public void add(int value) {
		if(size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public PrimitiveIterator.OfInt iterator() {
		return Arrays.stream(values, 0, size).iterator();
	}
}
