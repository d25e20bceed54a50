// Stand-in for the platform's admin command annotation.
package com.neeve.cli.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
	String name();

	String displayName();

	String description();
}
