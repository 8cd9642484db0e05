/*
 * Tests ElasticsearchAnalyticsService with a mocked storage and setting service and a real
 * CollaborativeActivityServiceImpl whose definition is swapped in through reflection. Each test
 * calls one service entry point and then reads the last string handed to the storage's search. It
 * checks that this string parses as JSON and asserts on its bool must array, its sort, or the
 * mapping view held in the service's esMappings AtomicReference. The storage answers every search
 * with an empty hit list unless a test stubs it again first, so tests needing hits, aggregations
 * or shard counts replace that answer before calling the service.
 */
package io.melbetro.analytics.elasticsearch.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.StatisticFieldMapping;
import io.melbetro.analytics.model.StatisticFieldValue;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.test.util.ReflectionTestUtils;

import tools.jackson.databind.ObjectMapper;

/**
 * The collaborative activity reaches the generated search exactly like a saved condition, but it is not an
 * index field: this asserts, against the exact JSON sent to Elasticsearch, that it becomes a clause rather
 * than a name, that the view the drawer reads never holds it, and that a sample carries it read back from
 * the document.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class ElasticsearchAnalyticsServiceCollaborativeTest {

  /**
   * Name of the virtual field; the tests expect it never to appear as a field name in a request or
   * in the mapping view.
   */
  private static final String FIELD     = "collaborativeActivity";

  /**
   * The only value retrieveFieldValues is expected to return for the virtual field.
   */
  private static final String YES       = "YES";

  /** A scripted entry the view holds after a merge. */
  private static final String SCRIPTED_ENTRY = "doc['timestamp'].value.dayOfWeek";

  /**
   * A plain Jackson mapper used only by captureQuery; readTree throws on malformed JSON, which
   * turns a broken request into a test failure.
   */
  private static final ObjectMapper STRICT_PARSER = new ObjectMapper();

  /**
   * Default search answer: zero hits and two successful shards with none failed, so mapping the
   * response back yields no data.
   */
  private static final String EMPTY_SEARCH =
                                           """
                                           {"took": 1, "_shards": {"total": 2, "successful": 2, "failed": 0},
                                            "hits": {"total": {"value": 0}, "hits": []}}
                                           """;

  /**
   * Unstubbed get calls return Mockito's default null, so a stored view exists only in tests that
   * stub get.
   */
  @Mock
  private SettingService                     settingService;

  /**
   * Records every search call, which lets captureQuery read the most recent request;
   * getMappedFieldNames and search are stubbed in setUp.
   */
  @Mock
  private ElasticsearchAnalyticsStorage      elasticsearchStorage;

  /**
   * Built directly rather than by a container, so setUp injects its collaborators by private field
   * name; a renamed field makes ReflectionTestUtils throw.
   */
  private ElasticsearchAnalyticsService      service;

  /**
   * The real implementation, so the clause-building code runs; only its definition is replaced.
   */
  private CollaborativeActivityServiceImpl   collaborativeActivityService;

  @BeforeEach
  void setUp() {
    // Runs before each test, so every test starts with fresh mocks and a fresh service and
    // definition.
    collaborativeActivityService = new CollaborativeActivityServiceImpl();
    // The first declaration names two server operations and nothing else.
    CollaborativeActivityDeclaration stream = new CollaborativeActivityDeclaration();
    stream.setOperations(List.of("createActivity", "createComment"));
    // A second extension: the legacy name is still recognized, an excluded type gives no value,
    // and a browser operation is checked against the parameter that names it.
    CollaborativeActivityDeclaration others = new CollaborativeActivityDeclaration();
    others.setOperations(List.of("taskCreated"));
    others.setLegacyOperations(List.of("noteCreated"));
    others.setExcludedActivityTypes(List.of("ks-wiki:spaces", "news"));
    others.setBrowserOperations(List.of(new CollaborativeActivityBrowserOperation("sendMessage", "Chat")));
    // Writes straight into the service's definition reference; the three trailing empty lists
    // leave the rest of the definition empty.
    definitionOf(collaborativeActivityService)
                                              .set(new CollaborativeActivityDefinition(List.of(stream, others),
                                                                                       List.of(),
                                                                                       List.of(),
                                                                                       List.of()));
    this.service = new ElasticsearchAnalyticsService();
    ReflectionTestUtils.setField(this.service, "elasticsearchStorage", elasticsearchStorage);
    ReflectionTestUtils.setField(this.service, "settingService", settingService);
    ReflectionTestUtils.setField(this.service, "collaborativeActivityService", collaborativeActivityService);
    // Set by field name because it has no setter here; no test asserts on its value.
    ReflectionTestUtils.setField(this.service, "aggregationReturnedDocumentsSize", 200);
    // No fields are reported as mapped by the storage, so filters and isKeywordField see only the
    // view a test installs; the isKeywordField test stubs this again.
    when(elasticsearchStorage.getMappedFieldNames()).thenReturn(Map.of());
    // anyString matches any non-null request, so every query gets the empty answer unless a test
    // stubs search again.
    when(elasticsearchStorage.search(anyString())).thenReturn(EMPTY_SEARCH);
  }

  @Test
  void aFilterOnTheVirtualFieldBecomesTheClauseInsideMustAndNeverNamesTheField() {
    // Filtering on the virtual field's one value is expected to produce a single must entry, a
    // bool whose minimum_should_match is 1.
    service.retrieveData(List.of(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.EQUAL, YES)), 0L, 10L, null);

    JSONArray must = mustOf(captureQuery());
    assertEquals(1, must.length(), must.toString());
    assertEquals(1, must.getJSONObject(0).getJSONObject("bool").getInt("minimum_should_match"),
                 "the definition's clause");
    // contains is a substring check, so neither the name nor any longer name starting with it may
    // appear anywhere in the request.
    assertFalse(captureQuery().contains(FIELD), "no document carries the field, so the request never names it");
    assertFalse(captureQuery().contains("script"));
  }

  @Test
  void eachFilterTypeOnTheVirtualFieldIsEitherTheClauseItsNegationNothingOrNothingMatches() {
    // YES is the field's only value, so the positive filter is the clause and the negated one
    // its negation; NOT_NULL is the clause too, IS_NULL its negation
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.EQUAL, YES), false);
    // IN_SET with the single value YES behaves like EQUAL YES, and NOT_NULL like the positive
    // clause.
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.IN_SET, YES), false);
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.NOT_NULL), false);
    // Negated filters must put the same clause under a bool must_not, as assertClause checks.
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.NOT_EQUAL, YES), true);
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.NOT_IN_SET, YES), true);
    assertClause(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.IS_NULL), true);

    // NO is not a value of the field: a positive filter matches nothing, and its negation
    // everything.
    service.retrieveData(List.of(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.EQUAL, "NO")), 0L, 10L, null);
    // EQUAL on a value the field never takes must reduce to one match_none entry.
    JSONArray must = mustOf(captureQuery());
    assertEquals(1, must.length());
    assertTrue(must.getJSONObject(0).has("match_none"), "the field has no other value: a positive filter on NO matches nothing");
    // NOT_EQUAL on that value matches every document, so must stays empty; mustOf still requires
    // the must array to be present.
    service.retrieveData(List.of(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.NOT_EQUAL, "NO")), 0L, 10L, null);
    assertEquals(0, mustOf(captureQuery()).length(), "and its negation matches everything, so no condition at all");
  }

  @Test
  void anAlternativeActivityTypeNameInTheViewIsHandedToTheClause() {
    // Installs a view holding both the base activity type name and a variant, which the clause is
    // expected to use both bare and with its .keyword suffix.
    setView(Map.of("activityType", keyword("activityType"), "activityType_alt", keyword("activityType_alt")));

    service.retrieveData(List.of(new AnalyticsFieldFilter(FIELD, AnalyticsFieldFilterType.EQUAL, YES)), 0L, 10L, null);

    String query = captureQuery();
    assertTrue(query.contains("\"activityType_alt\""), query);
    assertTrue(query.contains("\"activityType_alt.keyword\""), query);
  }

  @Test
  void aFilterOnAScriptedEntryMatchesNothingOrEverythingExplicitly() {
    // A scripted entry is no real field: a positive filter on it matches nothing, and a negated
    // one emits no condition.
    service.mergeIndicesMappings(indicesMapping("analytics_2026-10-01", keyword("module")));
    assertNotNull(publishedView().get(SCRIPTED_ENTRY), "precondition: the view holds the scripted entry");

    // A positive filter on the scripted entry must become match_none, and the script text must
    // never appear as a field name.
    service.retrieveData(List.of(new AnalyticsFieldFilter(SCRIPTED_ENTRY, AnalyticsFieldFilterType.EQUAL, "2")), 0L, 10L, null);
    JSONArray must = mustOf(captureQuery());
    assertEquals(1, must.length());
    assertTrue(must.getJSONObject(0).has("match_none"), must.toString());
    assertFalse(captureQuery().contains("dayOfWeek"), "the script's name is never written as a field name");

    // The negated filter must leave must empty rather than emit a condition on the script.
    service.retrieveData(List.of(new AnalyticsFieldFilter(SCRIPTED_ENTRY, AnalyticsFieldFilterType.NOT_EQUAL, "2")), 0L, 10L, null);
    assertEquals(0, mustOf(captureQuery()).length(), "a negated filter on it emits nothing");
    assertFalse(captureQuery().contains("dayOfWeek"));
  }

  @Test
  void collaborativeOnlyAddsTheClauseToSamplesAndToChart() {
    // The final true asks for the collaborative clause; the spaceId filter on 42 must still be
    // present beside it.
    service.getSamples(null, "spaceId", List.of("42"), "timestamp", "desc", 1, true);
    String samples = captureQuery();
    assertTrue(samples.contains("minimum_should_match"), samples);
    assertTrue(samples.contains("\"spaceId\""), "the other filter stays");

    // The same call with false must not contain the clause.
    service.getSamples(null, "spaceId", List.of("42"), "timestamp", "desc", 1, false);
    assertFalse(captureQuery().contains("minimum_should_match"), "without the option nothing changes");

    // A chart answer with zero failed shards replaces the default so getChart has aggregation
    // buckets to read; its final true again asks for the clause.
    when(elasticsearchStorage.search(anyString())).thenReturn(chartResponse(0));
    service.getChart(null, null, null, "module", AnalyticsAggregationType.TERMS, "desc", "timestamp", AnalyticsAggregationType.MAX, "desc", 10, true);
    assertTrue(captureQuery().contains("minimum_should_match"));
  }

  @Test
  void theMappingViewNeverHoldsTheVirtualField() {
    // A stored view that holds the field
    when(settingService.get(any(), any(), any())).thenAnswer(invocation -> SettingValue.create("""
        {"module": {"name": "module", "type": "keyword", "hasKeywordSubField": false,
                    "scriptedField": false, "typeConflict": false},
         "collaborativeActivity": {"name": "collaborativeActivity", "type": "keyword", "hasKeywordSubField": false,
                    "scriptedField": false, "typeConflict": false}}
        """));
    // readFieldsMapping is expected to publish that stored view without the virtual field.
    service.readFieldsMapping();
    assertFalse(publishedView().containsKey(FIELD), "a stored view saved with the name is read without it");

    // An index holds the name and a variant of it: both are left out
    Set<StatisticFieldMapping> merged = service.mergeIndicesMappings(indicesMapping("analytics_2026-10-01",
                                                                                    keyword("operation"),
                                                                                    keyword(FIELD),
                                                                                    keyword(FIELD + "_alt")));
    assertTrue(merged.stream().anyMatch(field -> "operation".equals(field.getName())));
    // startsWith covers both the bare name and the _alt variant in one check.
    assertTrue(merged.stream().noneMatch(field -> field.getName().startsWith(FIELD)), merged.toString());
    assertFalse(publishedView().containsKey(FIELD));
    assertFalse(publishedView().containsKey(FIELD + "_alt"), "a variant of the name is left out too");

    // The field exists for the drawer through its values, which never travel through the view
    assertTrue(service.retrieveFieldValues(FIELD, 1).stream().anyMatch(value -> YES.equals(value.getValue())),
               "the field exists for the drawer through its values, never through the view");
  }

  @Test
  void samplesComeNewestFirstWhateverSortIsAsked() {
    // The newest sample comes first whatever sort is asked
    service.getSamples(null, null, null, "userId", "asc", 5, false);

    // Exactly one sort entry is expected, timestamp descending, and the asked field must appear
    // nowhere in the request.
    JSONArray sort = new JSONObject(captureQuery()).getJSONArray("sort");
    assertEquals(1, sort.length());
    assertEquals("desc", sort.getJSONObject(0).getJSONObject("timestamp").getString("order"), sort.toString());
    assertFalse(captureQuery().contains("userId"), "the asked sort reaches neither the sort nor a filter");
  }

  @Test
  void theOneValueOfTheVirtualFieldIsAnsweredWithoutAQuery() {
    // The field's value list must hold just YES; verify never confirms that no search was sent to
    // get it.
    List<StatisticFieldValue> values = service.retrieveFieldValues(FIELD, 10);

    assertEquals(1, values.size());
    assertEquals(YES, values.getFirst().getValue());
    verify(elasticsearchStorage, never()).search(anyString());
  }

  @Test
  void aSampleReadBackCarriesTheVirtualFieldByTheRuleOnItsOwnKeys() {
    // Every value of the virtual field is computed from the keys of the document itself
    Mockito.when(elasticsearchStorage.search(anyString())).thenReturn("""
                                                                      {"took": 1, "hits": {"total": {"value": 7}, "hits": [
                                                                        {"_source": %s},
                                                                        {"_source": %s},
                                                                        {"_source": %s},
                                                                        {"_source": %s},
                                                                        {"_source": %s},
                                                                        {"_source": %s},
                                                                        {"_source": %s}
                                                                      ]}}
                                                                      """.formatted(source("taskCreated", "\"watcher\": \"x\""),
                                                                                    // a post forged from a page
                                                                                    source("createActivity", "\"statisticOrigin\": \"websocket\""),
                                                                                    // a declared browser operation
                                                                                    source("sendMessage", "\"statisticOrigin\": \"websocket\", \"watcher\": \"chat\""),
                                                                                    // an excluded type under an alternative key
                                                                                    source("createActivity", "\"activityType_alt\": \"ks-wiki:spaces\""),
                                                                                    // an empty base key and an excluded type in a
                                                                                    // variant
                                                                                    source("createComment", "\"activityType\": \"\", \"activityType_alt2\": \"news\""),
                                                                                    // a value a page stored for the field before it
                                                                                    // was reserved: dropped
                                                                                    source("likeActivity", "\"collaborativeActivity\": \"YES\""),
                                                                                    // a value stored under an alternative name of the
                                                                                    // field: dropped too
                                                                                    source("likeActivity", "\"collaborativeActivity_alt\": \"YES\"")));

    // No filters; the seven hits come back as seven samples, in the order the answer lists them.
    List<StatisticData> samples = service.retrieveData(List.of(), 0L, 10L, null);

    assertEquals(7, samples.size());
    assertEquals(YES, samples.get(0).getKeyword(FIELD), "a declared server operation");
    assertNull(samples.get(1).getKeyword(FIELD), "a post forged from a page shows no value");
    // statisticOrigin is still read back as an ordinary parameter even though it keeps the field
    // empty.
    assertEquals("websocket", samples.get(1).getKeyword("statisticOrigin"), "the origin is read back as a parameter");
    assertEquals(YES, samples.get(2).getKeyword(FIELD), "a declared browser operation");
    assertNull(samples.get(3).getKeyword(FIELD), "the type is read under the alternative key the document holds");
    // The empty base key is skipped in favor of activityType_alt2, whose excluded type leaves the
    // field empty.
    assertNull(samples.get(4).getKeyword(FIELD),
               "an empty base key is skipped for the first non-empty variant, whose excluded type gives no value");
    assertNull(samples.get(5).getKeyword(FIELD), "a value a page stored under the field's name before it was reserved is dropped");
    // Checks the _alt key itself, which must not survive as a sample keyword.
    assertNull(samples.get(6).getKeyword(FIELD + "_alt"), "a value stored under an alternative name of the field is dropped too");
  }

  @Test
  void isKeywordFieldClosesEveryFieldAServerWriterTypedWhateverVariantIsLatest() {
    // Installs a view mixing keyword, text and long fields, including count as a long base with a
    // keyword variant count_alt.
    setView(Map.of("module", keyword("module"),
                   "title", new StatisticFieldMapping("title", "text", true),
                   "pageLoadMillis", longField("pageLoadMillis"),
                   "count", longField("count"),
                   "count_alt", keyword("count_alt"),
                   "deviceType", keyword("deviceType")));
    // indices created since the last refresh: a field seen with only one variant before may have
    // taken another type since, whatever order the storage reports
    when(elasticsearchStorage.getMappedFieldNames()).thenReturn(Map.of("deviceType_alt", "long", "isPwa", "keyword"));

    // Names absent from both the view and the storage report count as keywords.
    assertTrue(service.isKeywordField("unknownParameter"), "an unknown field is kept as a keyword");
    assertTrue(service.isKeywordField("module"));
    assertTrue(service.isKeywordField("title"), "text is what dynamic mapping gave string parameters before the explicit mappings");
    assertTrue(service.isKeywordField("isPwa"), "a keyword the storage created since the last refresh");
    assertFalse(service.isKeywordField("pageLoadMillis"), "a long typed by a server writer");
    // Every field a server writer typed stays closed, whatever variant is latest
    assertFalse(service.isKeywordField("count"), "a long base with a later keyword variant stays closed");
    assertFalse(service.isKeywordField("count_alt"), "the variant name leads to the same field");
    // deviceType is keyword in the view but closes because the storage now reports a long variant.
    assertFalse(service.isKeywordField("deviceType"), "a keyword whose non-keyword variant was created since the last refresh");
    // Blank and null names are both rejected.
    assertFalse(service.isKeywordField(" "));
    assertFalse(service.isKeywordField(null));
  }

  @Test
  void startReadsTheStoredViewOnceOnTheRefreshThread() throws Exception {
    // The stored view is read on the refresh thread, never on the thread that starts the service
    ElasticsearchAnalyticsService spied = spy(service);
    CompletableFuture<Thread> reader = new CompletableFuture<>();
    // The stub records the thread that calls it and returns an empty set without touching storage.
    doAnswer(invocation -> {
      reader.complete(Thread.currentThread());
      return Set.of();
    }).when(spied).retrieveMapping(anyBoolean());
    try {
      spied.start();

      // Waits up to five seconds; if retrieveMapping is never called, get throws TimeoutException
      // and the test fails.
      Thread readingThread = reader.get(5, TimeUnit.SECONDS);
      assertNotSame(Thread.currentThread(), readingThread, "never on the starting thread: the read is transactional");
      // Default verify means exactly one call, and it must pass false.
      verify(spied).retrieveMapping(false);
    } finally {
      // In finally so the started service is stopped even when an assertion fails.
      spied.stop();
    }
  }

  @Test
  void failedShardsIsReadFromTheAnswer() {
    // Two failed shards in the answer are reported as such
    when(elasticsearchStorage.search(anyString())).thenReturn(chartResponse(2));
    ChartDataList withFailure = service.computeChartData(chartFilter());
    assertEquals(2, withFailure.getFailedShards());

    // An answer without a _shards block is a complete one: nothing is reported as failed.
    String withoutShards = chartResponse(0).replace("\"_shards\": {\"total\": 2, \"successful\": 2, \"failed\": 0},", "");
    assertFalse(withoutShards.contains("_shards"), "precondition: the answer carries no _shards block");
    when(elasticsearchStorage.search(anyString())).thenReturn(withoutShards);
    ChartDataList complete = service.computeChartData(chartFilter());
    // A missing _shards block must read as zero failed shards.
    assertEquals(0, complete.getFailedShards(), "an answer with no _shards block is a complete one");
  }

  @Test
  void aStoredEntryNoLiveIndexHoldsSurvivesARefreshAndIsSavedAgain() {
    // A stored view whose only entry, legacyField, will be absent from the merged index.
    when(settingService.get(any(), any(), any())).thenAnswer(invocation -> SettingValue.create("""
        {"legacyField": {"name": "legacyField", "type": "keyword", "hasKeywordSubField": false,
                         "scriptedField": false, "typeConflict": false}}
        """));
    service.readFieldsMapping();
    // Held by reference so the refresh below can be checked to publish a different map object.
    Object viewBefore = publishedView();
    assertNotNull(publishedView().get("legacyField"), "precondition: the stored entry is in the view");

    // The merged index holds only module, so legacyField survives only if merging never drops
    // entries.
    service.mergeIndicesMappings(indicesMapping("analytics_2026-10-01", keyword("module")));

    Map<String, StatisticFieldMapping> view = publishedView();
    assertNotNull(view.get("legacyField"), "the view never shrinks");
    assertNotNull(view.get("module"));
    assertNotSame(viewBefore, publishedView(), "a refresh publishes a new map");
    // The published map must reject writes, so readers can share it without copying.
    assertThrows(UnsupportedOperationException.class, () -> publishedView().put("x", keyword("x")),
                 "the published view is immutable");

    // Saving the view does not throw and keeps the stored entry
    assertDoesNotThrow(() -> service.storeFieldsMappings());
    ArgumentCaptor<SettingValue<?>> saved = ArgumentCaptor.forClass(SettingValue.class);
    verify(settingService).set(any(), any(), any(), saved.capture());
    assertTrue(saved.getValue().getValue().toString().contains("legacyField"), "the saved view still carries it");
  }

  /**
   * Asserts that a filter on the virtual field produces exactly its definition's clause — positive
   * when the filter is the declaration's condition for the value, under a must_not otherwise.
   */
  private void assertClause(AnalyticsFieldFilter filter, boolean negated) {
    // Runs one filter through retrieveData and checks the shape of the single must entry it
    // leaves.
    service.retrieveData(List.of(filter), 0L, 10L, null);

    JSONArray must = mustOf(captureQuery());
    assertEquals(1, must.length(), filter.getType() + ": " + must);
    JSONObject condition = must.getJSONObject(0);
    if (negated) {
      // A negated clause is expected at must[0].bool.must_not[0], one level deeper than a positive
      // one.
      condition = condition.getJSONObject("bool").getJSONArray("must_not").getJSONObject(0);
    }
    assertEquals(1, condition.getJSONObject("bool").getInt("minimum_should_match"), filter.getType().toString());
  }

  /**
   * The conditions under the query's bool must.
   */
  private JSONArray mustOf(String query) {
    // Throws JSONException if any step of query.bool.must is missing, so an absent must array
    // fails a test as well as a wrong one.
    return new JSONObject(query).getJSONObject("query").getJSONObject("bool").getJSONArray("must");
  }

  /**
   * Returns the most recent search request in the current test; atLeastOnce fails if no search was
   * made.
   */
  private String captureQuery() {
    ArgumentCaptor<String> queryCaptor = ArgumentCaptor.forClass(String.class);
    verify(elasticsearchStorage, atLeastOnce()).search(queryCaptor.capture());
    // getValue returns the last captured argument, and because the mock keeps every call, that is
    // the latest request.
    String generatedQuery = queryCaptor.getValue();
    // The message supplier runs only on failure and prints the whole request.
    assertDoesNotThrow(() -> STRICT_PARSER.readTree(generatedQuery), () -> "not well-formed JSON:\n" + generatedQuery);
    return generatedQuery;
  }

  private void setView(Map<String, StatisticFieldMapping> view) {
    // Copies into a HashMap before storing it in the view reference.
    viewOf(service).set(new HashMap<>(view));
  }

  @SuppressWarnings("unchecked")
  static AtomicReference<Map<String, StatisticFieldMapping>> viewOf(ElasticsearchAnalyticsService service) {
    // Unchecked cast of the private esMappings field; the string must match the field's name.
    return (AtomicReference<Map<String, StatisticFieldMapping>>) ReflectionTestUtils.getField(service, "esMappings");
  }

  @SuppressWarnings("unchecked")
  static AtomicReference<CollaborativeActivityDefinition> definitionOf(CollaborativeActivityServiceImpl service) {
    // Same access for the private definition field of the collaborative service.
    return (AtomicReference<CollaborativeActivityDefinition>) ReflectionTestUtils.getField(service, "definition");
  }

  /**
   * A chart filter with a TERMS x axis on module and a MAX y axis on timestamp, with an empty but
   * mutable filter list.
   */
  private AnalyticsFilter chartFilter() {
    AnalyticsFilter filter = new AnalyticsFilter();
    filter.setFilters(new ArrayList<>());
    filter.addXAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.TERMS, "module", "desc", null, 10L));
    filter.setYAxisAggregation(new AnalyticsAggregation(AnalyticsAggregationType.MAX, "timestamp", "desc", null, 1L));
    return filter;
  }

  /**
   * successful is derived as 2 minus failed: chartResponse(2) gives successful 0, failed 2, and
   * chartResponse(0) gives 2 and 0.
   */
  private static String chartResponse(int failedShards) {
    return """
           {"took": 5,
            "_shards": {"total": 2, "successful": %d, "failed": %d},
            "hits": {"total": {"value": 42}},
            "aggregations": {"aggregation_result": {"buckets": [
              {"key": "m", "doc_count": 10, "aggregation_result_value": {"value": 1700000000000}}
            ]}}}
           """.formatted(2 - failedShards, failedShards);
  }

  /**
   * extraFields follows a comma inside the object, so it must be a non-empty list of key-value
   * pairs or the JSON is malformed.
   */
  private static String source(String operation, String extraFields) {
    return """
           {"id": 1, "timestamp": 1700000000000, "userId": 1, "spaceId": 0, "module": "m", "subModule": "s",
            "operation": "%s", "status": 0, "errorCode": 0, "duration": 0, "isAnalytics": true, %s}
           """.formatted(operation, extraFields);
  }

  /**
   * A keyword mapping whose third constructor argument is false.
   */
  private static StatisticFieldMapping keyword(String name) {
    return new StatisticFieldMapping(name, "keyword", false);
  }

  private static StatisticFieldMapping longField(String name) {
    return new StatisticFieldMapping(name, "long", false);
  }

  /**
   * The map currently published in the view reference, read live on each call.
   */
  private Map<String, StatisticFieldMapping> publishedView() {
    return viewOf(service).get();
  }

  /**
   * Builds an index mapping response keyed by index name; for one keyword field module it yields
   * {"idx":{"mappings":{"properties":{"module":{"type":"keyword"}}}}}. Names are appended
   * unescaped, so they must not contain quotes.
   */
  private static String indicesMapping(String indexName, StatisticFieldMapping... fields) {
    StringBuilder properties = new StringBuilder();
    for (StatisticFieldMapping field : fields) {
      // Adds a comma only before the second and later entries.
      if (!properties.isEmpty()) {
        properties.append(',');
      }
      properties.append("\"").append(field.getName()).append("\":{\"type\":\"").append(field.getType()).append("\"}");
    }
    return "{\"" + indexName + "\":{\"mappings\":{\"properties\":{" + properties + "}}}}";
  }

}
