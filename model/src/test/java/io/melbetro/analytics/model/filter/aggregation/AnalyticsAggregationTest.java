/*
 * Tests the aggregation model: one test fixes the GROUP_BY type's "terms" name and its flags, and
 * the other checks that clone carries over type, field and minimum document count.
 */
package io.melbetro.analytics.model.filter.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AnalyticsAggregationTest {

  @Test
  void testGroupByTypeProperties() {
    assertEquals("terms", AnalyticsAggregationType.GROUP_BY.getAggName());
    assertTrue(AnalyticsAggregationType.GROUP_BY.isNumericResult());
    assertFalse(AnalyticsAggregationType.GROUP_BY.isUseInterval());
    assertFalse(AnalyticsAggregationType.GROUP_BY.isUseSort());
    assertFalse(AnalyticsAggregationType.GROUP_BY.isUseLimit());
  }

  @Test
  void testMinDocCountIsPreservedOnClone() {
    AnalyticsAggregation aggregation = new AnalyticsAggregation();
    aggregation.setType(AnalyticsAggregationType.GROUP_BY);
    aggregation.setField("userId");
    // Each of the three values set here is read back from the clone below, so every assertion
    // there matches one setter.
    aggregation.setMinDocCount(7L);

    AnalyticsAggregation clone = aggregation.clone();
    assertEquals(7L, clone.getMinDocCount());
    assertEquals("userId", clone.getField());
    assertEquals(AnalyticsAggregationType.GROUP_BY, clone.getType());
  }

}
