// Stand-in for the platform's field reflector.
package com.neeve.rog;

import com.neeve.lang.XString;

public interface IRogFieldReflector<M, T> {
	boolean appendValueTo(M message, XString to);
}
