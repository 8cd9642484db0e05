package io.melbetro.analytics.model.chart;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A point of the chart: its label, the key of its bucket and the y axis
 * value.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ChartAggregationResult implements Serializable {
  private static final long     serialVersionUID = 4379214436418960131L;

  private ChartAggregationLabel label;

  private String                key;

  private String                result;

}
