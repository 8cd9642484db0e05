package io.melbetro.analytics.model.filter;

import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregation;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a chart is computed from: the conditions the statistics meet, the x
 * axis aggregations, nested from the first one, and the y axis one.
 */
@NoArgsConstructor
@Data
public class AnalyticsFilter implements Serializable {

  private static final long          serialVersionUID = 2170487519235764318L;

  private List<AnalyticsFieldFilter> filters          = new ArrayList<>();

  private List<AnalyticsAggregation> xAxisAggregations = new ArrayList<>();

  private AnalyticsAggregation       yAxisAggregation;

  /**
   * Count of points kept, 0 for no limit.
   */
  private long                       limit;

  public void addXAxisAggregation(AnalyticsAggregation aggregation) {
    xAxisAggregations.add(aggregation);
  }
}
