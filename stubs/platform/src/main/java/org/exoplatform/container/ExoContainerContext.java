/*
 * Stands in for the host platform's ExoContainerContext: the container a thread works in. A thread
 * that was bound to none works in the top container, as on the platform.
 */
package org.exoplatform.container;

public final class ExoContainerContext {

  private static final ExoContainer              TOP_CONTAINER = new ExoContainer();

  private static final ThreadLocal<ExoContainer> CURRENT       = new ThreadLocal<>();

  private ExoContainerContext() {
  }

  public static ExoContainer getCurrentContainer() {
    ExoContainer container = CURRENT.get();
    return container == null ? TOP_CONTAINER : container;
  }

  public static void setCurrentContainer(ExoContainer container) {
    CURRENT.set(container);
  }
}
