/*
 * Subscribes to the streamed quotes of a market's symbols and carries a request id.
 */
package com.nv.datafye.roe;

public class SubscribeLiveTopOfBookQuotesRequestMessage extends TrackedSymbolsRequestMessage {
	public static SubscribeLiveTopOfBookQuotesRequestMessage create() {
		return new SubscribeLiveTopOfBookQuotesRequestMessage();
	}
}
