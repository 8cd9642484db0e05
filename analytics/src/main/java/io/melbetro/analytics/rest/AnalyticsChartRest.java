/*
 * Serves the chart endpoint by reading the query parameters, asking the analytics service for the
 * chart, and flattening the charts it returns into one list of points. The filters parameter goes
 * through the same field=value parser as the samples endpoint. When the caller sets
 * everyShardRequired and the answer reports a failed shard, the endpoint answers 503 instead of
 * returning points. Both boolean flags default to false; the filters, the filter field and values,
 * the sort directions and yAxisField may be absent.
 */
package io.melbetro.analytics.rest;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.model.chart.ChartAggregationResult;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Exposes charts of the recorded statistics. Read only.
 */
@RestController
@RequestMapping("chart")
@Tag(name = "/analytics/rest/chart", description = "Charts of the recorded statistics")
public class AnalyticsChartRest {

  /**
   * Injected by Spring; the controller keeps no other state, so each request depends only on its
   * own parameters and this service.
   */
  @Autowired
  private AnalyticsService analyticsService;

  /**
   * xAxisField, xAxisType, yAxisType and limit are required, so a request missing any of them is
   * rejected before the method runs. The two aggregation types are bound by enum constant name. A
   * repeated filters parameter, as in filters=module=portal&filters=operation=x, arrives as one
   * list.
   */
  @GetMapping
  @Secured("users")
  @Operation(
      summary = "Compute a chart of the statistics matching the filters",
      method = "GET",
      description = "The x axis aggregation of the statistics matching the filters, as the samples select them, and under each of its buckets the y axis one. When every shard is required and one did not answer, the chart is refused rather than computed from part of the statistics.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled"),
      @ApiResponse(responseCode = "503", description = "A shard did not answer while every shard is required")
  })
  public List<ChartAggregationResult> getChart(@RequestParam(name = "filters", required = false) List<String> filters,
                                               @RequestParam(name = "filterField", required = false) String filterField,
                                               @RequestParam(name = "filterValues", required = false) List<String> filterValues,
                                               @RequestParam(name = "xAxisField") String xAxisField,
                                               @RequestParam(name = "xAxisType") AnalyticsAggregationType xAxisType,
                                               @RequestParam(name = "xAxisSortDirection", required = false) String xAxisSortDirection,
                                               @RequestParam(name = "yAxisField", required = false) String yAxisField,
                                               @RequestParam(name = "yAxisType") AnalyticsAggregationType yAxisType,
                                               @RequestParam(name = "yAxisSortDirection", required = false) String yAxisSortDirection,
                                               @RequestParam(name = "limit") int limit,
                                               @RequestParam(name = "collaborativeOnly", required = false, defaultValue = "false") boolean collaborativeOnly,
                                               @RequestParam(name = "everyShardRequired", required = false, defaultValue = "false") boolean everyShardRequired) {
    // A null filters list stays null rather than becoming an empty list. The other arguments are
    // passed through unchanged, in the order the service declares them.
    ChartDataList chartData = analyticsService.getChart(AnalyticsSampleRest.toFieldFilters(filters),
                                                        filterField,
                                                        filterValues,
                                                        xAxisField,
                                                        xAxisType,
                                                        xAxisSortDirection,
                                                        yAxisField,
                                                        yAxisType,
                                                        yAxisSortDirection,
                                                        limit,
                                                        collaborativeOnly);
    // A message code rather than the engine's text, so that clients can translate it
    if (everyShardRequired && chartData.getFailedShards() > 0) {
      // The check runs only after the whole chart has come back. With everyShardRequired false, a
      // chart with failed shards is returned as it is, built from the shards that answered.
      throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "analytics.chart.partialAnswer");
    }
    // Points of all charts are concatenated in the order the charts and their results come, so the
    // response does not show where one chart ends and the next begins. An empty chart list gives
    // an empty array.
    return chartData.getCharts().stream().flatMap(chart -> chart.getAggregationResults().stream()).toList();
  }

}
