/*
 * An end-of-day marker with no fields, so its JSON form is {}.
 */
package com.nv.datafye.roe;

public class EODMessage extends AbstractMessage {
	public static EODMessage create() {
		return new EODMessage();
	}
}
