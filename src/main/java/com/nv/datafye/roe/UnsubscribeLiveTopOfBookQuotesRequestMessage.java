/*
 * Unsubscribes from the streamed quotes of a market's symbols and carries a request id.
 */
package com.nv.datafye.roe;

public class UnsubscribeLiveTopOfBookQuotesRequestMessage extends TrackedSymbolsRequestMessage {
	public static UnsubscribeLiveTopOfBookQuotesRequestMessage create() {
		return new UnsubscribeLiveTopOfBookQuotesRequestMessage();
	}
}
