/*
 * Stands in for the host platform's ListenerService: listeners are registered under an event name,
 * and a broadcast hands the event to each listener of that name.
 */
package org.exoplatform.services.listener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

public class ListenerService {

  private static final Log                           LOG       = ExoLogger.getLogger(ListenerService.class);

  private final Map<String, List<Listener<?, ?>>>    listeners = new ConcurrentHashMap<>();

  public void addListener(String eventName, Listener<?, ?> listener) {
    listeners.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(listener);
  }

  @SuppressWarnings("unchecked")
  public <S, D> void broadcast(String eventName, S source, D data) {
    Event<S, D> event = new Event<>(eventName, source, data);
    for (Listener<?, ?> listener : listeners.getOrDefault(eventName, List.of())) {
      try {
        ((Listener<S, D>) listener).onEvent(event);
      } catch (Exception e) {
        // As on the platform, a failing listener does not keep the others from the event
        LOG.warn("Listener {} failed on event {}", listener.getClass().getName(), eventName, e);
      }
    }
  }
}
