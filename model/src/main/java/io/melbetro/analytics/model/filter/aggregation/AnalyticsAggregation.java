package io.melbetro.analytics.model.filter.aggregation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An aggregation of a chart axis on a field.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalyticsAggregation implements Serializable, Cloneable {

  private static final long        serialVersionUID = -6405209386591651962L;

  private AnalyticsAggregationType type;

  private String                   field;

  private String                   sortDirection;

  /**
   * Bucket width of a date aggregation, e.g. day.
   */
  private String                   interval;

  /**
   * Count of buckets kept, 0 for no limit.
   */
  private long                     limit;

  /**
   * Count of statistics under which a bucket is left out, null for the engine's default.
   */
  private Long                     minDocCount;

  public AnalyticsAggregation(AnalyticsAggregationType type, String field, String sortDirection, String interval, long limit) {
    this(type, field, sortDirection, interval, limit, null);
  }

  @Override
  public AnalyticsAggregation clone() { // NOSONAR
    return new AnalyticsAggregation(type, field, sortDirection, interval, limit, minDocCount);
  }
}
