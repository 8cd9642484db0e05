package io.melbetro.analytics.model.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The charts of one request, with the labels of their points, the count of
 * statistics they were computed from, and the count of shards that did not
 * answer.
 */
@NoArgsConstructor
@Data
public class ChartDataList implements Serializable {
  private static final long           serialVersionUID  = 1580472399312843615L;

  private String                      lang;

  private List<ChartData>             charts            = new ArrayList<>();

  private List<ChartAggregationLabel> aggregationLabels = new ArrayList<>();

  private long                        dataCount;

  /**
   * Above 0, the charts were computed from part of the statistics only.
   */
  private int                         failedShards;

  public ChartDataList(String lang) {
    this.lang = lang;
  }
}
