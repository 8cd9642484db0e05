/*
 * Stands in for the host platform's Log: logs through SLF4J, with {} placeholders and an optional
 * trailing exception.
 */
package org.exoplatform.services.log;

import org.slf4j.Logger;

public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String message, Object... arguments) {
    logger.debug(message, arguments);
  }

  public void info(String message, Object... arguments) {
    logger.info(message, arguments);
  }

  public void warn(String message, Object... arguments) {
    logger.warn(message, arguments);
  }

  public void error(String message, Object... arguments) {
    logger.error(message, arguments);
  }
}
