// Stand-in for the platform's connector interface.
package com.neeve.sma.spi.connector;

import com.neeve.sma.MessageView;

import java.util.Properties;

public interface Connector {
	interface BindingCallback {
		void processInbound(MessageView message, int flags, long originTs, long preWireTs, long postWireTs,
				long preDeserializeTs, Object attachment);

		void fail(Throwable error);
	}

	interface OutboundAcknowledger {
	}

	void open(Properties config) throws Exception;

	void run(BindingCallback callback) throws Exception;

	void processOutbound(MessageView message, OutboundAcknowledger acknowledger, int flags) throws Exception;

	void close() throws Exception;
}
