// Stand-in for the platform's message view factory.
package com.neeve.sma;

public interface MessageViewFactory {
}
