/*
 * Tests the analytics REST endpoints against mocked services, calling each endpoint method
 * directly rather than over HTTP. The sample and chart endpoints must pass their arguments,
 * including the collaborative-only flag, through to AnalyticsService. The chart endpoint turns a
 * result with failed shards into a 503 only when its last argument asks for every shard. The help
 * endpoint must return one entry per labelled declaration with private, no-store caching.
 * Reflection checks the annotations that shape the HTTP contract: request parameters, the
 * operation description and the security role.
 */
package io.melbetro.analytics.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.core.annotation.AnnotatedElementUtils.findMergedAnnotation;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.api.service.CollaborativeActivityService;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.chart.ChartAggregationResult;
import io.melbetro.analytics.model.chart.ChartData;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDeclaration;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDefinition;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityLabels;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;
import io.melbetro.analytics.rest.model.CollaborativeActivityHelp;
import io.swagger.v3.oas.annotations.Operation;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

@ExtendWith(MockitoExtension.class)
class AnalyticsRestTest {

  /**
   * The test matches these against each RequestParam's declared name, not the Java parameter name,
   * so a parameter renamed only in its annotation stops being counted and fails the size check
   * below.
   */
  private static final Set<String>  OPTIONAL_SAMPLE_PARAMETERS = Set.of("sortBy", "sortDirection", "collaborativeOnly");

  @Mock
  private AnalyticsService              analyticsService;

  @Mock
  private CollaborativeActivityService  collaborativeActivityService;

  /**
   * Mockito injects the mocks above into each of the three endpoints by type, fresh for every
   * test.
   */
  @InjectMocks
  private AnalyticsSampleRest           sampleRest;

  @InjectMocks
  private AnalyticsChartRest            chartRest;

  @InjectMocks
  private CollaborativeActivityRest     collaborativeActivityRest;

  @Test
  void collaborativeOnlyReachesTheSamplesService() {
    StatisticData sample = new StatisticData();
    // The stub matches only when the last argument is true; if the endpoint dropped or flipped the
    // flag, Mockito's default for a List return would be an empty list and the equality below
    // would fail.
    when(analyticsService.getSamples(any(), any(), any(), any(), any(), anyInt(), eq(true))).thenReturn(List.of(sample));

    List<StatisticData> samples = sampleRest.getSamples(null, "spaceId", List.of("42"), null, null, 1, true);

    assertEquals(List.of(sample), samples);
    // Pins every argument, so the null filters and the page value 1 must reach the service
    // unchanged.
    verify(analyticsService).getSamples(null, "spaceId", List.of("42"), null, null, 1, true);
  }

  @Test
  void theSamplesSortParametersAreOptionalAndTheDescriptionSaysNewestFirst() throws NoSuchMethodException {
    // getMethod needs the exact parameter types, so any change to the endpoint's signature fails
    // here with NoSuchMethodException.
    Method getSamples = AnalyticsSampleRest.class.getMethod("getSamples",
                                                            List.class,
                                                            String.class,
                                                            List.class,
                                                            String.class,
                                                            String.class,
                                                            int.class,
                                                            boolean.class);
    int optionalChecked = 0;
    for (Parameter parameter : getSamples.getParameters()) {
      // The merged lookup resolves RequestParam's aliased attributes, so name() is filled in even
      // when the endpoint sets the name through value.
      RequestParam requestParam = findMergedAnnotation(parameter, RequestParam.class);
      // Every parameter must be bound as a request parameter; one without the annotation fails
      // here.
      assertNotNull(requestParam, parameter.getName());
      if (OPTIONAL_SAMPLE_PARAMETERS.contains(requestParam.name())) {
        assertFalse(requestParam.required(), requestParam.name() + " is optional");
        optionalChecked++;
      }
    }
    // Without this count, a parameter missing from the endpoint would pass silently, because the
    // loop only checks the names it finds.
    assertEquals(OPTIONAL_SAMPLE_PARAMETERS.size(), optionalChecked, "every optional parameter was found and checked");
    // The API documentation must promise newest-first ordering; a missing Operation annotation
    // fails here with a NullPointerException.
    assertTrue(getSamples.getAnnotation(Operation.class).description().contains("newest first"));
  }

  @Test
  void collaborativeOnlyReachesTheChartServiceAndTheAnswerIsTheAggregationResults() {
    // Zero failed shards, so the answer is complete and the last argument of getChart cannot
    // matter.
    ChartDataList chartData = chartWithFailedShards(0);
    // The stub accepts any arguments; the verify below pins the exact values instead.
    when(analyticsService.getChart(any(), any(), any(), any(), any(), any(), any(), any(), any(), anyInt(), anyBoolean()))
                                                                                                                         .thenReturn(chartData);

    List<ChartAggregationResult> results = chartRest.getChart(null,
                                                              null,
                                                              null,
                                                              "spaceId",
                                                              AnalyticsAggregationType.TERMS,
                                                              "desc",
                                                              "timestamp",
                                                              AnalyticsAggregationType.MAX,
                                                              "desc",
                                                              10,
                                                              true,
                                                              false);

    // The helper's single chart holds one aggregation result, so a size of 1 shows the endpoint
    // returns that chart's result list rather than the ChartDataList wrapper.
    assertEquals(1, results.size());
    // The service takes eleven arguments against the endpoint's twelve: the final every-shard
    // option is handled in the endpoint and never forwarded.
    verify(analyticsService).getChart(null,
                                      null,
                                      null,
                                      "spaceId",
                                      AnalyticsAggregationType.TERMS,
                                      "desc",
                                      "timestamp",
                                      AnalyticsAggregationType.MAX,
                                      "desc",
                                      10,
                                      true);
  }

