/*
 * Stands in for the host platform's CommonsUtils: looks a service up in the current container.
 */
package org.exoplatform.commons.utils;

import org.exoplatform.container.ExoContainerContext;

public final class CommonsUtils {

  private CommonsUtils() {
  }

  public static <T> T getService(Class<T> type) {
    return ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(type);
  }
}
