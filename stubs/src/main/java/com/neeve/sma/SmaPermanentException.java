// Stand-in for the platform's permanent messaging error.
package com.neeve.sma;

public class SmaPermanentException extends Exception {
	public SmaPermanentException(String message) {
		super(message);
	}

	public SmaPermanentException(Throwable cause) {
		super(cause);
	}
}
