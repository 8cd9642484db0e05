/*
 * Unit test of the chart computation, with the storage mocked and the service built by hand. It
 * gives the service a mapping where title is text with a keyword sub-field, and a canned two-level
 * terms answer. It then checks both the query the service sent and the points it built from the
 * answer.
 */
package io.melbetro.analytics.elasticsearch.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.model.chart.ChartAggregationResult;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.filter.AnalyticsFilter;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregation;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MockitoExtension creates the mock before the test with strict stubs, so a stub the test never
 * uses fails it.
 */
@ExtendWith(MockitoExtension.class)
class ElasticsearchAnalyticsServiceChartTest {

  /**
   * The service is built outside any container, so the mock is set into it by reflection.
   */
  @Mock
  private ElasticsearchAnalyticsStorage elasticsearchStorage;

  /**
   * The answer yields three points in order: (m1, a, 3), (m1, b, 1) and (m2, a, 2). A limit of 2
   * keeps the first two, so the second point is m1/b with a count of 1.
   */
  @Test
  void nestedXAxesGiveOnePointPerInnerBucketWithTheValuesOfEveryLevelAndTheLimitCutsThePoints() {
    ElasticsearchAnalyticsService service = new ElasticsearchAnalyticsService();
    // The field is set by name, so renaming it in the service breaks this line.
    ReflectionTestUtils.setField(service, "elasticsearchStorage", elasticsearchStorage);
    // A text field is grouped on its keyword sub-field
    service.mergeIndicesMappings("""
        {"analytics_2026-10-01":{"mappings":{"properties":{"title":{"type":"text","fields":{"keyword":{"type":"keyword"}}}}}}}
        """);
    // The same answer comes back for any query text, so only the captured query checks what was
    // sent.
    when(elasticsearchStorage.search(anyString())).thenReturn("""
        {"hits": {"total": {"value": 6}}, "aggregations": {"aggregation_result": {"buckets": [
          {"key": "m1", "doc_count": 4, "aggregation_result": {"buckets": [{"key": "a", "doc_count": 3}, {"key": "b", "doc_count": 1}]}},
          {"key": "m2", "doc_count": 2, "aggregation_result": {"buckets": [{"key": "a", "doc_count": 2}]}}
        ]}}}
        """);
    AnalyticsFilter filter = new AnalyticsFilter();
    // The x axis aggregations nest in the order they are added: module is the outer one and title
    // the inner one.
    filter.addXAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.TERMS, "module", "desc", null, 0));
    filter.addXAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.TERMS, "title", "desc", null, 0));
    // A count needs no field.
    filter.setYAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.COUNT, null, null, null, 0));
    filter.setLimit(2);

    ChartDataList chart = service.computeChartData(filter);

    ArgumentCaptor<String> query = ArgumentCaptor.forClass(String.class);
    // Plain verify expects exactly one search, so a second query would fail the test.
    verify(elasticsearchStorage).search(query.capture());
    // The inner aggregation sits under the outer one under the same name, aggregation_result.
    JSONObject inner = new JSONObject(query.getValue()).getJSONObject("aggs")
                                                       .getJSONObject("aggregation_result")
                                                       .getJSONObject("aggs")
                                                       .getJSONObject("aggregation_result");
    // Title is text in the merged mapping, so the terms aggregation has to use title.keyword.
    assertEquals("title.keyword", inner.getJSONObject("terms").getString("field"));
    // 6 is the hits.total.value of the canned answer.
    assertEquals(6, chart.getDataCount());
    assertEquals(2, chart.getCharts().getFirst().getAggregationResults().size(), "the limit cuts the points");
    ChartAggregationResult second = chart.getCharts().getFirst().getAggregationResults().get(1);
    assertEquals("b", second.getKey());
    assertEquals("1", second.getResult(), "a count is the count of the bucket");
    // Label values run from the outermost aggregation, so index 0 is the module bucket and index 1
    // is the title bucket.
    assertEquals("m1", second.getLabel().getAggregationValues().get(0).getFieldValue());
    assertEquals("b", second.getLabel().getAggregationValues().get(1).getFieldValue());
  }
}
