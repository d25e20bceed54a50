// Stand-in for the platform's service client: requests go to the running engine named by serviceName.
package com.neeve.client;

import com.neeve.aep.AepEngine;
import com.neeve.sma.MessageView;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractClient {
	private static final AtomicLong REQUEST_IDS = new AtomicLong();
	private final String serviceName;
	private final Map<Long, CompletableFuture<MessageView>> replies = new ConcurrentHashMap<>();

	protected AbstractClient(String serviceName, String clientName, String clientInstanceId) {
		this.serviceName = serviceName;
	}

	public long sendRequest(MessageView request, boolean async) {
		AepEngine engine = AepEngine.get(serviceName);
		if(engine == null)
			throw new IllegalStateException("service '" + serviceName + "' is not running");
		long requestId = REQUEST_IDS.incrementAndGet();
		CompletableFuture<MessageView> reply = new CompletableFuture<>();
		replies.put(requestId, reply);
		engine.request(request, reply::complete);
		return requestId;
	}

	/** The request's reply, or null when none came in time. */
	public MessageView waitForResponse(long requestId, int timeoutMillis) {
		try {
			return replies.remove(requestId).get(timeoutMillis, TimeUnit.MILLISECONDS);
		}
		catch(TimeoutException | ExecutionException | InterruptedException none) {
			return null;
		}
	}

	public int getResponseTimeout() {
		return 5000;
	}
}
