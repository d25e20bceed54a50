/*
 * Answers an unsubscribe request with its id, plus a status only on error.
 */
package com.nv.datafye.roe;

public class UnsubscribeLiveTopOfBookQuotesResponseMessage extends StatusResponseMessage {
	public static UnsubscribeLiveTopOfBookQuotesResponseMessage create() {
		return new UnsubscribeLiveTopOfBookQuotesResponseMessage();
	}
}
