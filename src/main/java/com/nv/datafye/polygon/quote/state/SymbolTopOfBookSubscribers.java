package com.nv.datafye.polygon.quote.state;

/**
 * Marks a symbol as subscribed.
 */
public class SymbolTopOfBookSubscribers extends SymbolEntry {
	public static SymbolTopOfBookSubscribers create() {
		return new SymbolTopOfBookSubscribers();
	}
}
