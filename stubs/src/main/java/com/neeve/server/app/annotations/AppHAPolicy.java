// Stand-in for the platform's HA policy annotation.
package com.neeve.server.app.annotations;

import com.neeve.aep.AepEngine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AppHAPolicy {
	AepEngine.HAPolicy value();
}
