package io.melbetro.analytics.model.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One chart: the points of the value that chartKey takes, or of every
 * statistic when chartKey is null.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ChartData implements Serializable {
  private static final long            serialVersionUID   = -3117935316476128520L;

  private String                       chartKey;

  private List<ChartAggregationResult> aggregationResults = new ArrayList<>();

  private String                       lang;

  private String                       chartValue;

  public List<String> getValues() {
    return aggregationResults.stream().map(ChartAggregationResult::getResult).toList();
  }
}
