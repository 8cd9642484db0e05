package io.melbetro.analytics.model.filter.search;

/**
 * The conditions a field filter puts on the value of its field.
 */
public enum AnalyticsFieldFilterType {
  EQUAL,
  NOT_EQUAL,
  /** The value is one of the comma-separated values of the filter. */
  IN_SET,
  NOT_IN_SET,
  NOT_NULL,
  IS_NULL,
  GREATER;
}
