// Stand-in for the platform annotation of the same name.
package com.neeve.server.app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AppStateFactoryAccessor {
}
