/*
 * Checks that the samples endpoint splits each filter text at its first '=' only and passes the
 * other arguments on unchanged.
 */
package io.melbetro.analytics.rest;

import static org.mockito.Mockito.verify;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilterType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class AnalyticsSampleRestFiltersTest {

  @Mock
  private AnalyticsService    analyticsService;

  /**
   * Mockito puts the mocked service into the controller's autowired field.
   */
  @InjectMocks
  private AnalyticsSampleRest sampleRest;

  @Test
  void eachFilterTextIsAnEqualityOfTheFieldBeforeTheFirstEqualSign() {
    // "query=a=b" checks that only the first '=' separates the field from the value.
    sampleRest.getSamples(List.of("module=portal", "query=a=b"), null, null, null, null, 5, false);

    // The expected list is compared with List.equals, so order matters and each filter is compared
    // with its own equals.
    verify(analyticsService).getSamples(List.of(new AnalyticsFieldFilter("module", AnalyticsFieldFilterType.EQUAL, "portal"),
                                                new AnalyticsFieldFilter("query", AnalyticsFieldFilterType.EQUAL, "a=b")),
                                        null,
                                        null,
                                        null,
                                        null,
                                        5,
                                        false);
  }
}
