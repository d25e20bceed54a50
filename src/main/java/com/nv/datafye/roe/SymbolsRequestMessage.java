/*
 * Carries the market and the symbols that a request names. symbols starts as an empty list, so
 * getSymbolsIterator works even before setSymbols is called. setSymbols stores a List.of copy,
 * which throws NullPointerException if any symbol is null.
 */
package com.nv.datafye.roe;

import com.neeve.lang.XStringIterator;

import java.util.List;

/**
 * Base of the requests for a market's symbols.
 */
public abstract class SymbolsRequestMessage extends AbstractMessage {
	private Market market;
	private List<String> symbols = List.of();

	public Market getMarket() {
		return market;
	}

	public void setMarket(Market market) {
		this.market = market;
	}

	public XStringIterator getSymbolsIterator() {
		return new XStringIterator(symbols.iterator());
	}

	public void setSymbols(String... symbols) {
		this.symbols = List.of(symbols);
	}
}
