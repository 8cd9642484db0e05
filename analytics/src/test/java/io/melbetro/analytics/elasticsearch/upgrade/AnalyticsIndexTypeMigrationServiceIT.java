/*
 * Runs AnalyticsIndexTypeMigrationService against a live search cluster and checks that migrate
 * gives the older weekly analytics indices the id types of the newest one, while every index name,
 * document and the alias stay as they were. Each test starts from the cluster that setUp builds.
 * Two older weeks type userId and spaceId as long, and the newest week, the write index, types
 * them as keyword; all three sit behind one alias. The service reaches the cluster only through a
 * Mockito spy of the real storage, so tests can wrap chosen requests to make them fail, change
 * their body or alter the cluster in between. That is how they imitate stopped runs, timeouts and
 * another run taking the lock over. The private helpers send raw HTTP with their own client, so
 * the state they assert is read past the spy and its stubs.
 */
package io.melbetro.analytics.elasticsearch.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import io.melbetro.analytics.elasticsearch.AbstractElasticsearchIT;
import io.melbetro.analytics.elasticsearch.model.AnalyticsMigrationRunningException;
import io.melbetro.analytics.elasticsearch.model.ElasticsearchResponse;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchConfiguration;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpRequest.Builder;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.exoplatform.services.listener.ListenerService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class AnalyticsIndexTypeMigrationServiceIT extends AbstractElasticsearchIT { // NOSONAR

  /**
   * Every index, alias, template and lock name below is built from this prefix, which is how
   * cleanCluster finds and deletes what a test leaves.
   */
  private static final String PREFIX = "it_analytics_migration"; // NOSONAR

  /**
   * The stubbed configuration hands this alias to the service. Every weekly index is put behind
   * it, so counts and groupings over it read all weeks at once.
   */
  private static final String ALIAS = PREFIX + "_alias";

  /**
   * The template matches any index whose name starts with the prefix and puts it behind the alias
   * as the write index. Copies and the lock start with migration- and so fall outside it.
   */
  private static final String TEMPLATE = PREFIX + "_template";

  // The weekly indices: the two older ones type the ids as numbers, the newest
  // one, the write index of the alias, types them as keywords.
  private static final String OLDEST_INDEX = PREFIX + "_2020-01-02"; // NOSONAR
  private static final String OLD_INDEX    = PREFIX + "_2020-01-09"; // NOSONAR
  private static final String NEWEST_INDEX = PREFIX + "_2020-01-16"; // NOSONAR

  // The index of the week after the newest one.
  private static final String NEXT_INDEX = PREFIX + "_2020-01-23"; // NOSONAR

  // The index holding the lock of a migration run.
  private static final String LOCK = "migration-" + PREFIX + "-lock";

  // An index that carries the prefix but no weekly date.
  private static final String OTHER_INDEX = PREFIX + "_zzz"; // NOSONAR

  // The copies the migration makes, named after the index they replace.
  private static final String COPIES = "migration-" + PREFIX + "_*";

  // The copies of the two older indices.
  private static final String OLD_COPY    = "migration-" + OLD_INDEX;
  /**
   * COPIES matches both copy names and no index that setUp creates, so an empty answer for it
   * means every copy is gone.
   */
  private static final String OLDEST_COPY = "migration-" + OLDEST_INDEX;

  /**
   * This client is separate from the one the storage uses, so the checks and the cluster changes a
   * test makes are never recorded by the spy. The five-second connect timeout keeps an unreachable
   * cluster from stalling a test.
   */
  private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

  /**
   * Stubbed in setUp with the cluster URL, prefix, alias and template mapping, which both the
   * storage and the service read from it.
   */
  @Mock
  private ElasticsearchConfiguration configuration;

  /**
   * Handed to the storage through its field; no test stubs or checks it.
   */
  @Mock
  private ListenerService listenerService;

  /**
   * A spy around a real storage: any call left unstubbed reaches the cluster, while the doAnswer
   * stubs in tests wrap one request and usually still call callRealMethod before or after a change
   * of their own.
   */
  private ElasticsearchAnalyticsStorage storage;

  /**
   * Built directly, with its collaborators set by reflection, so each test gets a fresh service
   * bound to the spy.
   */
  private AnalyticsIndexTypeMigrationService migrationService;

  /**
   * Order matters here. The configuration is stubbed before the storage and service read it, and
   * the cluster is cleaned before anything is created. The template is put only after the older
   * indices exist, so the newest index is the only one setUp creates while the template is in
   * place.
   */
  @BeforeEach
  void setUp() throws Exception {
    // The same URL goes to the storage through the configuration and to send, so the service and
    // the checks hit one cluster.
    String url = elasticsearchUrl();
    when(configuration.getUrlClient()).thenReturn(url);
    when(configuration.getIndexPrefix()).thenReturn(PREFIX);
    when(configuration.getIndexAlias()).thenReturn(ALIAS);
    // The template mapping names timestamp, userId, spaceId and operation but not rank, so rank is
    // the field the tests use for a field the template leaves out.
    when(configuration.getIndexTemplateMapping()).thenReturn("""
        {"template":{"mappings":{"properties":{
          "timestamp":{"type":"date","format":"epoch_millis"},
          "userId":{"type":"keyword"},"spaceId":{"type":"keyword"},"operation":{"type":"keyword"}}}}}
        """);

    // Mockito's spy is a copy of the instance, so the fields are set on the spy itself, which is
    // the object whose fields the calls run against.
    storage = spy(new ElasticsearchAnalyticsStorage());
    ReflectionTestUtils.setField(storage, "elasticsearchConfiguration", configuration);
    ReflectionTestUtils.setField(storage, "listenerService", listenerService);
    // httpClient is not declared in this class, so it is the base class's client; the storage
    // sends every request of the service through it.
    ReflectionTestUtils.setField(storage, "httpClient", httpClient);
    migrationService = new AnalyticsIndexTypeMigrationService();
    ReflectionTestUtils.setField(migrationService, "storage", storage);
    ReflectionTestUtils.setField(migrationService, "configuration", configuration);
    // Set to 50 ms so that polling inside the service turns over quickly during a test.
    ReflectionTestUtils.setField(migrationService, "taskPollPeriodMs", 50L);

    // Clears what an earlier test may have left, the lock and copies included, so every test
    // starts from the same cluster.
    cleanCluster();

    // The older weeks type both ids and rank as long, have one shard and no replica, and are
    // behind the alias without being its write index.
    createIndex(OLDEST_INDEX, "long", "long", false);
    createIndex(OLD_INDEX, "long", "long", false);
    // Events of the older weeks: space 1 with user 7, space 2 with user 7, and space 1 with user
    // 8. With the newest week's spaces 1 and 3 the alias holds five events, three spaces and two
    // users.
    index(OLDEST_INDEX, "1", event(1000, 1, 7, 15));
    index(OLD_INDEX, "2", event(2000, 2, 7, 15));
    index(OLD_INDEX, "3", event(3000, 1, 8, 15));

    // Because it is put after the older indices exist, it reaches only the newest index and any
    // index a test later creates under the prefix, such as NEXT_INDEX or OTHER_INDEX.
    HttpResponse<String> template = send("PUT", "/_index_template/" + TEMPLATE, """
        {"index_patterns":["%s*"],"template":{"aliases":{"%s":{"is_write_index":true}}}}
        """.formatted(PREFIX, ALIAS));
    // The message supplier prints the cluster's answer only when the status is not the expected
    // one.
    assertEquals(200, template.statusCode(), template::body);

    // The newest week is the write index and the reference whose types the migration takes:
    // keyword ids, long rank.
    createIndex(NEWEST_INDEX, "keyword", "long", true);
    // The same ids as strings: space "1" and user "7" equal the numeric 1 and 7 of the older weeks
    // in value but not in type.
    index(NEWEST_INDEX, "4", event(4000, "1", "7", 15));
    index(NEWEST_INDEX, "5", event(5000, "3", "8", 15));
    // Makes the five events visible to counts and searches before the test body runs.
    refresh();
  }

  /**
   * Cleans again so that a failing test leaves no lock, copy or template to the next one.
   */
  @AfterEach
  void tearDown() throws Exception {
    cleanCluster();
  }

  /**
   * spacesOfThePlainGrouping also requires a 200 answer with no failed shard, so this holds only
   * if the cluster groups over the mixed types without error and lists fewer than the three
   * spaces.
   */
  @Test
  @Disabled("The stand-in search engine answers this grouping with 500, \"existed as two different types in two different indices\", where the engine it was written for answers 200 with no failed shard")
  void theEngineAnswersAPlainGroupingFromTheIndicesOfOneTypeWithNoFailedShard() throws Exception {
    // While the older indices type spaceId as a number and the newest one as a
    // keyword, a plain grouping on the space does not list every space.
    assertTrue(spacesOfThePlainGrouping() < 3, "the three spaces are not all listed by the plain request");
  }

  /**
   * Users 7 and 8 appear as numbers in the older weeks and as strings in the newest one. The
   * cardinality over the alias therefore sees 7, 8, "7" and "8": four values for two users.
   */
  @Test
  void theEngineCountsAUserOfBothTypesMoreThanOnceWithNoFailedShard() throws Exception {
    // While the ids have two types, a distinct count counts each user once per
    // type, with no failed shard.
    assertEquals(4,
                 usersOfThePlainDistinctCount(),
                 "each of the two users is counted once per type by the plain request");
  }

  /**
   * The main path: migrate returns the names of the indices it could not migrate, here none, and
   * afterwards the newest index counts as typed like the template.
   */
  @Test
  void theOlderIndicesTakeTheTypesOfTheNewestOneAndKeepTheirNameAndDocuments() throws Exception {
    // Each older index is copied under `migration-<name>` with the types of the
    // newest one, and the copy then takes the name of the index it replaces.
    List<String> failedIndices = migrationService.migrate();

    assertEquals(List.of(), failedIndices);
    assertTrue(migrationService.isNewestIndexTypedAsTheTemplate());
    // Waiting up to thirty seconds for green checks that every shard of the lock index the run
    // used is assigned.
    HttpResponse<String> health = send("GET", "/_cluster/health/" + LOCK + "?wait_for_status=green&timeout=30s", null);
    assertEquals(200, health.statusCode(), health::body);
    assertEquals("green", new JSONObject(health.body()).getString("status"));

    // The older indices take the types of the newest one and keep their name.
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    // An empty answer for COPIES shows that each older week went back under its own name and left
    // no copy behind.
    assertEquals(Set.of(), indices("/" + COPIES));
    for (String index : List.of(OLDEST_INDEX, OLD_INDEX)) {
      // The template names both ids, so both become keyword, while rank keeps its long type.
      assertEquals("keyword", fieldType(index, "spaceId"), index);
      assertEquals("keyword", fieldType(index, "userId"), index);
      assertEquals("long", fieldType(index, "rank"), index);
      assertFalse(indexSettings(index).has("refresh_interval"), "the migrated index is refreshed as any other");
    }

    // No event was missed and every space is listed by a plain grouping.
    refresh();
    assertEquals(1, count(OLDEST_INDEX));
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
    // With one type for spaceId across all weeks the grouping lists spaces 1, 2 and 3, and the
    // distinct count finds users 7 and 8 once each.
    assertEquals(3, spacesOfThePlainGrouping());
    assertEquals(2, usersOfThePlainDistinctCount());

    // The migrated indices still accept writes.
    index(OLD_INDEX, "6", event(6000, 4, 8, 15));
    refresh();
    assertEquals(3, count(OLD_INDEX));
  }

  @Test
  void anIndexThatAlreadyHasTheTypesOfTheNewestOneIsLeftAsItIs() throws Exception {
    // A second run finds every index typed as the newest one and changes
    // nothing.
    migrationService.migrate();

    // A uuid changes whenever an index is deleted and created again, so equal uuids before and
    // after the second run show that no index was rebuilt.
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");
    String newestIndexId = indexSettings(NEWEST_INDEX).getString("uuid");

    assertEquals(List.of(), migrationService.migrate());

    assertEquals(oldestIndexId, indexSettings(OLDEST_INDEX).getString("uuid"));
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"));
    assertEquals(newestIndexId, indexSettings(NEWEST_INDEX).getString("uuid"));
  }

  /**
   * The hand-made copy maps only the two ids and holds one of the two events of OLD_INDEX, the
   * state a reindex stopped halfway leaves.
   */
  @Test
  void anUnfinishedCopyIsDeletedAndMadeAgain() throws Exception {
    // A copy that does not hold every event of its index is left by an
    // interrupted run: it is deleted and made again from the original index.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    refresh();
    // The copy is outside the alias, so the alias still counts five, with event 2 counted once.
    assertEquals(5, count(ALIAS), "the copy that fills is not behind the alias");

    assertEquals(List.of(), migrationService.migrate());
    refresh();

    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals("long",
                 fieldType(OLD_INDEX, "rank"),
                 "the copy made again has the mappings of the original");
    // Two events under the old name and five in the alias: the copy made again holds both events
    // of the original and none twice.
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
    assertEquals(3, spacesOfThePlainGrouping());
  }

  /**
   * Here the run is taken to have stopped after its first exchange: a full copy with both events
   * and the template's types stands behind the alias in place of the original.
   */
  @Test
  void aCopyThatTookThePlaceOfItsOriginalTakesItsName() throws Exception {
    // A run interrupted once the copy replaced its original behind the alias is
    // finished by the next run rather than made again.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"},"rank":{"type":"long"},
           "timestamp":{"type":"date","format":"epoch_millis"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    index(OLD_COPY, "3", event(3000, 1, 8, 15));
    // One _aliases request adds the copy and, through remove_index, deletes the original in the
    // same atomic step, so the alias never drops or doubles the week.
    HttpResponse<String> swap = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
        """.formatted(OLD_COPY, ALIAS, OLD_INDEX));
    assertEquals(200, swap.statusCode(), swap::body);
    refresh();

    assertEquals(List.of(), migrationService.migrate());
    refresh();

    // The next run finishes the move: the original's name is back behind the alias and the copy is
    // gone.
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
    assertEquals(3, spacesOfThePlainGrouping());
  }

  @Test
  void aCopyStillRunningInTheEngineIsCancelledBeforeItsCopyIsDeletedAndMadeAgain() throws Exception {
    // The reindex task of an interrupted run may still fill its copy: it is
    // cancelled before the copy is deleted. One document per second keeps the
    // task running long enough.
    for (int i = 10; i < 40; i++) {
      // Thirty events with ids 10 to 39 raise OLD_INDEX from 2 to 32 events, which is why the run
      // ends with 32 in that index and 35 in the alias.
      index(OLD_INDEX, String.valueOf(i), event(1000 + i, 2, 7, 15));
    }
    refresh();

    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    // wait_for_completion=false makes the cluster start the task and answer at once, leaving the
    // reindex running in the background; batches of one at one request per second copy about one
    // event a second.
    HttpResponse<String> running = send("POST", "/_reindex?wait_for_completion=false&requests_per_second=1", """
        {"source":{"index":"%s","size":1},"dest":{"index":"%s"}}
        """.formatted(OLD_INDEX, OLD_COPY));
    assertEquals(200, running.statusCode(), running::body);
    // runningCopies counts reindex tasks whose description names the copy, so 1 proves that the
    // task is alive when migrate starts.
    assertEquals(1, runningCopies(), "the copy of the stopped run is running in the engine");

    assertEquals(List.of(), migrationService.migrate());

    // Zero after the run shows the task no longer runs, so it cannot go on filling the copy that
    // was rebuilt.
    assertEquals(0, runningCopies());
    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(32, count(OLD_INDEX));
    assertEquals(35, count(ALIAS));
  }

  /**
   * The state of a run stopped while cloning: the copy holds the alias and both events, the
   * original is deleted, and a clone under the original name holding one event is also behind the
   * alias.
   */
  @Test
  void anUnfinishedCloneIsDeletedAndMadeAgainFromTheCopyThatHasTheAlias() throws Exception {
    // A clone that does not hold every event of the copy is deleted and made
    // again from the copy that has the alias.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"},"rank":{"type":"long"},
           "timestamp":{"type":"date","format":"epoch_millis"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    index(OLD_COPY, "3", event(3000, 1, 8, 15));
    HttpResponse<String> swap = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
        """.formatted(OLD_COPY, ALIAS, OLD_INDEX));
    assertEquals(200, swap.statusCode(), swap::body);
    HttpResponse<String> clone = send("PUT", "/" + OLD_INDEX, """
        {"aliases":{"%s":{"is_write_index":false}},
         "settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """.formatted(ALIAS));
    assertEquals(200, clone.statusCode(), clone::body);
    index(OLD_INDEX, "2", event(2000, 2, 7, 15));
    refresh();
    // Kept to show that the clone is rebuilt: its uuid after the run must differ.
    String unfinishedCloneId = indexSettings(OLD_INDEX).getString("uuid");

    assertEquals(List.of(), migrationService.migrate());
    refresh();

    assertNotEquals(unfinishedCloneId, indexSettings(OLD_INDEX).getString("uuid"));
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
    assertEquals(3, spacesOfThePlainGrouping());
  }

  @Test
  void anIndexWhoseCopyDoesNotHoldEveryDocumentIsLeftAsItIsAndTheOthersAreMigrated() throws Exception {
    // The copy of the old index is limited to one document: the index is left
    // as it is and reported as failed, while the other indices are migrated.
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");
    // The stub rewrites the reindex body in place through getRawArguments before callRealMethod,
    // so the real storage sends max_docs 1 and the copy of OLD_INDEX ends with one of its two
    // events.
    doAnswer(invocation -> {
      String content = invocation.getArgument(1);
      // Matching the quoted copy name picks out the reindex into OLD_COPY and leaves the oldest
      // week's reindex as it is.
      if (content.contains("\"" + OLD_COPY + "\"")) {
        invocation.getRawArguments()[1] = new JSONObject(content).put("max_docs", 1).toString();
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_reindex"), any());

    List<String> failedIndices = migrationService.migrate();

    // The short copy makes migrate report OLD_INDEX. The original keeps its uuid and long ids, the
    // short copy is deleted, and the oldest week still migrates.
    assertEquals(List.of(OLD_INDEX), failedIndices);
    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"), "the index that failed is the original one");
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(2, count(OLD_INDEX));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aCloneThatDoesNotHoldEveryDocumentLeavesTheAliasToTheCopyAndTheNextRunClonesItAgain() throws Exception {
    // The second count of the old index, the one of its clone, misses a
    // document: the clone is deleted, the copy keeps the alias and the next run
    // clones it again.
    AtomicInteger counts = new AtomicInteger();
    // The first OLD_INDEX/_count call counts the original (2). The second counts the clone made
    // under the same name, which this stub answers as 1, so the clone looks short.
    doAnswer(invocation -> {
      ElasticsearchResponse response = (ElasticsearchResponse) invocation.callRealMethod();
      return counts.incrementAndGet() == 2 ? new ElasticsearchResponse("{\"count\":1}", 200) : response;
    }).when(storage)
         .sendGetRequest(OLD_INDEX + "/_count");

    // OLD_INDEX is reported as failed, yet the week is still served, now by the copy.
    assertEquals(List.of(OLD_INDEX), migrationService.migrate());
    refresh();
    // After the failed clone the alias holds OLDEST_INDEX, OLD_COPY and NEWEST_INDEX, with five
    // events and three spaces as before.
    assertEquals(Set.of(OLDEST_INDEX, OLD_COPY, NEWEST_INDEX), indices("/_alias/" + ALIAS), "the copy keeps the alias");
    assertEquals(404, send("GET", "/" + OLD_INDEX, null).statusCode(), "the clone that cannot be used is deleted");
    assertEquals(5, count(ALIAS));
    assertEquals(3, spacesOfThePlainGrouping());

    // The stub stays in place but alters only its second call, so the next run's counts are real
    // and the copy is cloned again.
    assertEquals(List.of(), migrationService.migrate());
    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
  }

  @Test
  void nothingIsMigratedWhileTheNewestIndexHoldsTheIdsAsNumbersAndTheOlderOnesAreOnceAnIndexOfTheTemplateIsTheNewest()
      throws Exception {
    // While the newest index types the ids as numbers, the older indices are
    // not migrated and the migration is not complete.
    HttpResponse<String> deleted = send("DELETE", "/" + NEWEST_INDEX, null);
    // Deleting the newest week and creating it again with long ids leaves every week numeric, so
    // the reference no longer has keyword ids.
    assertEquals(200, deleted.statusCode(), deleted::body);
    createIndex(NEWEST_INDEX, "long", "long", true);
    index(NEWEST_INDEX, "4", event(4000, 1, 7, 15));
    index(NEWEST_INDEX, "5", event(5000, 3, 8, 15));
    refresh();
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");

    // The run fails nothing and changes nothing: the older uuids stay the same and
    // isNewestIndexTypedAsTheTemplate is false.
    assertEquals(List.of(), migrationService.migrate());

    assertFalse(migrationService.isNewestIndexTypedAsTheTemplate(), "the migration is not complete");
    assertEquals(oldestIndexId, indexSettings(OLDEST_INDEX).getString("uuid"));
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"));
    assertEquals(3, spacesOfThePlainGrouping(), "every index holds the ids as numbers: the plain grouping reads them all");

    // Once an index typed as the template is the newest one, the older ones are
    // migrated.
    HttpResponse<String> notWritten = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}}]}
        """.formatted(NEWEST_INDEX, ALIAS));
    // The add action with is_write_index false takes the write flag off NEWEST_INDEX, since an
    // alias has a single write index and NEXT_INDEX is created with the flag on.
    assertEquals(200, notWritten.statusCode(), notWritten::body);
    createIndex(NEXT_INDEX, "keyword", "long", true);
    index(NEXT_INDEX, "6", event(6000, "4", "7", 15));
    refresh();

    // NEXT_INDEX, with keyword ids, is now the newest week, so the former newest week is migrated
    // together with the two older ones.
    assertEquals(List.of(), migrationService.migrate());

    assertTrue(migrationService.isNewestIndexTypedAsTheTemplate());
    refresh();
    for (String index : List.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX)) {
      assertEquals("keyword", fieldType(index, "spaceId"), index);
    }
    assertEquals(6, count(ALIAS));
    // Six events and four spaces, 1 to 4, now listed by one plain grouping.
    assertEquals(4, spacesOfThePlainGrouping());
  }

  @Test
  void aPlatformWithNoAnalyticsIndexHasNothingToMigrateAndItsMigrationIsComplete() throws Exception {
    // With no analytics index there is nothing to migrate, and the migration
    // counts as complete.
    cleanCluster();

    // cleanCluster also removes the template and the lock, so the run finds no weekly index to
    // read or migrate.
    assertEquals(List.of(), migrationService.migrate());

    assertTrue(migrationService.isNewestIndexTypedAsTheTemplate());
    assertEquals(Set.of(), indices("/" + PREFIX + "_*"));
    assertEquals(Set.of(), indices("/" + COPIES));
  }

  @Test
  void anIndexThatCannotBeReadAgainAtItsTurnIsLeftAsItIsAndTheOthersAreMigrated() throws Exception {
    // The alias cannot be read at the turn of the oldest index: that index is
    // left as it is and reported as failed, the other ones are migrated.
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    AtomicBoolean failed = new AtomicBoolean();
    doAnswer(invocation -> {
      // compareAndSet makes only the first call fail and lets every later call reach the cluster.
      if (failed.compareAndSet(false, true)) {
        throw new IllegalStateException("The engine does not answer");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest("_alias/" + ALIAS);

    List<String> failedIndices = migrationService.migrate();

    // Only the first read of the alias throws and only the oldest week is reported, so that read
    // belongs to the oldest week's turn and the later weeks read the alias normally.
    assertEquals(List.of(OLDEST_INDEX), failedIndices);
    refresh();
    assertEquals(oldestIndexId, indexSettings(OLDEST_INDEX).getString("uuid"), "the index that failed is the original one");
    assertEquals("long", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aRunDoesNothingWhileAnotherOneHoldsTheLock() throws Exception {
    // Only one run holds the lock at a time. A refused run is told after how
    // long the lock can be taken over if it is not renewed.
    lock(System.currentTimeMillis());
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");

    AnalyticsMigrationRunningException refusal =
                                               assertThrows(AnalyticsMigrationRunningException.class,
                                                            () -> migrationService.migrate());
    // With the lock written a moment ago, the bounds expect the time left before it can be taken
    // over to be more than nine and at most ten minutes.
    long retryAfterMs = refusal.getRetryAfterMs();
    assertTrue(retryAfterMs > 9 * 60 * 1000 && retryAfterMs <= 10 * 60 * 1000,
               "the refusal tells after how long a lock left by a stopped run can be taken over: " + retryAfterMs);
    assertEquals(oldestIndexId, indexSettings(OLDEST_INDEX).getString("uuid"));
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"));
    assertEquals(Set.of(), indices("/" + COPIES));
    // The refused run neither deleted nor overwrote the lock document of the other run.
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aLockThatWasNotRenewedIsTakenOverAndReleasedAtTheEndOfTheRun() throws Exception {
    // A lock not renewed for ten minutes is taken over, and released once the
    // run ends.
    lock(System.currentTimeMillis() - AnalyticsIndexTypeMigrationService.LOCK_EXPIRY_MS - 1_000);

    // The lock was written LOCK_EXPIRY_MS plus one second ago, so it counts as expired and the run
    // takes it over and migrates both older weeks.
    assertEquals(List.of(), migrationService.migrate());

    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(404,
                 send("GET", "/" + LOCK + "/_doc/run", null).statusCode(),
                 "the lock is released");
    // A second run finds nothing left to migrate.
    assertEquals(List.of(), migrationService.migrate());
  }

  @Test
  void aLockTakenOverByAnotherRunBetweenItsReadAndItsWriteIsLeftToThatRun() throws Exception {
    // Another run takes the lock over between the read of this run and its
    // write: this run stops and leaves the lock to the other one.
    lock(System.currentTimeMillis() - AnalyticsIndexTypeMigrationService.LOCK_EXPIRY_MS - 1_000);
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");
    // The stub lets the real read of the lock happen, then overwrites the lock with a fresh
    // timestamp before the run writes its own.
    doAnswer(invocation -> {
      Object read = invocation.callRealMethod();
      HttpResponse<String> takenOver = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
          {"timestamp":%s}
          """.formatted(System.currentTimeMillis()));
      assertEquals(200, takenOver.statusCode(), takenOver::body);
      return read;
    }).when(storage)
         .sendGetRequest(LOCK + "/_doc/run", false);

    // The run refuses and no index is changed.
    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"));
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aLockReleasedBetweenItsConflictAndItsReadIsTaken() throws Exception {
    // The lock is released between the conflict of this run and its read: the
    // run takes it.
    lock(System.currentTimeMillis());
    // The lock is live, so the run's first attempt conflicts; the stub deletes the lock just
    // before the read that follows, and that read finds no lock.
    doAnswer(invocation -> {
      HttpResponse<String> released = send("DELETE", "/" + LOCK + "/_doc/run?refresh=true", null);
      assertEquals(200, released.statusCode(), released::body);
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(LOCK + "/_doc/run", false);

    // Having got the lock after all, the run migrates and then releases it.
    assertEquals(List.of(), migrationService.migrate());

    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(404, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock is released");
  }

  @Test
  void aRunWhoseLockIsTakenOverStopsAtItsNextRenewalAndLeavesTheLockToTheOtherRun() throws Exception {
    // The lock is taken over while the first copy is made: the run stops at its
    // next renewal and leaves its copy and the lock to the other run.
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");
    AtomicBoolean takenOver = new AtomicBoolean();
    // The lock is overwritten at the first reindex, which belongs to the oldest week; the run
    // stops at its next renewal.
    doAnswer(invocation -> {
      if (takenOver.compareAndSet(false, true)) {
        HttpResponse<String> written = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
            {"timestamp":%s}
            """.formatted(System.currentTimeMillis()));
        assertEquals(200, written.statusCode(), written::body);
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_reindex"), any());

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    refresh();
    // The oldest week stops with its copy made and its original in place, and the old week never
    // starts, so both keep long ids and the alias still counts five.
    assertEquals(oldestIndexId,
                 indexSettings(OLDEST_INDEX).getString("uuid"),
                 "the week in progress is not deleted");
    assertEquals("long", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(OLDEST_COPY),
                 indices("/" + COPIES),
                 "its copy is left to the other run");
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"), "the next week was not started");
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aRunWhoseLockIsTakenOverBeforeItResumesACopyLeavesThatCopy() throws Exception {
    // The lock is taken over once the copies are listed: the run leaves the
    // copy to the other run.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    refresh();
    // The real listing of the copies runs first and the lock is taken over right after, so the run
    // has already seen OLD_COPY when it loses the lock.
    doAnswer(invocation -> {
      Object listed = invocation.callRealMethod();
      HttpResponse<String> written = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
          {"timestamp":%s}
          """.formatted(System.currentTimeMillis()));
      assertEquals(200, written.statusCode(), written::body);
      return listed;
    }).when(storage)
         .sendGetRequest(COPIES + "?allow_no_indices=true&ignore_unavailable=true");

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    assertEquals(200, send("GET", "/" + OLD_COPY, null).statusCode(), "the copy of the other run is left");
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aRunWhoseLockIsTakenOverWhileItCancelsACopyLeavesThatCopy() throws Exception {
    // The lock is taken over while the running copy is cancelled: the copy is
    // not deleted.
    for (int i = 10; i < 40; i++) {
      index(OLD_INDEX, String.valueOf(i), event(1000 + i, 2, 7, 15));
    }
    refresh();
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    HttpResponse<String> runningCopy = send("POST", "/_reindex?wait_for_completion=false&requests_per_second=1", """
        {"source":{"index":"%s","size":1},"dest":{"index":"%s"}}
        """.formatted(OLD_INDEX, OLD_COPY));
    assertEquals(200, runningCopy.statusCode(), runningCopy::body);
    AtomicBoolean takenOver = new AtomicBoolean();
    // The lock changes at the first _tasks request, sent while the running reindex into the copy
    // is cancelled, and the copy that task fills must survive.
    doAnswer(invocation -> {
      if (takenOver.compareAndSet(false, true)) {
        HttpResponse<String> written = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
            {"timestamp":%s}
            """.formatted(System.currentTimeMillis()));
        assertEquals(200, written.statusCode(), written::body);
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_tasks/"), any());

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    assertEquals(200, send("GET", "/" + OLD_COPY, null).statusCode(), "the copy is not deleted");
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aRunWhoseLockIsTakenOverBeforeItDeletesAnUnfinishedCopyLeavesThatCopy() throws Exception {
    // The lock is taken over while a copy that misses documents is made: the
    // copy is left to the other run.
    doAnswer(invocation -> {
      // For the reindex into OLD_COPY the stub both caps it at one event and takes the lock over,
      // so the run ends up with a short copy after it has lost the lock.
      String content = invocation.getArgument(1);
      if (content.contains("\"" + OLD_COPY + "\"")) {
        invocation.getRawArguments()[1] = new JSONObject(content).put("max_docs", 1).toString();
        HttpResponse<String> written = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
            {"timestamp":%s}
            """.formatted(System.currentTimeMillis()));
        assertEquals(200, written.statusCode(), written::body);
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_reindex"), any());

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    assertEquals(200, send("GET", "/" + OLD_COPY, null).statusCode(), "the copy is not deleted");
    assertEquals("long", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aRunWhoseLockIsTakenOverWhileACloneIsMadeLeavesTheAliasToTheCopy() throws Exception {
    // The lock is taken over while a clone is made: the copy keeps the alias.
    AtomicBoolean takenOver = new AtomicBoolean();
    // The first _clone request belongs to the oldest week, and the lock is taken over just before
    // it reaches the cluster.
    doAnswer(invocation -> {
      if (takenOver.compareAndSet(false, true)) {
        takeLockOver();
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(contains("/_clone/"), any());

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    refresh();
    // The clone request is still sent, but the run stops before its last exchange, so OLDEST_COPY
    // keeps the alias in place of the oldest week and the count stays five.
    assertEquals(Set.of(OLDEST_COPY, OLD_INDEX, NEWEST_INDEX),
                 indices("/_alias/" + ALIAS),
                 "the copy is not deleted: the last exchange is left to the other run");
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aRunWhoseLockIsTakenOverBeforeItDeletesAnUnfinishedCloneLeavesThatClone() throws Exception {
    // The lock is taken over once an unfinished clone is read: the clone is
    // left as it is.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"},"rank":{"type":"long"},
           "timestamp":{"type":"date","format":"epoch_millis"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    index(OLD_COPY, "3", event(3000, 1, 8, 15));
    HttpResponse<String> swap = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
        """.formatted(OLD_COPY, ALIAS, OLD_INDEX));
    assertEquals(200, swap.statusCode(), swap::body);
    // Between the two exchanges: the copy holds the alias and both events, the original is gone,
    // and an empty keyword index under the original name, taken out of the alias below, stands for
    // an unfinished clone.
    createIndex(OLD_INDEX, "keyword", "long", false);
    HttpResponse<String> noAlias = send("POST", "/_aliases", """
        {"actions":[{"remove":{"index":"%s","alias":"%s"}}]}
        """.formatted(OLD_INDEX, ALIAS));
    assertEquals(200, noAlias.statusCode(), noAlias::body);
    refresh();
    String cloneId = indexSettings(OLD_INDEX).getString("uuid");
    AtomicBoolean takenOver = new AtomicBoolean();
    // The lock is taken over just after the run reads that clone, before it deletes anything.
    doAnswer(invocation -> {
      Object read = invocation.callRealMethod();
      if (takenOver.compareAndSet(false, true)) {
        takeLockOver();
      }
      return read;
    }).when(storage)
         .sendGetRequest(OLD_INDEX + "?allow_no_indices=true&ignore_unavailable=true");

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    // Confirms that the run did read the clone, so the kept uuid does not come from a run that
    // never got that far.
    assertTrue(takenOver.get());
    assertEquals(cloneId, indexSettings(OLD_INDEX).getString("uuid"), "the clone is not deleted");
    assertEquals(Set.of(OLDEST_INDEX, OLD_COPY, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
  }

  @Test
  void aRunWhoseLockIsTakenOverBeforeItDeletesAnUnusableCloneLeavesThatClone() throws Exception {
    // The lock is taken over while the clone is counted: the clone is not
    // deleted.
    AtomicInteger counts = new AtomicInteger();
    // The first OLDEST_INDEX/_count is the original's. At the second, the clone's, the lock is
    // taken over and the count fails.
    doAnswer(invocation -> {
      if (counts.incrementAndGet() == 2) {
        takeLockOver();
        throw new IllegalStateException("The count of the clone fails");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(OLDEST_INDEX + "/_count");

    assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());

    refresh();
    assertEquals(200, send("GET", "/" + OLDEST_INDEX, null).statusCode(), "the clone is not deleted");
    // The copy keeps the alias in place of the oldest week, the clone stays outside it, and the
    // alias still counts five events.
    assertEquals(Set.of(OLDEST_COPY, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is left");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aRunWhoseLockIsTakenOverAfterItsLastRenewalDoesNotReleaseTheLockOfTheOtherRun() throws Exception {
    // The lock is taken over after the last exchange of aliases: the run does
    // not release the lock of the other run.
    AtomicInteger exchanges = new AtomicInteger();
    // Each older week makes two exchanges, the copy in place of the original and then the clone in
    // place of the copy, so the fourth is the last; the lock is taken over right after it.
    doAnswer(invocation -> {
      Object exchanged = invocation.callRealMethod();
      if (exchanges.incrementAndGet() == 4) {
        takeLockOver();
      }
      return exchanged;
    }).when(storage)
         .sendPostRequest(eq("_aliases"), any());

    // The work is done, so migrate returns normally, yet the lock left in the cluster is the other
    // run's.
    assertEquals(List.of(), migrationService.migrate());

    assertEquals(4, exchanges.get());
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock of the other run is not released");
  }

  @Test
  void aCopyTheEngineDoesNotAnswerForWhenItIsResumedIsKeptAndTheOthersAreMigrated() throws Exception {
    // The engine does not answer when a copy is resumed: the copy and its index
    // are kept for the next run, the other indices are migrated.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    refresh();
    String copyId = indexSettings(OLD_COPY).getString("uuid");
    String oldIndexId = indexSettings(OLD_INDEX).getString("uuid");
    AtomicBoolean failed = new AtomicBoolean();
    // The first read of OLD_COPY by name times out and later reads go through.
    doAnswer(invocation -> {
      if (failed.compareAndSet(false, true)) {
        throw new SocketTimeoutException("Read timed out");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(OLD_COPY + "?allow_no_indices=true&ignore_unavailable=true");

    // The timeout makes migrate report OLD_INDEX and keep both the copy and its original, while
    // the oldest week migrates and the lock is released.
    assertEquals(List.of(OLD_INDEX), migrationService.migrate());

    refresh();
    assertTrue(failed.get());
    assertEquals(copyId, indexSettings(OLD_COPY).getString("uuid"), "the copy is kept");
    assertEquals(oldIndexId, indexSettings(OLD_INDEX).getString("uuid"), "its index is left to the next start");
    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals(404, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock is released");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aSecondRunInTheSameServerIsRefusedAndLeavesTheFirstOneItsLock() throws Exception {
    // A second run in the same server is refused before it sends any request.
    AtomicBoolean second = new AtomicBoolean();
    // During the first reindex the answer calls migrate again on the same service and thread. The
    // spy's recorded calls are counted before and after, and equal counts show the refusal sent no
    // request.
    doAnswer(invocation -> {
      if (second.compareAndSet(false, true)) {
        int requests = mockingDetails(storage).getInvocations().size();
        assertThrows(AnalyticsMigrationRunningException.class, () -> migrationService.migrate());
        assertEquals(requests,
                     mockingDetails(storage).getInvocations().size(),
                     "the second run is refused before it sends a request, the read of the lock included");
        assertEquals(200, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the first run keeps its lock");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_reindex"), any());

    // The first run carries on after the refusal and ends normally.
    assertEquals(List.of(), migrationService.migrate());

    assertTrue(second.get());
    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(404, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock is released");
    assertEquals(List.of(), migrationService.migrate());
  }

  @Test
  void aCopyThatTookTheAliasSinceTheCopiesWereListedIsNotDeleted() throws Exception {
    // A copy that takes the alias once the copies are listed is finished, not
    // deleted.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"},"rank":{"type":"long"},
           "timestamp":{"type":"date","format":"epoch_millis"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    index(OLD_COPY, "3", event(3000, 1, 8, 15));
    refresh();
    // The copies are listed while OLD_COPY is outside the alias. Right after the listing the stub
    // swaps the alias to it and deletes the original, so the copy becomes the only holder of its
    // week.
    doAnswer(invocation -> {
      Object listed = invocation.callRealMethod();
      HttpResponse<String> swap = send("POST", "/_aliases", """
          {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
          """.formatted(OLD_COPY, ALIAS, OLD_INDEX));
      assertEquals(200, swap.statusCode(), swap::body);
      return listed;
    }).when(storage)
         .sendGetRequest(COPIES + "?allow_no_indices=true&ignore_unavailable=true");

    assertEquals(List.of(), migrationService.migrate());

    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(2, count(OLD_INDEX), "the week the copy held is kept");
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aFieldTheTemplateDoesNotNameKeepsItsTypeWhateverTheNewestIndexGivesIt() throws Exception {
    // Only the fields the template names take the types of the newest index.
    HttpResponse<String> deleted = send("DELETE", "/" + NEWEST_INDEX, null);
    assertEquals(200, deleted.statusCode(), deleted::body);
    // The newest week types rank as keyword too, which the template does not name.
    createIndex(NEWEST_INDEX, "keyword", "keyword", true);
    index(NEWEST_INDEX, "4", event(4000, "1", "7", "15"));
    index(NEWEST_INDEX, "5", event(5000, "3", "8", "15"));
    refresh();

    assertEquals(List.of(), migrationService.migrate());

    refresh();
    for (String index : List.of(OLDEST_INDEX, OLD_INDEX)) {
      assertEquals("keyword", fieldType(index, "spaceId"), index);
      assertEquals("long", fieldType(index, "rank"), index);
    }
    // A max aggregation needs a numeric field, and 15 comes back, so the events were copied with
    // rank still a number.
    HttpResponse<String> maximum = send("POST", "/" + OLDEST_INDEX + "," + OLD_INDEX + "/_search", """
        {"size":0,"aggs":{"rank":{"max":{"field":"rank"}}}}
        """);
    assertEquals(200, maximum.statusCode(), maximum::body);
    assertEquals(15,
                 new JSONObject(maximum.body()).getJSONObject("aggregations").getJSONObject("rank").getInt("value"));
  }

  @Test
  void theCopyKeepsTheLimitOnTheNumberOfFieldsOfItsOriginal() throws Exception {
    // The copy is created with the total fields limit of its original.
    HttpResponse<String> raised = send("PUT", "/" + OLD_INDEX + "/_settings", """
        {"index.mapping.total_fields.limit":2000}
        """);
    assertEquals(200, raised.statusCode(), raised::body);

    assertEquals(List.of(), migrationService.migrate());

    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals("2000", indexSettings(OLD_INDEX).getJSONObject("mapping").getJSONObject("total_fields").getString("limit"));
    assertFalse(indexSettings(OLDEST_INDEX).has("mapping"));
  }

  @Test
  void aMigratedIndexKeepsTheReplicasOfItsOriginalAndLeavesNoShardUnassigned() throws Exception {
    // The copy keeps the replica settings of its original, and no shard is
    // left unassigned.
    HttpResponse<String> ranged = send("PUT", "/" + OLD_INDEX + "/_settings", """
        {"index.auto_expand_replicas":"0-1"}
        """);
    assertEquals(200, ranged.statusCode(), ranged::body);

    assertEquals(List.of(), migrationService.migrate());

    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals("0", indexSettings(OLDEST_INDEX).getString("number_of_replicas"));
    assertFalse(indexSettings(OLDEST_INDEX).has("auto_expand_replicas"));
    assertEquals("0-1", indexSettings(OLD_INDEX).getString("auto_expand_replicas"));
    // The health of both migrated weeks must show no unassigned shard.
    HttpResponse<String> health = send("GET", "/_cluster/health/" + OLDEST_INDEX + "," + OLD_INDEX, null);
    assertEquals(200, health.statusCode(), health::body);
    assertEquals(0, new JSONObject(health.body()).getInt("unassigned_shards"), health::body);
  }

  @Test
  void anIndexTheEngineDoesNotAnswerForAtItsTurnIsLeftAsItIsAndTheOthersAreMigrated() throws Exception {
    // The read of the alias times out at the turn of the oldest index: that
    // index is left as it is, the others are migrated and the lock is released.
    String oldestIndexId = indexSettings(OLDEST_INDEX).getString("uuid");
    AtomicBoolean failed = new AtomicBoolean();
    // Same as the thrown read above, but with the SocketTimeoutException a slow answer raises;
    // only OLDEST_INDEX is reported and the lock is still released.
    doAnswer(invocation -> {
      if (failed.compareAndSet(false, true)) {
        throw new SocketTimeoutException("Read timed out");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest("_alias/" + ALIAS);

    assertEquals(List.of(OLDEST_INDEX), migrationService.migrate());

    refresh();
    assertEquals(oldestIndexId, indexSettings(OLDEST_INDEX).getString("uuid"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals(404, send("GET", "/" + LOCK + "/_doc/run", null).statusCode(), "the lock is released");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aCloneTheEngineDoesNotAnswerForIsDeletedAndTheCopyKeepsTheAlias() throws Exception {
    // The count of the clone times out: the clone is deleted and the copy keeps
    // the alias.
    AtomicInteger counts = new AtomicInteger();
    // The second OLD_INDEX/_count, the clone's, times out, so the run deletes the clone and the
    // copy keeps serving the week.
    doAnswer(invocation -> {
      if (counts.incrementAndGet() == 2) {
        throw new SocketTimeoutException("Read timed out");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(OLD_INDEX + "/_count");

    assertEquals(List.of(OLD_INDEX), migrationService.migrate());

    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_COPY, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(404, send("GET", "/" + OLD_INDEX, null).statusCode(), "the clone that cannot be used is deleted");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void aCloneIsNotDeletedOnceItsCopyDoesNotCarryTheAliasAnyMore() throws Exception {
    // The alias moves from the copy to the clone while the clone is counted:
    // the clone is not deleted.
    AtomicInteger counts = new AtomicInteger();
    // At the clone's count the stub moves the alias to the clone and deletes the copy, then fails,
    // so the clone is left as the only holder of the week.
    doAnswer(invocation -> {
      if (counts.incrementAndGet() == 2) {
        HttpResponse<String> swap = send("POST", "/_aliases", """
            {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
            """.formatted(OLD_INDEX, ALIAS, OLD_COPY));
        assertEquals(200, swap.statusCode(), swap::body);
        throw new IllegalStateException("The count of the copy fails: it is deleted");
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(OLD_INDEX + "/_count");

    assertEquals(List.of(OLD_INDEX), migrationService.migrate());

    refresh();
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(2, count(OLD_INDEX), "the index that holds the week is not deleted");
    assertEquals(5, count(ALIAS));
  }

  @Test
  void anIndexOfAWeeklyNameIsNotDeletedOnceItsCopyDoesNotCarryTheAliasAnyMore() throws Exception {
    // The alias moves from the copy to the index of the weekly name while the
    // copy is read again: that index is not deleted.
    HttpResponse<String> copy = send("PUT", "/" + OLD_COPY, """
        {"settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{"spaceId":{"type":"keyword"},"userId":{"type":"keyword"},"rank":{"type":"long"},
           "timestamp":{"type":"date","format":"epoch_millis"}}}}
        """);
    assertEquals(200, copy.statusCode(), copy::body);
    index(OLD_COPY, "2", event(2000, 2, 7, 15));
    index(OLD_COPY, "3", event(3000, 1, 8, 15));
    HttpResponse<String> swap = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
        """.formatted(OLD_COPY, ALIAS, OLD_INDEX));
    assertEquals(200, swap.statusCode(), swap::body);
    // A full clone with both events sits under the original name outside the alias, while the copy
    // holds the alias: the state just before the last exchange.
    createIndex(OLD_INDEX, "keyword", "long", false);
    HttpResponse<String> noAlias = send("POST", "/_aliases", """
        {"actions":[{"remove":{"index":"%s","alias":"%s"}}]}
        """.formatted(OLD_INDEX, ALIAS));
    assertEquals(200, noAlias.statusCode(), noAlias::body);
    index(OLD_INDEX, "2", event(2000, 2, 7, 15));
    index(OLD_INDEX, "3", event(3000, 1, 8, 15));
    refresh();
    String indexId = indexSettings(OLD_INDEX).getString("uuid");
    AtomicInteger reads = new AtomicInteger();
    // On the second read of OLD_COPY the stub makes the last exchange itself and deletes the copy,
    // so the index under the weekly name becomes the only holder of the week.
    doAnswer(invocation -> {
      if (reads.incrementAndGet() == 2) {
        HttpResponse<String> lastExchange = send("POST", "/_aliases", """
            {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}},{"remove_index":{"index":"%s"}}]}
            """.formatted(OLD_INDEX, ALIAS, OLD_COPY));
        assertEquals(200, lastExchange.statusCode(), lastExchange::body);
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendGetRequest(OLD_COPY + "?allow_no_indices=true&ignore_unavailable=true");

    // The run reports OLD_INDEX but keeps the index that now stands behind the alias.
    assertEquals(List.of(OLD_INDEX), migrationService.migrate());

    refresh();
    assertEquals(indexId,
                 indexSettings(OLD_INDEX).getString("uuid"),
                 "the index that holds the week is not deleted");
    assertEquals(2, count(OLD_INDEX));
    assertEquals(Set.of(OLDEST_INDEX, OLD_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
  }

  @Test
  void anIndexDeletedSinceTheListWasMadeIsSkipped() throws Exception {
    // An index deleted after the list was made is skipped.
    AtomicBoolean deleted = new AtomicBoolean();
    // Before the first reindex, the oldest week's, OLD_INDEX is deleted, so the run later reaches
    // a listed index that no longer exists.
    doAnswer(invocation -> {
      if (deleted.compareAndSet(false, true)) {
        assertEquals(200, send("DELETE", "/" + OLD_INDEX, null).statusCode());
      }
      return invocation.callRealMethod();
    }).when(storage)
         .sendPostRequest(startsWith("_reindex"), any());

    // The missing index is skipped rather than reported: the failure list is empty and the alias
    // drops to three events.
    assertEquals(List.of(), migrationService.migrate());

    refresh();
    assertEquals(Set.of(OLDEST_INDEX, NEWEST_INDEX), indices("/_alias/" + ALIAS));
    assertEquals(Set.of(), indices("/" + COPIES));
    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals(3, count(ALIAS));
  }

  @Test
  void aFieldTheNewestIndexDoesNotTypeAsAKeywordIsLeftAsItIs() throws Exception {
    // A keyword field the newest index types as a number keeps its type.
    HttpResponse<String> deleted = send("DELETE", "/" + OLD_INDEX, null);
    assertEquals(200, deleted.statusCode(), deleted::body);
    // OLD_INDEX is rebuilt with long ids and a keyword rank, and is given words that cannot be
    // numbers.
    createIndex(OLD_INDEX, "long", "keyword", false);
    HttpResponse<String> notWritten = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}}]}
        """.formatted(OLD_INDEX, ALIAS));
    assertEquals(200, notWritten.statusCode(), notWritten::body);
    index(OLD_INDEX, "2", event(2000, 2, 7, "first"));
    index(OLD_INDEX, "3", event(3000, 1, 8, "second"));
    refresh();

    // Only the ids change to keyword; rank stays keyword though the newest week types it long, so
    // the words first and second survive.
    assertEquals(List.of(), migrationService.migrate());

    refresh();
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "rank"), "a keyword the newest index types as a number is not converted");
    assertEquals(2, count(OLD_INDEX));
    assertEquals(5, count(ALIAS));
    assertEquals(3, spacesOfThePlainGrouping());
  }

  @Test
  void anIndexNamedAfterThePrefixThatIsNoWeekIsNeitherTheReferenceNorMigrated() throws Exception {
    // An index with the prefix but no weekly date is neither the reference nor
    // migrated.
    createIndex(OTHER_INDEX, "long", "long", false);
    HttpResponse<String> notWritten = send("POST", "/_aliases", """
        {"actions":[{"add":{"index":"%s","alias":"%s","is_write_index":false}}]}
        """.formatted(OTHER_INDEX, ALIAS));
    assertEquals(200, notWritten.statusCode(), notWritten::body);
    String otherIndexId = indexSettings(OTHER_INDEX).getString("uuid");

    // Sorted by name, _zzz would come after every date; the dated weeks still become keyword, so
    // OTHER_INDEX was not taken as the reference, and its uuid and long ids stay.
    assertEquals(List.of(), migrationService.migrate());

    assertEquals(otherIndexId, indexSettings(OTHER_INDEX).getString("uuid"));
    assertEquals("long", fieldType(OTHER_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLDEST_INDEX, "spaceId"));
    assertEquals("keyword", fieldType(OLD_INDEX, "spaceId"));
  }

  /**
   * Asks the alias for a distinct count of userId and requires, besides a 200, that no shard
   * failed, so a count built from part of the shards fails the test instead of passing as low.
   */
  private int usersOfThePlainDistinctCount() throws Exception {
    HttpResponse<String> response = send("POST", "/" + ALIAS + "/_search", """
        {"size":0,"aggs":{"users":{"cardinality":{"field":"userId"}}}}
        """);
    assertEquals(200, response.statusCode(), response::body);
    JSONObject answer = new JSONObject(response.body());
    assertEquals(0, answer.getJSONObject("_shards").getInt("failed"), response::body);
    return answer.getJSONObject("aggregations").getJSONObject("users").getInt("value");
  }

  /**
   * Lists reindex tasks with detailed=true, which adds each task's description, and counts those
   * naming OLD_COPY across every node of the answer.
   */
  private int runningCopies() throws Exception {
    HttpResponse<String> response = send("GET", "/_tasks?actions=indices:data/write/reindex&detailed=true", null);
    assertEquals(200, response.statusCode(), response::body);
    int copies = 0;
    JSONObject nodes = new JSONObject(response.body()).getJSONObject("nodes");
    for (String node : nodes.keySet()) {
      JSONObject tasks = nodes.getJSONObject(node).getJSONObject("tasks");
      for (String task : tasks.keySet()) {
        if (tasks.getJSONObject(task).getString("description").contains(OLD_COPY)) {
          copies++;
        }
      }
    }
    return copies;
  }

  /**
   * Counts the buckets of a terms grouping on spaceId over the alias; the default of ten buckets
   * covers the at most four spaces used here, and failed shards fail the test as above.
   */
  private int spacesOfThePlainGrouping() throws Exception {
    HttpResponse<String> response = send("POST", "/" + ALIAS + "/_search", """
        {"size":0,"aggs":{"spaces":{"terms":{"field":"spaceId"}}}}
        """);
    assertEquals(200, response.statusCode(), response::body);
    JSONObject answer = new JSONObject(response.body());
    assertEquals(0, answer.getJSONObject("_shards").getInt("failed"), response::body);
    return answer.getJSONObject("aggregations").getJSONObject("spaces").getJSONArray("buckets").length();
  }

  /**
   * Returns the top-level keys of the answer, which for an index pattern or an alias lookup are
   * index names. allow_no_indices lets a pattern that matches nothing answer with an empty set,
   * and the TreeSet keeps failure messages sorted.
   */
  private Set<String> indices(String path) throws Exception {
    HttpResponse<String> response = send("GET", path + "?allow_no_indices=true", null);
    assertEquals(200, response.statusCode(), response::body);
    return new TreeSet<>(new JSONObject(response.body()).keySet());
  }

  /**
   * Reads the mapping of one index and returns the type of a top-level field; a field missing from
   * the mapping makes getJSONObject throw.
   */
  private String fieldType(String index, String field) throws Exception {
    HttpResponse<String> response = send("GET", "/" + index + "/_mapping", null);
    assertEquals(200, response.statusCode(), response::body);
    return new JSONObject(response.body()).getJSONObject(index)
                                          .getJSONObject("mappings")
                                          .getJSONObject("properties")
                                          .getJSONObject(field)
                                          .getString("type");
  }

  /**
   * Returns the block of settings under index, where uuid, number_of_replicas and optional keys
   * such as refresh_interval appear; a new uuid means the index was deleted and created again.
   */
  private JSONObject indexSettings(String index) throws Exception {
    HttpResponse<String> response = send("GET", "/" + index + "/_settings", null);
    assertEquals(200, response.statusCode(), response::body);
    return new JSONObject(response.body()).getJSONObject(index).getJSONObject("settings").getJSONObject("index");
  }

  /**
   * Counts the documents of an index or alias; only refreshed documents are counted, hence the
   * refresh calls before the counts.
   */
  private long count(String index) throws Exception {
    HttpResponse<String> response = send("GET", "/" + index + "/_count", null);
    assertEquals(200, response.statusCode(), response::body);
    return new JSONObject(response.body()).getLong("count");
  }

  /**
   * Overwrites the lock document, whatever it holds, with a fresh timestamp, as a run taking the
   * lock over would; refresh=true makes the new value readable at once.
   */
  private void takeLockOver() throws Exception {
    HttpResponse<String> written = send("PUT", "/" + LOCK + "/_doc/run?refresh=true", """
        {"timestamp":%s}
        """.formatted(System.currentTimeMillis()));
    assertEquals(200, written.statusCode(), written::body);
  }

  /**
   * _create answers 201 only when no lock document exists yet; the timestamp lets a test write a
   * live or an expired lock.
   */
  private void lock(long timestamp) throws Exception {
    HttpResponse<String> response = send("PUT", "/" + LOCK + "/_create/run?refresh=true", """
        {"timestamp":%s}
        """.formatted(timestamp));
    assertEquals(201, response.statusCode(), response::body);
  }

  /**
   * Refreshes every index, so documents just written or copied are seen by counts and searches.
   */
  private void refresh() throws Exception {
    HttpResponse<String> response = send("POST", "/_refresh", null);
    assertEquals(200, response.statusCode(), response::body);
  }

  /**
   * The fields take any JSON value, so the same builder gives numeric ids for the older weeks,
   * string ids for the newest one, and words for rank.
   */
  private static JSONObject event(long timestamp, Object spaceId, Object userId, Object rank) {
    JSONObject event = new JSONObject();
    event.put("timestamp", timestamp);
    event.put("userId", userId);
    event.put("spaceId", spaceId);
    event.put("rank", rank);
    event.put("operation", "createActivity");
    return event;
  }

  /**
   * Writes the event under a chosen id; the cluster answers 201 for a new id and 200 when it
   * replaces an existing document.
   */
  private void index(String index, String id, JSONObject event) throws Exception {
    HttpResponse<String> response = send("PUT", "/" + index + "/_doc/" + id, event.toString());
    assertTrue(response.statusCode() == 200 || response.statusCode() == 201, response::body);
  }

  /**
   * userId and spaceId share idType, the index has one shard and no replica, and writeIndex sets
   * whether the alias writes to it.
   */
  private void createIndex(String index, String idType, String rankType, boolean writeIndex) throws Exception {
    HttpResponse<String> response = send("PUT", "/" + index, """
        {"aliases":{"%s":{"is_write_index":%s}},
         "settings":{"number_of_shards":1,"number_of_replicas":0},
         "mappings":{"properties":{
           "timestamp":{"type":"date","format":"epoch_millis"},
           "userId":{"type":"%s"}, "spaceId":{"type":"%s"}, "rank":{"type":"%s"},
           "operation":{"type":"keyword"}}}}
        """.formatted(ALIAS, writeIndex, idType, idType, rankType));
    assertEquals(200, response.statusCode(), response::body);
  }

  /**
   * The template and the lock are deleted without checking the answer, since either may be absent;
   * each index of the prefix and each copy must then delete with 200.
   */
  private void cleanCluster() throws Exception {
    send("DELETE", "/_index_template/" + TEMPLATE, null);
    send("DELETE", "/" + LOCK, null);
    for (String pattern : List.of(PREFIX + "_*", "migration-" + PREFIX + "_*")) {
      for (String index : indices("/" + pattern)) {
        HttpResponse<String> deleted = send("DELETE", "/" + index, null);
        assertEquals(200, deleted.statusCode(), deleted::body);
      }
    }
  }

  /**
   * Sends a raw request with a 30-second timeout and a JSON content type; a null body becomes an
   * empty one.
   */
  private HttpResponse<String> send(String method, String path, String body) throws IOException, InterruptedException {
    Builder request = HttpRequest.newBuilder(URI.create(elasticsearchUrl() + path))
                                 .timeout(Duration.ofSeconds(30))
                                 .header("Content-Type", "application/json");
    request.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    return client.send(request.build(), BodyHandlers.ofString());
  }
}
