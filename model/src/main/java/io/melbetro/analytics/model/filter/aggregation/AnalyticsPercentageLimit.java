package io.melbetro.analytics.model.filter.aggregation;

import io.melbetro.analytics.model.filter.AnalyticsPercentageItemFilter;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Percentage limit applied on an aggregation result
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalyticsPercentageLimit implements Serializable, Cloneable {

  private static final long             serialVersionUID = 3248761176436357754L;

  /**
   * Aggregation whose results are used to compute the percentage
   */
  private AnalyticsPercentageItemFilter aggregation;

  /**
   * Field to filter on
   */
  private String                        field;

  /**
   * Percentage limit
   */
  private double                        percentage;

  @Override
  public AnalyticsPercentageLimit clone() { // NOSONAR
    // The aggregation is deep-copied so editing the clone's filter leaves the original untouched;
    // field is an immutable String and percentage a primitive, so both are copied as is.
    AnalyticsPercentageItemFilter clonedAggregation = aggregation == null ? null : aggregation.clone();
    return new AnalyticsPercentageLimit(clonedAggregation, field, percentage);
  }
}
