package com.nv.datafye.roe;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply to a get request: a status, set only on error, and the quotes found.
 */
public class GetLiveTopOfBookQuotesResponseMessage extends AbstractMessage {
	private String status;
	private List<QuoteFieldsWithSymbol> quotes;

	public static GetLiveTopOfBookQuotesResponseMessage create() {
		return new GetLiveTopOfBookQuotesResponseMessage();
	}

	public Serializer serializer(int capacity) {
		clearFields();
		quotes = new ArrayList<>();
		return new Serializer();
	}

	public class Serializer {
		public Serializer quotes(QuoteFieldsWithSymbol.Deserializer val) {
			quotes.add((QuoteFieldsWithSymbol) val.quote.clone());
			return this;
		}

		public Serializer status(String val) {
			status = val;
			return this;
		}

		public void done() {
		}
	}
}
