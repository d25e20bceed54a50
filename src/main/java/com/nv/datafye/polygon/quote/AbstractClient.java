/*
 * Base client for the top-of-book quote service. Both constructors hand the identity to the
 * platform client and register the message factory. The request methods either block on
 * waitForResponse and cast the result to the response type, or return the value from sendRequest
 * for asynchronous use.
 */
package com.nv.datafye.polygon.quote;

import com.nv.datafye.roe.GetLiveTopOfBookQuotesRequestMessage;
import com.nv.datafye.roe.GetLiveTopOfBookQuotesResponseMessage;
import com.nv.datafye.roe.MessageFactory;

public abstract class AbstractClient extends com.neeve.client.AbstractClient {
	protected AbstractClient(String serviceName, String clientName, String clientInstanceId) {
		super(serviceName, clientName, clientInstanceId);
		// register our message factory with the registry
		com.neeve.sma.MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(
				new MessageFactory());
	}

	protected AbstractClient(String serviceName, String clientName, int clientInstanceId) {
		// The numeric instance id becomes its decimal string, so 3 is passed on as "3".
		super(serviceName, clientName, String.valueOf(clientInstanceId));
		// register our message factory with the registry
		com.neeve.sma.MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(
				new MessageFactory());
	}

	public GetLiveTopOfBookQuotesResponseMessage getLiveTopOfBookQuotes(
			GetLiveTopOfBookQuotesRequestMessage request, int timeout) {
		// sendRequest gets false here and true in the async variant.
		return (GetLiveTopOfBookQuotesResponseMessage) waitForResponse(
				sendRequest(request, false), timeout);
	}

	public GetLiveTopOfBookQuotesResponseMessage getLiveTopOfBookQuotes(
			GetLiveTopOfBookQuotesRequestMessage request) {
		// Uses the base client's configured response timeout.
		return getLiveTopOfBookQuotes(request, getResponseTimeout());
	}

	public long getLiveTopOfBookQuotesAsync(GetLiveTopOfBookQuotesRequestMessage request) {
		return sendRequest(request, true);
	}
}
