// Stand-in for the platform's tracer: the level comes from the system property <name>.trace (default info).
package com.neeve.trace;

import java.time.LocalTime;

public final class Tracer {
	public enum Level {
		SEVERE, WARNING, INFO, CONFIG, VERBOSE, DEBUG
	}

	public boolean debug;
	public boolean verbose;
	private final String name;
	private final Level level;

	private Tracer(String name) {
		this.name = name;
		level = Level.valueOf(System.getProperty(name + ".trace", "info").toUpperCase());
		debug = level == Level.DEBUG;
		verbose = level.compareTo(Level.VERBOSE) >= 0;
	}

	public static Tracer get(String name) {
		return new Tracer(name);
	}

	public void log(String message, Level messageLevel) {
		if(messageLevel.compareTo(level) <= 0)
			System.out.println(LocalTime.now() + " [" + messageLevel + "] " + name + ": " + message);
	}
}
