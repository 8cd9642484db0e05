/*
 * Stands in for the host platform's ExoContainer: the registry of the components the platform
 * created.
 */
package org.exoplatform.container;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoContainer {

  private final List<Object> components = new CopyOnWriteArrayList<>();

  public void registerComponentInstance(Object component) {
    components.add(component);
  }

  public <T> T getComponentInstanceOfType(Class<T> type) {
    List<T> instances = getComponentInstancesOfType(type);
    return instances.isEmpty() ? null : instances.getFirst();
  }

  public <T> List<T> getComponentInstancesOfType(Class<T> type) {
    return components.stream().filter(type::isInstance).map(type::cast).toList();
  }
}
