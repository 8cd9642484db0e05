/*
 * Integration test against the shared search engine node. It wires a real storage and service by
 * hand around a mocked configuration, and registers the service in a new platform container so
 * that the static AnalyticsUtils.addStatisticData finds it. It records one statistic, refreshes
 * the alias and reads the statistic back by userId. It then checks that the alias points at
 * exactly one index, named after the prefix and the start of the current 7-day period in UTC, and
 * that the template typed userId as keyword.
 */
package io.melbetro.analytics.elasticsearch.service;

import static io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage.DAY_DATE_FORMATTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import io.melbetro.analytics.elasticsearch.AbstractElasticsearchIT;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchConfiguration;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilterType;
import io.melbetro.analytics.service.CollaborativeActivityServiceImpl;
import io.melbetro.analytics.utils.AnalyticsUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * A statistic recorded as the listeners record it, through AnalyticsUtils and
 * the service the platform's container holds, is read back from the index of
 * the current period.
 */
@ExtendWith(MockitoExtension.class)
class StatisticRecordingIT extends AbstractElasticsearchIT {

  /**
   * The deletes in tearDown match on this prefix, so indices under other names on the shared node
   * are left alone.
   */
  private static final String        PREFIX = "it_recording";

  private static final String        ALIAS  = PREFIX + "_alias";

  /**
   * A separate JDK client sends the direct administration calls; the storage uses the per-test
   * httpClient of the superclass.
   */
  private final HttpClient           client = HttpClient.newHttpClient();

  /**
   * Only the getters this test needs are stubbed, and strict stubs make each of them required.
   */
  @Mock
  private ElasticsearchConfiguration configuration;

  @Mock
  private SettingService             settingService;

  /**
   * Runs after every test so that the next run starts with no index, no template and no current
   * container.
   */
  @AfterEach
  void tearDown() throws Exception {
    send("DELETE", "/" + PREFIX + "_*");
    // The template is not an index, so the wildcard delete does not remove it and it needs its own
    // call.
    send("DELETE", "/_index_template/" + PREFIX + "_template");
    // Clears the container so that later tests do not reach this test's service through
    // AnalyticsUtils.
    ExoContainerContext.setCurrentContainer(null);
  }

  @Test
  void aStatisticRecordedThroughTheUtilitiesIsReadBackFromTheIndexOfTheCurrentPeriod() throws Exception {
    when(configuration.getUrlClient()).thenReturn(elasticsearchUrl());
    when(configuration.getIndexPrefix()).thenReturn(PREFIX);
    when(configuration.getIndexAlias()).thenReturn(ALIAS);
    when(configuration.getIndexTemplateName()).thenReturn(PREFIX + "_template");
    // Must match the 7 days used below to derive the expected index name.
    when(configuration.getIndexPerDays()).thenReturn(7L);
    // Calls the real method, so the template mapping is read from the resource on the test
    // classpath.
    when(configuration.getIndexTemplateMapping()).thenCallRealMethod();
    ElasticsearchAnalyticsStorage storage = new ElasticsearchAnalyticsStorage();
    setField(storage, "elasticsearchConfiguration", configuration);
    setField(storage, "httpClient", httpClient);
    ElasticsearchAnalyticsService service = new ElasticsearchAnalyticsService();
    setField(service, "elasticsearchStorage", storage);
    setField(service, "settingService", settingService);
    // Uses the real collaborative activity service, not a mock.
    setField(service, "collaborativeActivityService", new CollaborativeActivityServiceImpl());
    ExoContainer container = new ExoContainer();
    container.registerComponentInstance(service);
    // AnalyticsUtils finds the service through the current container, so this must come before the
    // statistic is recorded.
    ExoContainerContext.setCurrentContainer(container);

    // The statistic has no timestamp, so the storage stamps it at recording.
    StatisticData statistic = new StatisticData();
    statistic.setModule("portal");
    statistic.setOperation("displayModeChanged");
    statistic.setUserId(7);
    statistic.addKeyword("mode", "dark");
    AnalyticsUtils.addStatisticData(statistic);
    // A refresh makes the new document visible to search at once; without it the read below could
    // find nothing.
    send("POST", "/" + ALIAS + "/_refresh");

    // The value "7" is given as text, even though userId is a long in StatisticData.
    List<StatisticData> samples = service.retrieveData(List.of(new AnalyticsFieldFilter("userId", AnalyticsFieldFilterType.EQUAL, "7")),
                                                       0,
                                                       10,
                                                       null);
    assertEquals(1, samples.size());
    assertEquals("displayModeChanged", samples.getFirst().getOperation());
    assertEquals("dark", samples.getFirst().getKeyword("mode"));
    // Shows that the storage stamped a timestamp, which starts at 0.
    assertTrue(samples.getFirst().getTimestamp() > 0, "stamped with the time of recording");

    // The index of the period, created by the template with its mapping and the alias
    long periodMs = 7 * 86_400_000L;
    // Integer division floors the current time to a multiple of 7 days since the epoch. For
    // example, 1,000,000,000,000 ms / 604,800,000 = 1653, and 1653 × 604,800,000 = 999,734,400,000
    // ms, which is the day the index is named after, formatted in UTC.
    String index = PREFIX + "_"
        + DAY_DATE_FORMATTER.format(Instant.ofEpochMilli(System.currentTimeMillis() / periodMs * periodMs).atZone(ZoneOffset.UTC));
    // The alias answer is keyed by index name, so a single key means the alias points at exactly
    // one index, the one the record created.
    assertEquals(List.of(index), List.copyOf(new JSONObject(send("GET", "/_alias/" + ALIAS)).keySet()));
    // Maps each field name to its type in the indices.
    assertEquals("keyword", storage.getMappedFieldNames().get("userId"), "the type the template gave to the ids");
  }

  /**
   * Sends a bodiless request and returns the body text whatever the status, since the JDK client
   * does not throw on error statuses. This keeps deletes of absent indices from failing tearDown.
   */
  private String send(String method, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(elasticsearchUrl() + path))
                                     .method(method, HttpRequest.BodyPublishers.noBody())
                                     .build();
    return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
  }
}
