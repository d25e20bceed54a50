package com.nv.datafye.roe;

import com.neeve.sma.MessageViewFactory;

/**
 * The factory of this model's messages, registered by the clients. Messages stay objects in
 * this process, so it has nothing to decode.
 */
public class MessageFactory implements MessageViewFactory {
}
