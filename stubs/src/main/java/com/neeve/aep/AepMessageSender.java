// Stand-in for the platform's message sender.
package com.neeve.aep;

import com.neeve.sma.MessageView;

public interface AepMessageSender {
	void sendMessageThroughBus(String bus, MessageView message);

	void sendReply(MessageView request, MessageView response);
}
