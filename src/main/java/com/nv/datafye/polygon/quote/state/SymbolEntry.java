package com.nv.datafye.polygon.quote.state;

import com.neeve.lang.XString;

/**
 * Base of the repository's entries, each keyed by its own symbol.
 */
public abstract class SymbolEntry {
	XString symbol;

	public XString getSymbolUnsafe() {
		return symbol;
	}

	public void dispose() {
		symbol = null;
	}
}
