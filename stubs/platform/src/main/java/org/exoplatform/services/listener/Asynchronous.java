/*
 * Stands in for the host platform's Asynchronous: the marker of a listener that the platform runs
 * out of the broadcasting thread. The stand-in ListenerService calls every listener in turn.
 */
package org.exoplatform.services.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Asynchronous {
}
