/*
 * Answers a subscribe request with its id, plus a status only on error.
 */
package com.nv.datafye.roe;

public class SubscribeLiveTopOfBookQuotesResponseMessage extends StatusResponseMessage {
	public static SubscribeLiveTopOfBookQuotesResponseMessage create() {
		return new SubscribeLiveTopOfBookQuotesResponseMessage();
	}
}
