/*
 * Stands in for the host platform's ExoLogger: hands out the Log of a class.
 */
package org.exoplatform.services.log;

import org.slf4j.LoggerFactory;

public final class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
