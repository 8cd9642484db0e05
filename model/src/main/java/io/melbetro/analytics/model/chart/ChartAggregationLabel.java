package io.melbetro.analytics.model.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a point of the chart stands for: the bucket values of the x axis
 * aggregations, from the outermost one.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ChartAggregationLabel implements Serializable {
  private static final long           serialVersionUID  = -5470329717024512853L;

  private List<ChartAggregationValue> aggregationValues = new ArrayList<>();

}
