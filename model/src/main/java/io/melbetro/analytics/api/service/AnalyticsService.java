package io.melbetro.analytics.api.service;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;

import java.util.List;

/**
 * Records the statistics, and reads them: samples of them, and charts of their
 * aggregations.
 */
public interface AnalyticsService {

  /**
   * Stores the statistic, stamped with the time of recording when it has no
   * timestamp.
   */
  void addStatisticData(StatisticData statisticData);

  /**
   * The newest statistics meeting the filters, whose filterField takes one of
   * the filterValues, and that count as collaborative when collaborativeOnly
   * is set. They come newest first, whatever sortBy and sortDirection ask.
   */
  List<StatisticData> getSamples(List<AnalyticsFieldFilter> filters,
                                 String filterField,
                                 List<String> filterValues,
                                 String sortBy,
                                 String sortDirection,
                                 int limit,
                                 boolean collaborativeOnly);

  /**
   * The chart of the statistics meeting the same conditions as the samples:
   * the x axis aggregation, and under each of its buckets, the y axis one.
   */
  ChartDataList getChart(List<AnalyticsFieldFilter> filters,
                         String filterField,
                         List<String> filterValues,
                         String xAxisField,
                         AnalyticsAggregationType xAxisType,
                         String xAxisSortDirection,
                         String yAxisField,
                         AnalyticsAggregationType yAxisType,
                         String yAxisSortDirection,
                         int limit,
                         boolean collaborativeOnly);

}
