/*
 * Stands in for the host platform's RequestLifeCycle: opens a request on the components of a
 * container that follow the request life cycle, and closes it on the same thread.
 */
package org.exoplatform.container.component;

import org.exoplatform.container.ExoContainer;

public final class RequestLifeCycle {

  private static final ThreadLocal<ExoContainer> STARTED = new ThreadLocal<>();

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    STARTED.set(container);
    container.getComponentInstancesOfType(ComponentRequestLifecycle.class)
             .forEach(component -> component.startRequest(container));
  }

  public static void end() {
    ExoContainer container = STARTED.get();
    STARTED.remove();
    if (container != null) {
      container.getComponentInstancesOfType(ComponentRequestLifecycle.class)
               .forEach(component -> component.endRequest(container));
    }
  }
}
