package io.melbetro.analytics.model.chart;

import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value of a bucket for one of the x axis aggregations.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ChartAggregationValue implements Serializable {
  private static final long    serialVersionUID = 2735109843512867504L;

  private AnalyticsAggregation aggregation;

  private String               fieldValue;

}
