// Stand-in for the platform's message view.
package com.neeve.sma;

public interface MessageView {
}
