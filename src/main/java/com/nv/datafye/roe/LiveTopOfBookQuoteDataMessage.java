/*
 * Extends the stored quote fields with the market so that quotes can be streamed. serializer()
 * clears the inherited fields and market alike. In JSON, market comes last because fields are
 * listed superclass first.
 */
package com.nv.datafye.roe;

/**
 * A quote streamed to the subscribers of its symbol.
 */
public class LiveTopOfBookQuoteDataMessage extends QuoteFieldsWithSymbol {
	private Market market;

	public static LiveTopOfBookQuoteDataMessage create() {
		return new LiveTopOfBookQuoteDataMessage();
	}

	@Override
	public Serializer serializer() {
		clearFields();
		return new Serializer();
	}

	public class Serializer extends QuoteFieldsWithSymbol.Serializer {
		public Serializer market(Market val) {
			market = val;
			return this;
		}
	}
}
