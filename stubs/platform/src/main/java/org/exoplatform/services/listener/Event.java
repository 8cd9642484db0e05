/*
 * Stands in for the host platform's Event: what a broadcast hands to each listener.
 */
package org.exoplatform.services.listener;

public class Event<S, D> {

  private final String eventName;

  private final S      source;

  private final D      data;

  public Event(String eventName, S source, D data) {
    this.eventName = eventName;
    this.source = source;
    this.data = data;
  }

  public String getEventName() {
    return eventName;
  }

  public S getSource() {
    return source;
  }

  public D getData() {
    return data;
  }
}
