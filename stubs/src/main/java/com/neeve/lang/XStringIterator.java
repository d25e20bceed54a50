// Stand-in for the platform's iterator over a list of strings.
package com.neeve.lang;

import java.util.Iterator;

public final class XStringIterator {
	private final Iterator<String> values;

	public XStringIterator(Iterator<String> values) {
		this.values = values;
	}

	public boolean hasNext() {
		return values.hasNext();
	}

	public void nextInto(XString to) {
		to.clear(false);
		to.append(values.next());
	}
}
