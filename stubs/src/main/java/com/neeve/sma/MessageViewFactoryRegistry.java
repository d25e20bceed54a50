// Stand-in for the platform's registry of message view factories.
package com.neeve.sma;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageViewFactoryRegistry {
	private static final MessageViewFactoryRegistry INSTANCE = new MessageViewFactoryRegistry();
	private final List<MessageViewFactory> factories = new CopyOnWriteArrayList<>();

	public static MessageViewFactoryRegistry getInstance() {
		return INSTANCE;
	}

	public void registerMessageViewFactory(MessageViewFactory factory) {
		factories.add(factory);
	}
}
