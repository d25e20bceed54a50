/*
 * Holds a symbol's top-of-book quote in the form the service stores it and returns it in replies.
 * serializer() clears every field and returns a fluent writer whose setters store directly into
 * this instance; done() has nothing left to do. deserializer() wraps this same instance, and a get
 * response clones it from that wrapper. The JSON field order follows these declarations, which is
 * the order the tests' expected quote strings use.
 */
package com.nv.datafye.roe;

import com.neeve.lang.XStringDeserializer;

/**
 * A symbol's top-of-book quote, as kept by the quote service and returned in replies.
 */
public class QuoteFieldsWithSymbol extends AbstractMessage {
	private String symbol;
	private int bidExchangeID;
	private double bidPrice;
	private int bidSize;
	private int askExchangeID;
	private double askPrice;
	private int askSize;
	private long sipTimestamp;
	private long exchangeTimestamp;

	public static QuoteFieldsWithSymbol create() {
		return new QuoteFieldsWithSymbol();
	}

	/**
	 * Not final, because LiveTopOfBookQuoteDataMessage overrides it to return its own writer with
	 * market added.
	 */
	public Serializer serializer() {
		clearFields();
		return new Serializer();
	}

	public Deserializer deserializer() {
		return new Deserializer(this);
	}

	public class Serializer {
		public Serializer symbol(XStringDeserializer val) {
			// The symbol is kept as the String from toString, not as the XStringDeserializer
			// itself.
			symbol = val.toString();
			return this;
		}

		public Serializer bidExchangeID(int val) {
			bidExchangeID = val;
			return this;
		}

		public Serializer bidPrice(double val) {
			bidPrice = val;
			return this;
		}

		public Serializer bidSize(int val) {
			bidSize = val;
			return this;
		}

		public Serializer askExchangeID(int val) {
			askExchangeID = val;
			return this;
		}

		public Serializer askPrice(double val) {
			askPrice = val;
			return this;
		}

		public Serializer askSize(int val) {
			askSize = val;
			return this;
		}

		public Serializer sipTimestamp(long val) {
			sipTimestamp = val;
			return this;
		}

		public Serializer exchangeTimestamp(long val) {
			exchangeTimestamp = val;
			return this;
		}

		public void done() {
		}
	}

	/** A read view of the quote, from which a response takes its copy. */
	public static final class Deserializer {
		/**
		 * Package-private, so only classes in this package, such as the response serializer, can
		 * read it. It refers to the quote and does not copy it.
		 */
		final QuoteFieldsWithSymbol quote;

		Deserializer(QuoteFieldsWithSymbol quote) {
			this.quote = quote;
		}
	}
}