  @Test
  void aPartialAnswerIsA503OnlyWhenEveryShardIsRequired() {
    // One failed shard makes the answer partial; the same stub serves both calls below.
    when(analyticsService.getChart(any(), any(), any(), any(), any(), any(), any(), any(), any(), anyInt(), anyBoolean()))
                                                                                                                         .thenReturn(chartWithFailedShards(1));

    // Last argument true requires every shard, so one failed shard must make the endpoint throw.
    ResponseStatusException refused = assertThrows(ResponseStatusException.class,
                                                   () -> chartRest.getChart(null,
                                                                            null,
                                                                            null,
                                                                            "spaceId",
                                                                            AnalyticsAggregationType.TERMS,
                                                                            "desc",
                                                                            "timestamp",
                                                                            AnalyticsAggregationType.MAX,
                                                                            "desc",
                                                                            10,
                                                                            false,
                                                                            true));
    assertEquals(HttpStatus.SERVICE_UNAVAILABLE, refused.getStatusCode());
    // The reason must be the fixed message code, so clients can translate it and never see text
    // from the search engine.
    assertEquals("analytics.chart.partialAnswer", refused.getReason(), "a message code, never the engine's text");

    // The same partial data with the option off must come back as an ordinary list.
    List<ChartAggregationResult> results = chartRest.getChart(null,
                                                              null,
                                                              null,
                                                              "spaceId",
                                                              AnalyticsAggregationType.TERMS,
                                                              "desc",
                                                              "timestamp",
                                                              AnalyticsAggregationType.MAX,
                                                              "desc",
                                                              10,
                                                              false,
                                                              false);
    assertEquals(1, results.size(), "without the option a partial answer is returned as the list");
  }

  @Test
  void theHelpListsEachDeclarationsLabelsAndIsNeverStoredByTheBrowser() throws NoSuchMethodException {
    // This declaration fills every field, so the test can check which of them reach the response
    // and which do not.
    CollaborativeActivityDeclaration tasks = new CollaborativeActivityDeclaration();
    tasks.setSource("jar:file:/lib/task-services.jar!/analytics-collaborative-activities.json");
    tasks.setModules(List.of("tasks"));
    tasks.setOperations(List.of("taskCreated"));
    tasks.setLabels(new CollaborativeActivityLabels("task.help.title", List.of("task.help.create")));
    // A declaration with no labels contributes no help block.
    CollaborativeActivityDeclaration kudos = new CollaborativeActivityDeclaration();
    // The definition lists both declarations, so the endpoint itself must drop the unlabelled one.
    when(collaborativeActivityService.getDefinition())
                                                      .thenReturn(new CollaborativeActivityDefinition(List.of(tasks, kudos),
                                                                                                      List.of("skipped"),
                                                                                                      List.of(),
                                                                                                      List.of()));

    ResponseEntity<List<CollaborativeActivityHelp>> response = collaborativeActivityRest.getHelp();

    assertEquals(HttpStatus.OK, response.getStatusCode());
    // The checks use contains rather than equality, so further Cache-Control directives may be
    // added without breaking the test.
    String cacheControl = response.getHeaders().getCacheControl();
    assertNotNull(cacheControl);
    assertTrue(cacheControl.contains("no-store"), cacheControl);
    assertTrue(cacheControl.contains("private"), cacheControl);
    List<CollaborativeActivityHelp> help = response.getBody();
    assertNotNull(help);
    // Two declarations give one entry: tasks has labels, kudos has none.
    assertEquals(1, help.size(), "one entry per installed addon that declares a help group: a declaration with no labels has none");
    // Modules come from the declaration; title and counted come from its labels' title key and key
    // list.
    assertEquals(List.of("tasks"), help.get(0).modules());
    assertEquals("task.help.title", help.get(0).title());
    assertEquals(List.of("task.help.create"), help.get(0).counted());
    // The declaration's source (a jar path) and its operation names stay on the server.
    assertFalse(response.toString().contains("task-services.jar"), "the declaration's source stays on the server");
    // Both leak checks rely on the response's toString covering its body and the help entries
    // printing their fields.
    assertFalse(response.toString().contains("taskCreated"), "operation names stay on the server");

    // Any logged-in user reads the help
    Secured secured = CollaborativeActivityRest.class.getMethod("getHelp").getAnnotation(Secured.class);
    assertNotNull(secured);
    // Only the first role is checked; further roles on the annotation would not fail the test.
    assertEquals("users", secured.value()[0], "any logged-in user reads the help");
  }

  /**
   * Builds one chart holding a single aggregation result and marks the given number of failed
   * shards on it. The chart tests use 0 for a complete answer and 1 for a partial one.
   */
  private static ChartDataList chartWithFailedShards(int failedShards) {
    ChartDataList chartData = new ChartDataList("en");
    List<ChartAggregationResult> results = new ArrayList<>();
    results.add(new ChartAggregationResult(null, "42", "1700000000000"));
    chartData.getCharts().add(new ChartData(null, results, "en", null));
    // The failed-shard count is what the chart endpoint reads to decide between returning the list
    // and refusing with 503.
    chartData.setFailedShards(failedShards);
    return chartData;
  }

}
