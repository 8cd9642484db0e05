/*
 * Integration tests that drive ElasticsearchAnalyticsService against a live Elasticsearch node,
 * with the storage and service wired by reflection around mocked configuration, listener and
 * setting beans. setUp wipes every index under the prefix and creates two indices sharing one
 * alias, each with a different activity type mapping. It then writes a fixed set of events through
 * a raw HTTP client, refreshes the alias and rebuilds the field view from the mappings the engine
 * reports. The collaborative definition held by CollaborativeActivityServiceImpl is replaced
 * through definitionOf, and the view through viewOf, so a test can change either after setUp and
 * see the effect on its next query. Expected results are compared as sets of event ids read back
 * from each sample.
 */
package io.melbetro.analytics.elasticsearch.service;

import static io.melbetro.analytics.elasticsearch.service.ElasticsearchAnalyticsServiceCollaborativeTest.definitionOf;
import static io.melbetro.analytics.elasticsearch.service.ElasticsearchAnalyticsServiceCollaborativeTest.viewOf;
import static io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage.DAY_DATE_FORMATTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;
import static org.springframework.test.util.ReflectionTestUtils.setField;

import io.melbetro.analytics.elasticsearch.AbstractElasticsearchIT;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchConfiguration;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.StatisticFieldMapping;
import io.melbetro.analytics.model.chart.ChartAggregationValue;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityBrowserOperation;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDeclaration;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDefinition;
import io.melbetro.analytics.model.filter.AnalyticsFilter;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregation;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilterType;
import io.melbetro.analytics.service.CollaborativeActivityServiceImpl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.services.listener.ListenerService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Runs the collaborative activity filter end to end against a real
 * Elasticsearch: the clause built from the definition is answered by the
 * engine, and the per-sample rule is checked to agree with it.
 *
 * <p>The view is read back from the engine rather than injected. Two index
 * generations coexist: an old one mapping the activity type as text with a
 * keyword subfield, and a current one mapping it as keyword along with an
 * alternative name, {@code activityType_alt}, which the merged view reports.
 *
 * <p>The scripted entry {@code doc['timestamp'].value.dayOfWeek} is also used
 * as a filter: the engine accepts the request and answers no hit, and the
 * negated filter returns every event.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class CollaborativeActivityFilterIT extends AbstractElasticsearchIT {

  /**
   * Every index name starts with this prefix, and cleanCluster deletes whatever matches it, so the
   * prefix must not be shared with indices that should survive a run.
   */
  private static final String PREFIX          = "it_analytics";
  private static final String ALIAS           = PREFIX + "_alias";
  private static final String TEMPLATE        = PREFIX + "_template";
  /**
   * A fixed suffix that differs from the one currentIndex computes, so the two generations are
   * always distinct indices under the same alias.
   */
  private static final String OLD_INDEX       = PREFIX + "_2020-01-02";
  /**
   * The index period length in days; currentIndex uses the same value to work out which index
   * covers the present time.
   */
  private static final long   INDEX_PER_DAYS  = 7;
  /**
   * A view key that names a script expression rather than a stored field; the test at the end
   * treats it both as a precondition of the refreshed view and as a filter field.
   */
  private static final String SCRIPTED_ENTRY = "doc['timestamp'].value.dayOfWeek";

  /**
   * Filters on the virtual collaborativeActivity field, which is not mapped in either index; the
   * service is expected to turn it into a clause built from the current definition.
   */
  private static final AnalyticsFieldFilter COLLABORATIVE =
                                                          new AnalyticsFieldFilter("collaborativeActivity",
                                                                                   AnalyticsFieldFilterType.EQUAL,
                                                                                   "YES");

  /**
   * The complement of COLLABORATIVE; it must select exactly the events COLLABORATIVE leaves out.
   */
  private static final AnalyticsFieldFilter NOT_COLLABORATIVE =
                                                              new AnalyticsFieldFilter("collaborativeActivity",
                                                                                       AnalyticsFieldFilterType.NOT_EQUAL,
                                                                                       "YES");

  /**
   * A JDK client used only by the test's own REST calls (index creation, writes, refresh,
   * cleanup), separate from the Apache client handed to the storage in setUp.
   */
  private final HttpClient                                            client  =
                                                                             HttpClient.newBuilder()
                                                                                       .connectTimeout(Duration.ofSeconds(5))
                                                                                       .build();

  @Mock
  private ElasticsearchConfiguration                                  configuration;

  @Mock
  private ListenerService                                             listenerService;

  @Mock
  private SettingService                                              settingService;

  private ElasticsearchAnalyticsStorage                               storage;

  private ElasticsearchAnalyticsService                               service;

  private CollaborativeActivityServiceImpl                            collaborativeActivityService;

  /**
   * The ten ids the full definition must select: ids 1 to 10 come from the old index and 101 to
   * 110 from the current one, so each kept role appears once per generation.
   */
  private final Set<String>                                           collaborativeIds =
                                                                                       Set.of("1",   // server operation
                                                                                              "4",   // untyped post
                                                                                              "7",   // browser operation with origin
                                                                                              "8",   // browser operation
                                                                                              "10",  // post of a non-excluded type
                                                                                              "101", // same, other generation
                                                                                              "104",
                                                                                              "107",
                                                                                              "108",
                                                                                              "110");

  /**
   * Every event written in setUp: nine per generation (offset slot 9 is never written) plus event
   * 109, which gives nineteen in all; the negated filter and the hour chart both check against
   * this count.
   */
  private final Set<String>                                           allIds           =
                                                                             Set.of("1",   // server operation
                                                                                    "2",   // like
                                                                                    "3",   // note stream post
                                                                                    "4",   // untyped post
                                                                                    "5",   // forged post
                                                                                    "6",   // forged server operation
                                                                                    "7",   // browser operation with origin
                                                                                    "8",   // browser operation
                                                                                    "10",  // post of a non-excluded type
                                                                                    "101", // same, other generation
                                                                                    "102",
                                                                                    "103",
                                                                                    "104",
                                                                                    "105",
                                                                                    "106",
                                                                                    "107",
                                                                                    "108",
                                                                                    "109",
                                                                                    "110");

  @BeforeEach
  void setUp() throws Exception {
    // Mocks must be stubbed before the storage reads them; the lenient strictness keeps unused
    // stubs from failing tests that never touch them.
    String url = elasticsearchUrl();
    when(configuration.getUrlClient()).thenReturn(url);
    when(configuration.getIndexPrefix()).thenReturn(PREFIX);
    when(configuration.getIndexAlias()).thenReturn(ALIAS);
    when(configuration.getIndexTemplateName()).thenReturn(TEMPLATE);
    when(configuration.getIndexPerDays()).thenReturn(INDEX_PER_DAYS);
    when(configuration.getMaxIndexCount()).thenReturn(500L);

    // Storage and service are built by hand and filled in by field name, so renaming one of these
    // private fields breaks the setup and not the compiler.
    storage = new ElasticsearchAnalyticsStorage();
    setField(storage, "elasticsearchConfiguration", configuration);
    setField(storage, "listenerService", listenerService);
    setField(storage, "httpClient", httpClient);

    // The definition is applied before the service is built, so the first query already sees the
    // full set of stream, server and browser declarations.
    collaborativeActivityService = new CollaborativeActivityServiceImpl();
    applyDefinition(fullDefinition());

    service = new ElasticsearchAnalyticsService();
    setField(service, "elasticsearchStorage", storage);
    setField(service, "settingService", settingService);
    setField(service, "collaborativeActivityService", collaborativeActivityService);
    // Sets the service's aggregationReturnedDocumentsSize field to 200, which is more than the 23
    // events any test writes.
    setField(service, "aggregationReturnedDocumentsSize", 200);

    // Indices left over from an earlier or aborted run are removed first, otherwise createIndex
    // would meet an existing name and fail its status assertion.
    cleanCluster();
    // The old index generation: the activity type mapped as text with a
    // keyword subfield rather than as keyword.
    createIndex(OLD_INDEX,
                "\"activityType\":{\"type\":\"text\",\"fields\":{\"keyword\":{\"type\":\"keyword\"}}}",
                false);
    // Only this index is the write index of the alias, because an alias accepts a single write
    // index; the old one is created with is_write_index false.
    createIndex(currentIndex(),
                "\"activityType\":{\"type\":\"keyword\"},\"activityType_alt\":{\"type\":\"keyword\"}",
                true);
    // Offsets 0 and 100 write the same nine roles into both generations, so each case is checked
    // on the text mapping and on the keyword mapping.
    indexEvents(OLD_INDEX, 0);
    indexEvents(currentIndex(), 100);
    // A post typed under the alternative name, which exists nowhere else.
    index(currentIndex(), "109", event("createActivity", Map.of("activityType_alt", "ks-wiki:spaces")));
    // Without a refresh, documents just written would not yet be searchable, and every query below
    // would miss them.
    send("POST", "/" + ALIAS + "/_refresh", null);
    // The view is built after indexing so it also includes fields the engine mapped dynamically
    // from the events, such as subModule and errorCode, which createIndex does not declare.
    refreshViewFromTheEngine();
  }

  @AfterEach
  void tearDown() throws Exception {
    // Removes the indices again so the node holds nothing under the prefix once a test ends.
    cleanCluster();
  }

  /**
   * The selection made by the filter, case by case, and the read-back of the
   * origin field through the whole pipeline.
   */
  @Test
  void theClauseSelectsExactlyTheCollaborativeEventsOnBothIndexGenerations() {
    // Events 5 and 6 (and 105, 106) carry statisticOrigin websocket on a stream or server
    // operation and must be dropped, while event 7 carries the same origin on a declared browser
    // operation and must be kept.
    List<StatisticData> samples = service.retrieveData(List.of(COLLABORATIVE), 0L, 100L, null);
    assertEquals(collaborativeIds,
                 ids(samples),
                 "declared server operations, untyped posts, posts of a non-excluded type and browser operations "
                     + "with or without an origin; never a note's stream post, a forged post or a forged server operation, "
                     + "on the keyword index as on the text one");

    // Event 107 is the browser operation with an origin, written to the current index, where
    // statisticOrigin is mapped as keyword.
    StatisticData browserEvent = samples.stream()
                                        .filter(sample -> "107".equals(sample.getKeyword("id")))
                                        .findFirst()
                                        .orElseThrow();
    assertEquals("websocket", browserEvent.getKeyword("statisticOrigin"), "the origin is read back with no error");

    // Checks that the query clause and the per-sample rule agree: any event the clause selects but
    // the per-sample rule rejects would lack the virtual field and fail here.
    assertTrue(samples.stream().allMatch(sample -> "YES".equals(sample.getKeyword("collaborativeActivity"))),
               "every event the filter selects carries the virtual field: the clause and the per-sample rule agree");
  }

  @Test
  void theNegatedFilterMatchesExactlyTheComplement() {
    // The expected complement comes from the two id sets: 19 minus 10 leaves the nine ids 2, 3, 5,
    // 6, 102, 103, 105, 106 and 109.
    Set<String> others = new HashSet<>(allIds);
    others.removeAll(collaborativeIds);
    List<StatisticData> samples = service.retrieveData(List.of(NOT_COLLABORATIVE), 0L, 100L, null);
    assertEquals(others, ids(samples));
    // The negated filter must not only pick the right ids; none of the samples it returns may be
    // tagged as collaborative either.
    assertTrue(samples.stream()
                      .noneMatch(sample -> sample.getKeyword("collaborativeActivity") != null),
               "no event the negated filter selects carries the virtual field");
  }

  @Test
  void anAlternativeNameOfActivityTypeReportedByTheViewGetsTheSameExclusion() {
    // Event 109 is a createActivity post whose excluded type ks-wiki:spaces sits under
    // activityType_alt, a name the definition never mentions; it is excluded only because the view
    // reports that field.
    assertTrue(ids(service.retrieveData(List.of(COLLABORATIVE), 0L, 100L, null))
                                                                                .stream()
                                                                                .noneMatch(sampleId -> "109".equals(sampleId)),
               "the view read from the engine holds activityType_alt, so the post typed under it is excluded");

    // Once the view no longer holds the alternative name, the post typed
    // under it is no longer excluded.
    Map<String, StatisticFieldMapping> withoutVariant = new HashMap<>(publishedView());
    // The view is copied before the key is removed, so the map that was published stays unchanged
    // and only the replacement set next lacks the alternative name.
    withoutVariant.remove("activityType_alt");
    viewOf(service).set(withoutVariant);
    assertTrue(ids(service.retrieveData(List.of(COLLABORATIVE), 0L, 100L, null))
                                                                                 .contains("109"));
  }

  @Test
  void withNoBrowserOperationDeclaredTheRequestHasNoThirdBranchAndTheEngineAcceptsIt() {
    // Only stream and server declarations remain, so the expected set drops the four sendMessage
    // events 7, 8, 107 and 108 from the full one.
    applyDefinition(new CollaborativeActivityDefinition(List.of(streamDeclaration(), serverDeclaration()),
                                                        List.of(),
                                                        List.of(),
                                                        List.of()));
    Set<String> ids = ids(service.retrieveData(List.of(COLLABORATIVE), 0L, 100L, null));
    // The engine must accept a request built without the browser-operation branch, and return the
    // six remaining ids.
    assertEquals(Set.of("1", "4", "10", "101", "104", "110"), ids, "no sendMessage counts without a browser declaration");
  }

  @Test
  void withNoExcludedTypeDeclaredTheNoteStreamPostCounts() {
    // The excluded types are set on the server declaration, yet emptying them lets the stream
    // posts 3, 103 and 109 through, so the exclusion applies to posts as well.
    CollaborativeActivityDeclaration server = serverDeclaration();
    server.setExcludedActivityTypes(List.of());
    applyDefinition(new CollaborativeActivityDefinition(List.of(streamDeclaration(), server, browserDeclaration()), List.of(), List.of(), List.of()));
    Set<String> ids = ids(service.retrieveData(List.of(COLLABORATIVE), 0L, 100L, null));
    // containsAll is used rather than equality because this test asserts only what the emptied
    // exclusions add, not the whole selected set.
    assertTrue(ids.containsAll(Set.of("3", "103", "109")), "nothing excludes the typed posts: " + ids);
    assertTrue(ids.containsAll(collaborativeIds));
  }

  /**
   * A filter on the scripted entry {@code doc['timestamp'].value.dayOfWeek}:
   * the equality is accepted by the engine and matches no event, its negation
   * puts no condition and returns every event.
   */
  @Test
  void aScriptedEntryFilterIsAcceptedWithNoHitAndItsNegationReturnsEveryEvent() {
    // The entry is expected to be in the view only because refreshViewFromTheEngine merged the
    // engine's mappings; an injected view would not show this.
    assertTrue(publishedView().containsKey(SCRIPTED_ENTRY), "precondition: the refreshed view holds the scripted entries");

    // The value 2 is only a sample filter value; the positive filter is expected to match nothing
    // whatever value is given.
    List<StatisticData> positive = service.retrieveData(List.of(new AnalyticsFieldFilter(SCRIPTED_ENTRY,
                                                                                         AnalyticsFieldFilterType.EQUAL,
                                                                                         "2")),
                                                        0L,
                                                        100L,
                                                        null);
    assertTrue(positive.isEmpty(), "match_none: the engine accepts the request and answers no hit");
    List<StatisticData> negative = service.retrieveData(List.of(new AnalyticsFieldFilter(SCRIPTED_ENTRY,
                                                                                         AnalyticsFieldFilterType.NOT_EQUAL,
                                                                                         "2")),
                                                        0L,
                                                        100L,
                                                        null);
    // A NOT_EQUAL on the scripted entry adds no restriction at all, so all nineteen events come
    // back.
    assertEquals(allIds, ids(negative), "no condition at all: every event");
  }

  @Test
  void anHourOfDayChartAndAQuotedFilterValueGoThroughTheEngine() {
    // The hour-of-day chart runs a script on every shard.
    AnalyticsFilter hours = new AnalyticsFilter();
    // An empty filter list means no restriction, so the chart covers every indexed event.
    hours.setFilters(new ArrayList<>());
    // A DATE aggregation on timestamp with the interval hour, the case the preceding comment says
    // runs a script on every shard.
    hours.addXAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.DATE, "timestamp", "asc", "hour", 0));
    ChartDataList chart = service.computeChartData(hours);
    // Each index has one shard and no replicas, so a script failing on either index would show up
    // as a failed shard here.
    assertEquals(0, chart.getFailedShards(), "every shard ran the hour-of-day script");
    // Bucket values come back as strings, so they are parsed before summing; the total must equal
    // the nineteen events, one bucket each.
    assertEquals(allIds.size(),
                 chart.getCharts()
                      .stream()
                      .flatMap(data -> data.getValues().stream())
                      .mapToLong(Long::parseLong)
                      .sum(),
                 "every event falls in one hour bucket: " + chart.getCharts());

    // A filter value containing a quote and a dollar sign stays one JSON
    // string, matching no event.
    List<StatisticData> quoted = service.retrieveData(List.of(new AnalyticsFieldFilter("module",
                                                                                       AnalyticsFieldFilterType.EQUAL,
                                                                                       "a\"b $name")),
                                                      0L,
                                                      100L,
                                                      null);
    // Every event has module m, so this value can match nothing; the assertion shows that the
    // engine accepted the request and returned no hit, rather than failing on a request body
    // broken by the quote or the dollar sign.
    assertTrue(quoted.isEmpty(), "the value stays one JSON string, matched by no event");
  }

  @Test
  void collaborativeOnlyOnSamplesAndOnChartGoesThroughTheEngine() {
    // The trailing true is the flag the test name calls collaborative only; the result must be
    // exactly the ten collaborative ids, with no other filter given.
    List<StatisticData> samples = service.getSamples(null, null, null, "timestamp", "desc", 100, true);
    assertEquals(collaborativeIds, ids(samples));

    // A terms chart on module with a max of timestamp; since every event shares module m, the
    // count it reports is the number of events the collaborative restriction lets through.
    ChartDataList chart = service.getChart(null,
                                           null,
                                           null,
                                           "module",
                                           AnalyticsAggregationType.TERMS,
                                           "desc",
                                           "timestamp",
                                           AnalyticsAggregationType.MAX,
                                           "desc",
                                           10,
                                           true);
    assertEquals(0, chart.getFailedShards(), "every shard answered");
    // The chart's data count must equal the ten samples above, so samples and charts apply the
    // same restriction.
    assertEquals(collaborativeIds.size(), chart.getDataCount(), "the chart counts the same events");
  }

  /**
   * The most active spaces ranking restricted to the collaborative events: a
   * space carrying likes only is not ranked.
   */
  @Test
  void theMostActiveRankingCountsTheCollaborativeEventsOfEachSpaceOnly() throws Exception {
    // Space 2 gets only likes, space 3 gets a like and a post; ids 201 to 204 are clear of both
    // generations, so nothing is overwritten.
    index(currentIndex(), "201", spaceEvent("likeActivity", 2));
    index(currentIndex(), "202", spaceEvent("likeActivity", 2));
    index(currentIndex(), "203", spaceEvent("likeActivity", 3));
    index(currentIndex(), "204", spaceEvent("createActivity", 3));
    // Refreshed again because these events are written after setUp's refresh.
    send("POST", "/" + ALIAS + "/_refresh", null);

    AnalyticsFilter mostActive = new AnalyticsFilter();
    // spaceId greater than 1 drops the setUp events, which all carry spaceId 0; the one-day window
    // keeps everything, as every event is stamped with the current time.
    mostActive.setFilters(List.of(COLLABORATIVE,
                                  new AnalyticsFieldFilter("spaceId", AnalyticsFieldFilterType.GREATER, "1"),
                                  new AnalyticsFieldFilter("timestamp",
                                                           AnalyticsFieldFilterType.GREATER,
                                                           String.valueOf(System.currentTimeMillis() - Duration.ofDays(1).toMillis()))));
    // The y axis counts events per space and the x axis groups them by spaceId, capped at five
    // buckets by setLimit.
    mostActive.setYAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.COUNT, "spaceId", "desc", null, 0));
    mostActive.setXAxisAggregations(List.of(new AnalyticsAggregation(AnalyticsAggregationType.TERMS, "spaceId", null, null, 0)));
    mostActive.setLimit(5L);

    ChartDataList ranking = service.computeChartData(mostActive);
    // Each label's first aggregation value holds the spaceId of its bucket, read as a string.
    List<String> rankedSpaceIds =
                                ranking.getAggregationLabels()
                                       .stream()
                                       .map(label -> ((ChartAggregationValue) label.getAggregationValues().get(0)).getFieldValue())
                                       .toList();
    // Only event 204 is both collaborative and in a space above 1, so space 3 is the sole bucket
    // and space 2, with likes only, is missing.
    assertEquals(List.of("3"), rankedSpaceIds, "the space with a post is ranked, the space with likes only is not");
    // A count of 1 for space 3 shows that its like (203) is left out and only its post (204) is
    // counted.
    assertEquals(1L, ranking.getDataCount(), "the ranked space counts its post, not its like");
  }

  /**
   * Builds a default event and then replaces spaceId, which event always sets to 0, with the given
   * space.
   */
  private static JSONObject spaceEvent(String operation, long spaceId) {
    JSONObject event = event(operation, Map.of());
    event.put("spaceId", spaceId);
    return event;
  }

  /**
   * Rebuilds the view from the mappings the engine reports for the analytics
   * indices.
   */
  private void refreshViewFromTheEngine() {
    // The storage reports the mapping of every analytics index behind the alias, and the service
    // merges them into one view, so a field present in either generation ends up in the view.
    service.mergeIndicesMappings(storage.retrieveAllAnalyticsIndexesMapping());
    // activityType_alt is mapped only on the current index, so finding it proves both generations
    // were merged.
    assertTrue(publishedView().containsKey("activityType_alt"), "precondition: the view holds the variant of the new index");
  }

  /**
   * Returns the view the service currently publishes; tests read it and may replace it through
   * viewOf.
   */
  private Map<String, StatisticFieldMapping> publishedView() {
    return viewOf(service).get();
  }

  /**
   * Replaces the definition held by the service in place, so a test can change it after setUp
   * without rebuilding the service.
   */
  private void applyDefinition(CollaborativeActivityDefinition definition) {
    definitionOf(collaborativeActivityService).set(definition);
  }

  /**
   * All three declarations, which together yield collaborativeIds over the events written in
   * setUp.
   */
  private static CollaborativeActivityDefinition fullDefinition() {
    return new CollaborativeActivityDefinition(List.of(streamDeclaration(), serverDeclaration(), browserDeclaration()),
                                               List.of(),
                                               List.of(),
                                               List.of());
  }

  /**
   * Declares the stream operations createActivity and createComment, with no excluded types of its
   * own.
   */
  private static CollaborativeActivityDeclaration streamDeclaration() {
    CollaborativeActivityDeclaration declaration = new CollaborativeActivityDeclaration();
    declaration.setOperations(List.of("createActivity", "createComment"));
    return declaration;
  }

  /**
   * Declares taskCreated and carries the excluded types; the tests show these exclusions also
   * apply to the createActivity posts of the stream declaration.
   */
  private static CollaborativeActivityDeclaration serverDeclaration() {
    CollaborativeActivityDeclaration declaration = new CollaborativeActivityDeclaration();
    declaration.setOperations(List.of("taskCreated"));
    // No event written here carries news, so only ks-wiki:spaces affects the results.
    declaration.setExcludedActivityTypes(List.of("ks-wiki:spaces", "news"));
    return declaration;
  }

  /**
   * Declares sendMessage as a browser operation; without this declaration the tests expect no
   * sendMessage event to count.
   */
  private static CollaborativeActivityDeclaration browserDeclaration() {
    CollaborativeActivityDeclaration declaration = new CollaborativeActivityDeclaration();
    declaration.setBrowserOperations(List.of(new CollaborativeActivityBrowserOperation("sendMessage", "Chat")));
    return declaration;
  }

  /**
   * Ids are compared as a set, so order and any duplicate are ignored; the id is read back as a
   * keyword string even though it is mapped as long.
   */
  private static Set<String> ids(List<StatisticData> samples) {
    return samples.stream().map(sample -> sample.getKeyword("id")).collect(Collectors.toSet());
  }

  /**
   * Slot 9 is never written, so each generation holds nine events and the id sets skip 9 and 109
   * apart from the event setUp adds.
   */
  private void indexEvents(String index, int offset) throws Exception {
    index(index, String.valueOf(offset + 1), event("taskCreated", Map.of()));
    index(index, String.valueOf(offset + 2), event("likeActivity", Map.of()));
    index(index, String.valueOf(offset + 3), event("createActivity", Map.of("activityType", "ks-wiki:spaces")));
    index(index, String.valueOf(offset + 4), event("createActivity", Map.of()));
    // Slots 5 and 6 pair a stream and a server operation with the websocket origin; slot 7 gives
    // the same origin to a browser operation, which the tests expect to keep.
    index(index, String.valueOf(offset + 5), event("createActivity", Map.of("statisticOrigin", "websocket")));
    index(index, String.valueOf(offset + 6), event("taskCreated", Map.of("statisticOrigin", "websocket")));
    index(index, String.valueOf(offset + 7), event("sendMessage", Map.of("statisticOrigin", "websocket")));
    index(index, String.valueOf(offset + 8), event("sendMessage", Map.of()));
    // files:spaces appears in no exclusion list, so this typed post counts on both generations.
    index(index, String.valueOf(offset + 10), event("createActivity", Map.of("activityType", "files:spaces")));
  }

  private static JSONObject event(String operation, Map<String, String> parameters) {
    JSONObject event = new JSONObject();
    // Stamping each event with the current time puts every one inside the one-day window and in
    // the period that currentIndex covers.
    event.put("timestamp", System.currentTimeMillis());
    event.put("userId", 1);
    event.put("spaceId", 0);
    event.put("module", "m");
    event.put("subModule", "s");
    event.put("operation", operation);
    event.put("status", 0);
    event.put("errorCode", 0);
    event.put("duration", 0);
    event.put("isAnalytics", true);
    // Parameters are applied last, so a parameter with a default key would replace that default.
    parameters.forEach(event::put);
    return event;
  }

  private void index(String index, String id, JSONObject event) throws Exception {
    // The id is stored as a number to match the long mapping and reused as the document id, so
    // writing the same id twice replaces the earlier document; this also changes the caller's
    // object.
    event.put("id", Long.parseLong(id));
    HttpResponse<String> response = send("PUT", "/" + index + "/_doc/" + id, event.toString());
    // The engine answers 201 for a new document and 200 for one it replaced, so both are accepted.
    assertTrue(response.statusCode() == 200 || response.statusCode() == 201, response::body);
  }

  /**
   * Creates an index under the alias, mapping only the fields the filters and
   * the assertions touch, plus the given activity type mapping.
   */
  private void createIndex(String index, String activityTypeMapping, boolean writeIndex) throws Exception {
    // The activity type fragment is spliced in as the last properties entry, so it must be a bare
    // comma-separated list of field mappings with no braces around it.
    HttpResponse<String> response =
                                  send("PUT",
                                       "/" + index,
                                       """
                                       {"aliases":{"%s":{"is_write_index":%s}},
                                        "settings":{"number_of_shards":1,"number_of_replicas":0},
                                        "mappings":{"properties":{
                                          "id":{"type":"long"}, "timestamp":{"type":"date","format":"epoch_millis"},
                                          "userId":{"type":"long"}, "spaceId":{"type":"long"}, "status":{"type":"long"},
                                          "operation":{"type":"keyword"}, "module":{"type":"keyword"}, "statisticOrigin":{"type":"keyword"},
                                          %s}}}
                                       """.formatted(ALIAS, writeIndex, activityTypeMapping));
    // One shard and no replicas keep every index fully allocated on a single node, which the
    // failed-shard checks rely on.
    assertEquals(200, response.statusCode(), response::body);
  }

  /**
   * Name of the index covering the current period, the period start being
   * computed in UTC.
   */
  private static String currentIndex() {
    // One period is 7 × 86,400,000 = 604,800,000 ms; integer division then multiplication rounds
    // the current time down to the start of its period.
    long periodMs = INDEX_PER_DAYS * 86_400_000L;
    // For example, at 1,000,000,000,000 ms the quotient is 1,653, so the period starts at 1,653 ×
    // 604,800,000 = 999,734,400,000 ms.
    long periodStart = (System.currentTimeMillis() / periodMs) * periodMs;
    // The period start is formatted in UTC, so the name is the same whatever the default time zone
    // of the machine running the tests.
    return PREFIX + "_" + DAY_DATE_FORMATTER.format(Instant.ofEpochMilli(periodStart).atZone(ZoneOffset.UTC));
  }

  private void cleanCluster() throws Exception {
    // allow_no_indices=true makes a wildcard with no match return 200 and an empty object rather
    // than an error, so a clean cluster passes the status check.
    HttpResponse<String> indices = send("GET", "/" + PREFIX + "_*?allow_no_indices=true", null);
    assertEquals(200, indices.statusCode(), indices::body);
    // The top-level keys of the response are the matching index names, each deleted on its own;
    // the alias goes away with the indices it points to.
    for (String index : new JSONObject(indices.body()).keySet()) {
      HttpResponse<String> deleted = send("DELETE", "/" + index, null);
      assertEquals(200, deleted.statusCode(), deleted::body);
    }
  }

  /**
   * Paths are appended to the node URL as given, so each must start with a slash.
   */
  private HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(elasticsearchUrl() + path))
                                             .timeout(Duration.ofSeconds(30))
                                             .header("Content-Type", "application/json");
    // A null body sends no content, which GET, DELETE and the refresh call rely on; the JSON
    // content type header is sent on every request anyway.
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

}
