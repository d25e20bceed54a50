// Stand-in for the platform's message interface.
package com.neeve.rog;

import com.neeve.sma.MessageView;

import java.io.Serializable;

public interface IRogMessage extends MessageView, Serializable {
}
