package com.nv.datafye.polygon.quote.messages;

import com.nv.datafye.roe.AbstractMessage;

/**
 * Tells the feed connector to bounce its live feed.
 */
public class BounceFeedMessage extends AbstractMessage {
	public static BounceFeedMessage create() {
		return new BounceFeedMessage();
	}
}
