package com.nv.datafye.roe;

/**
 * A symbols request whose id is carried over to its broadcast response.
 */
public abstract class TrackedSymbolsRequestMessage extends SymbolsRequestMessage {
	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
}
