// Stand-in for the platform's rate governor: successive blockToNext calls are paced to perSecond.
package com.neeve.util;

import java.util.concurrent.locks.LockSupport;

public final class UtlGovernor {
	private final long intervalNanos;
	private long next;

	public UtlGovernor(int perSecond) {
		intervalNanos = 1000000000L / perSecond;
	}

	public void blockToNext() {
		long now = System.nanoTime();
		if(next == 0)
			next = now;
		while((now = System.nanoTime()) < next)
			LockSupport.parkNanos(next - now);
		next += intervalNanos;
	}
}
