/*
 * Stands in for the host platform's Listener: a component that receives the events of the names
 * it is registered for in the ListenerService.
 */
package org.exoplatform.services.listener;

public abstract class Listener<S, D> {

  public abstract void onEvent(Event<S, D> event) throws Exception;

}
