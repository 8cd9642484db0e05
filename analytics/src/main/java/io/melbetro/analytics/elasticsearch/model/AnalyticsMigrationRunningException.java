package io.melbetro.analytics.elasticsearch.model;

import lombok.Getter;

/**
 * Another run of the migration of the analytics indices holds its lock.
 */
@Getter
public class AnalyticsMigrationRunningException extends RuntimeException {

  private static final long serialVersionUID = -5129416532307125840L;

  /**
   * Delay after which the lock can be taken over, 0 when it is not known.
   */
  private final long        retryAfterMs;

  public AnalyticsMigrationRunningException(String message) {
    this(message, 0);
  }

  public AnalyticsMigrationRunningException(String message, long retryAfterMs) {
    super(message);
    this.retryAfterMs = retryAfterMs;
  }
}
