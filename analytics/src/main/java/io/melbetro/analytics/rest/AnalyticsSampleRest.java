/*
 * Serves the samples endpoint by parsing the repeated filters parameter into equality filters and
 * handing them, with the other parameters unchanged, to the analytics service. The statistics the
 * service returns are the response. toFieldFilters is static and package-private so that the chart
 * endpoint in the same package parses its filters the same way.
 */
package io.melbetro.analytics.rest;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilterType;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes samples of the recorded statistics. Read only.
 */
@RestController
@RequestMapping("samples")
@Tag(name = "/analytics/rest/samples", description = "Samples of the recorded statistics")
public class AnalyticsSampleRest {

  /**
   * Injected by Spring; it is the only collaborator, and the tests put a mock here.
   */
  @Autowired
  private AnalyticsService analyticsService;

  /**
   * sortBy and sortDirection are forwarded untouched; by the service's contract the samples still
   * come newest first. limit is required and has no default.
   */
  @GetMapping
  @Secured("users")
  @Operation(
      summary = "Retrieve the newest statistics matching the filters",
      method = "GET",
      description = "The statistics matching every filter, whose filter field takes one of the filter values, and that count as a collaborative activity when asked; newest first, whatever sort is asked.")
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Request fulfilled")
  })
  public List<StatisticData> getSamples(@RequestParam(name = "filters", required = false) List<String> filters,
                                        @RequestParam(name = "filterField", required = false) String filterField,
                                        @RequestParam(name = "filterValues", required = false) List<String> filterValues,
                                        @RequestParam(name = "sortBy", required = false) String sortBy,
                                        @RequestParam(name = "sortDirection", required = false) String sortDirection,
                                        @RequestParam(name = "limit") int limit,
                                        @RequestParam(name = "collaborativeOnly", required = false, defaultValue = "false") boolean collaborativeOnly) {
    // The method does no checking or transformation beyond parsing the filters.
    return analyticsService.getSamples(toFieldFilters(filters),
                                       filterField,
                                       filterValues,
                                       sortBy,
                                       sortDirection,
                                       limit,
                                       collaborativeOnly);
  }

  /**
   * Each field=value text is an equality on the field.
   */
  static List<AnalyticsFieldFilter> toFieldFilters(List<String> filters) {
    // The text is split at the first '=': "module=portal" gives field module and value portal,
    // while "query=a=b" gives field query and value a=b. A text with no '=' becomes the field,
    // with an empty value, and "=x" gives an empty field. A null list gives null, which the
    // service sees as no filters.
    return filters == null ? null
                           : filters.stream()
                                    .map(filter -> new AnalyticsFieldFilter(StringUtils.substringBefore(filter, "="),
                                                                            AnalyticsFieldFilterType.EQUAL,
                                                                            StringUtils.substringAfter(filter, "=")))
                                    .toList();
  }

}
