/*
 * Asks for the stored latest quotes of a market's symbols.
 */
package com.nv.datafye.roe;

public class GetLiveTopOfBookQuotesRequestMessage extends SymbolsRequestMessage {
	public static GetLiveTopOfBookQuotesRequestMessage create() {
		return new GetLiveTopOfBookQuotesRequestMessage();
	}
}
