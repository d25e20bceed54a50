package com.nv.datafye.roe;

/**
 * Base of the subscribe and unsubscribe responses: a status, set only on error, and the
 * request's id.
 */
public abstract class StatusResponseMessage extends AbstractMessage {
	private String status;
	private String requestId;

	public Serializer serializer() {
		clearFields();
		return new Serializer();
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public class Serializer {
		public Serializer status(String val) {
			status = val;
			return this;
		}

		public void done() {
		}
	}
}
