/*
 * Holds the latest quote of one symbol, null until it is set. takeQuote and clearQuote empty the
 * slot, and dispose also drops the symbol key that SymbolEntry holds.
 */
package com.nv.datafye.polygon.quote.state;

import com.nv.datafye.roe.QuoteFieldsWithSymbol;

/**
 * The latest quote of a symbol.
 */
public class SymbolTopOfBook extends SymbolEntry {
	private QuoteFieldsWithSymbol quote;

	public static SymbolTopOfBook create() {
		return new SymbolTopOfBook();
	}

	public QuoteFieldsWithSymbol getQuote() {
		return quote;
	}

	public void setQuote(QuoteFieldsWithSymbol quote) {
		this.quote = quote;
	}

	/** Returns the quote and leaves none. */
	public QuoteFieldsWithSymbol takeQuote() {
		QuoteFieldsWithSymbol taken = quote;
		quote = null;
		return taken;
	}

	public void clearQuote() {
		quote = null;
	}

	@Override
	public void dispose() {
		super.dispose();
		quote = null;
	}

	@Override
	public String toString() {
		// When no quote is held, String.valueOf gives "null" instead of throwing.
		return String.valueOf(quote);
	}
}
