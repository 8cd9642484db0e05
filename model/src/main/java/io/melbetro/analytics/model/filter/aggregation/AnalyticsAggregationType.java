package io.melbetro.analytics.model.filter.aggregation;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The aggregations a chart axis is computed with, each named after the search
 * engine aggregation it is sent as.
 */
@AllArgsConstructor
@Getter
public enum AnalyticsAggregationType {

  TERMS("terms", false, false, true, true),

  DATE("date_histogram", false, true, true, false),

  MAX("max", true, false, false, false),

  /** The count of the statistics of each bucket, which the engine gives with the bucket. */
  COUNT("value_count", true, false, false, false),

  /** Buckets of a field, each one counted. */
  GROUP_BY("terms", true, false, false, false);

  private final String  aggName;

  private final boolean numericResult;

  private final boolean useInterval;

  private final boolean useSort;

  private final boolean useLimit;

}
