// Stand-in for the platform's message logger: only its receiver interface.
package com.neeve.rog;

public interface IRogMessageLogger {
	interface IMessageReceiver {
		void handleMessage(IRogMessage message);
	}
}
