package com.nv.datafye.polygon.quote.state;

import com.neeve.lang.XString;

import java.util.HashMap;

/**
 * The quote service's state: the top of book and the subscriptions, by symbol.
 */
public class Repository {
	/** Keeps a copy of each key, since callers reuse their buffer, as the entry's symbol too. */
	public static final class SymbolMap<V extends SymbolEntry> extends HashMap<XString, V> {
		@Override
		public V put(XString symbol, V entry) {
			entry.symbol = XString.create(symbol.toString());
			return super.put(entry.symbol, entry);
		}
	}

	private final SymbolMap<SymbolTopOfBook> topOfBook = new SymbolMap<>();
	private final SymbolMap<SymbolTopOfBookSubscribers> topOfBookSubscribers = new SymbolMap<>();

	public static Repository create() {
		return new Repository();
	}

	public SymbolMap<SymbolTopOfBook> getTopOfBook() {
		return topOfBook;
	}

	public SymbolMap<SymbolTopOfBookSubscribers> getTopOfBookSubscribers() {
		return topOfBookSubscribers;
	}
}
