/*
 * Stands in for the host platform's ComponentRequestLifecycle: a component told when a request
 * starts and ends in its container.
 */
package org.exoplatform.container.component;

import org.exoplatform.container.ExoContainer;

public interface ComponentRequestLifecycle {

  void startRequest(ExoContainer container);

  void endRequest(ExoContainer container);

}
