/*
 * Exercises CollaborativeActivityServiceImpl, which reads every
 * analytics-collaborative-activities.json declaration visible to a class loader into a
 * CollaborativeActivityDefinition, then answers per-event questions (isCollaborative,
 * isBrowserOperation) and writes a JSON bool filter clause from it. Each test builds an isolated
 * class loader over temporary directories with loaderOver, so only the declarations that test
 * passes are seen. load only returns a definition, so tests that query the service first push it
 * into the service's private AtomicReference through assignLoaded. init is the one path that reads
 * the real test classpath and applies its result.
 */
package io.melbetro.analytics.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.analytics.model.collaborative.CollaborativeActivityDeclaration;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDefinition;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollaborativeActivityServiceImplTest {

  /**
   * Declares two server operations plus help labels, so tests can check label parsing and that
   * these operations land in the first, server branch of the clause.
   */
  private static final String TASK_DECLARATION = """
      {"modules": ["tasks"],
       "operations": ["taskCreated", "taskCommented"],
       "labels": {"title": "task.help.title", "counted": ["task.help.create"]}}
      """;

  /**
   * Its two operations form the second clause branch, the one filtered by excluded activity types;
   * without this declaration that branch disappears.
   */
  private static final String STREAM_DECLARATION = """
      {"modules": ["social"], "operations": ["createActivity", "createComment"]}
      """;

  /**
   * Contributes a legacy operation, which load merges into the server operations, and an excluded
   * activity type that the stream branch must reject.
   */
  private static final String NOTES_DECLARATION = """
      {"modules": ["contents"],
       "operations": ["createContent"],
       "legacyOperations": ["noteCreated"],
       "excludedActivityTypes": ["ks-wiki:spaces"]}
      """;

  /**
   * browserOperations are objects pairing an operation with its module; such operations form the
   * third branch, which carries no origin condition.
   */
  private static final String MATRIX_DECLARATION = """
      {"modules": ["Chat"], "browserOperations": [{"operation": "sendMessage", "module": "Chat"}]}
      """;

  /**
   * Has no modules key, and adds a second excluded type so the merged set holds two; its
   * createContent repeats the one in the notes declaration.
   */
  private static final String CONTENT_DECLARATION = """
      {"operations": ["createContent"], "excludedActivityTypes": ["news"]}
      """;

  /**
   * JUnit creates and deletes this directory for each test; every directory that loaderOver
   * creates lives under it.
   */
  @TempDir
  Path           tempDir;

  private CollaborativeActivityServiceImpl service;

  /**
   * Numbers the directories loaderOver creates, so repeated calls within one test never reuse a
   * directory name.
   */
  private int    fileCount;

  @BeforeEach
  void setUp() {
    // A fresh service per test, so a definition assigned through reflection in one test never
    // reaches another.
    service = new CollaborativeActivityServiceImpl();
  }

  @Test
  void loadReadsEveryDeclarationAndIgnoresAJarWithout() throws IOException {
    // The null in the middle makes an empty directory, a classpath entry without the resource;
    // load must pass over it without counting it as skipped.
    ClassLoader loader = loaderOver(TASK_DECLARATION, null, STREAM_DECLARATION);

    CollaborativeActivityDefinition definition = service.load(loader);

    assertEquals(2, definition.getDeclarations().size());
    // Server operations are the union across files: 2 + 2 distinct names give a set of 4.
    assertEquals(Set.of("taskCreated", "taskCommented", "createActivity", "createComment"),
                 definition.getServerOperations());
    assertTrue(definition.getSkippedFiles().isEmpty());
    assertTrue(definition.getIgnoredKeys().isEmpty());

    // The test relies on declarations following classpath order, so the first comes from the first
    // directory.
    CollaborativeActivityDeclaration task = definition.getDeclarations().getFirst();
    assertEquals(List.of("tasks"), task.getModules());
    assertEquals("task.help.title", task.getLabels().getTitle());
    assertEquals(List.of("task.help.create"), task.getLabels().getCounted());
    // source records where a declaration was read; only its suffix is checked because the
    // directory prefix is generated.
    assertTrue(task.getSource().endsWith("analytics-collaborative-activities.json"));
  }

  @Test
  void loadMergesLegacyOperationsExcludedTypesAndBrowserOperations() throws IOException {
    // The notes file gives createContent and noteCreated and the content file repeats
    // createContent, so the merged set holds two names.
    ClassLoader loader = loaderOver(NOTES_DECLARATION, MATRIX_DECLARATION, CONTENT_DECLARATION);

    CollaborativeActivityDefinition definition = service.load(loader);

    assertEquals(Set.of("createContent", "noteCreated"), definition.getServerOperations(),
                 "legacy names count like operations");
    assertEquals(Set.of("ks-wiki:spaces", "news"), definition.getExcludedActivityTypes());
    assertEquals(Map.of("sendMessage", "Chat"), definition.getBrowserOperations());
    // load leaves the service's own state alone: sendMessage is in the returned definition, yet
    // the service still does not recognise it.
    assertFalse(service.isBrowserOperation("sendMessage"),
                "the loaded definition is not applied until init assigns it");
  }

  @Test
  void anUnknownKeyIsIgnoredWithAWarningAndTheRestOfTheFileLoads() throws IOException {
    // Three unknown keys at three levels: top-level colour, tooltip inside labels and weight
    // inside a browser operation; each is reported under its dotted path while the file still
    // loads.
    String declaration = """
        {"operations": ["taskCreated"], "colour": "blue", "labels": {"counted": [], "tooltip": "x"},
         "browserOperations": [{"operation": "ping", "module": "Chat", "weight": 2}]}
        """;

    CollaborativeActivityDefinition definition = service.load(loaderOver(declaration));

    assertEquals(1, definition.getDeclarations().size());
    assertEquals(Set.of("taskCreated"), definition.getServerOperations());
    assertEquals(Map.of("ping", "Chat"), definition.getBrowserOperations());
    // The set itself is the failure message, so a mismatch shows which keys were reported; each
    // entry ends with a colon, a space and the dotted key path.
    assertEquals(3, definition.getIgnoredKeys().size(), definition.getIgnoredKeys().toString());
    assertTrue(definition.getIgnoredKeys().stream().anyMatch(key -> key.endsWith(": colour")));
    assertTrue(definition.getIgnoredKeys().stream().anyMatch(key -> key.endsWith(": labels.tooltip")));
    assertTrue(definition.getIgnoredKeys().stream().anyMatch(key -> key.endsWith(": browserOperations.weight")));
    assertTrue(definition.getSkippedFiles().isEmpty());
  }

  @Test
  void aStructurallyInvalidFileIsSkippedWhileTheOthersLoad() throws IOException {
    // Six files, one valid: malformed JSON, operations as a string instead of an array, labels as
    // an array instead of an object, a browser operation that is a plain string, and one lacking
    // its operation name. Each wrong shape skips the whole file, so 5 are reported.
    ClassLoader loader = loaderOver("{not json",
                                    TASK_DECLARATION,
                                    "{\"operations\": \"taskCreated\"}",
                                    "{\"labels\": [\"a\"]}",
                                    "{\"browserOperations\": [\"sendMessage\"]}",
                                    "{\"browserOperations\": [{\"module\": \"Chat\"}]}");

    CollaborativeActivityDefinition definition = service.load(loader);

    assertEquals(1, definition.getDeclarations().size(), "only the task declaration is valid");
    assertEquals(Set.of("taskCreated", "taskCommented"), definition.getServerOperations());
    assertEquals(5, definition.getSkippedFiles().size(), definition.getSkippedFiles().toString());
  }

  @Test
  void aNullWhereAValueIsExpectedSkipsTheFile() throws IOException {
    // Each of the first six files carries a null where a list, string or object is expected, even
    // a null inside an otherwise valid array; all six are skipped whole and only the stream
    // declaration survives.
    ClassLoader loader = loaderOver("{\"operations\": null}",
                                    "{\"operations\": [\"taskCreated\", null]}",
                                    "{\"labels\": {\"counted\": [null]}}",
                                    "{\"labels\": {\"title\": null}}",
                                    "{\"labels\": null}",
                                    "{\"browserOperations\": [null]}",
                                    STREAM_DECLARATION);

    CollaborativeActivityDefinition definition = service.load(loader);

    assertEquals(1, definition.getDeclarations().size());
    assertEquals(6, definition.getSkippedFiles().size(), definition.getSkippedFiles().toString());
    assertEquals(Set.of("createActivity", "createComment"), definition.getServerOperations());
  }

  @Test
  void aBrowserOperationWithoutAModuleIsSkippedWhileTheRestOfTheFileApplies() throws IOException {
    // Unlike a missing operation name, which skips the file, a missing or empty module drops only
    // that entry: sendMessage has none, ping has an empty one, react stays.
    String declaration = """
        {"operations": ["taskCreated"],
         "browserOperations": [{"operation": "sendMessage"}, {"operation": "ping", "module": ""}, {"operation": "react", "module": "Chat"}]}
        """;

    CollaborativeActivityDefinition definition = service.load(loaderOver(declaration));

    assertEquals(1, definition.getDeclarations().size());
    assertEquals(Set.of("taskCreated"), definition.getServerOperations());
    assertEquals(Map.of("react", "Chat"), definition.getBrowserOperations());
    // Dropped entries go to their own list rather than to skippedFiles; each ends with a colon, a
    // space and the operation name.
    assertEquals(2, definition.getSkippedBrowserOperations().size());
    assertTrue(definition.getSkippedBrowserOperations().stream().anyMatch(entry -> entry.endsWith(": sendMessage")));
    assertTrue(definition.getSkippedBrowserOperations().stream().anyMatch(entry -> entry.endsWith(": ping")));
    assertTrue(definition.getSkippedFiles().isEmpty());
  }

  @Test
  void loadWithNoDeclarationGivesAnEmptyDefinitionThatMatchesNothing() throws IOException {
    // The cast makes a one-element varargs array holding null, so one empty directory is created
    // instead of a null array reaching the loop in loaderOver.
    CollaborativeActivityDefinition definition = service.load(loaderOver((String) null));

    assertTrue(definition.getDeclarations().isEmpty());

    StringBuilder query = new StringBuilder();
    service.appendFilterClause(query, false, List.of("activityType"));
    // With nothing declared the clause becomes match_none, so a filter built from an empty
    // definition selects no document rather than every document.
    assertEquals("{\"match_none\":{}}", query.toString());
    assertFalse(service.isCollaborative("createActivity", null, null));
  }

  @Test
  void initLoadsSynchronouslyFromTheClasspathAndNeedsNoCollaborator() throws Exception {
    // init must carry @PostConstruct so the container runs it once the bean is built.
    assertTrue(CollaborativeActivityServiceImpl.class.getMethod("init").isAnnotationPresent(PostConstruct.class));

    // Collects the non-static fields by reflection to pin the service's state to the one
    // definition holder; any new instance field fails this test.
    List<String> instanceFields = new ArrayList<>();
    for (Field field : CollaborativeActivityServiceImpl.class.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        instanceFields.add(field.getName());
      }
    }
    assertEquals(List.of("definition"), instanceFields, "the only state is the loaded definition");

    // init reads the real test classpath, not a temporary loader, and assigns the result before
    // returning, so the checks below see it at once.
    service.init();
    CollaborativeActivityDefinition definition = service.getDefinition();

    assertTrue(definition.getServerOperations().containsAll(Set.of("createActivity", "createComment")),
               "the test classpath carries Social's declaration, in src/test/resources: " + definition);
    assertTrue(definition.getDeclarations()
                         .stream()
                         .anyMatch(declaration -> "social.collaborativeActivity.help.title".equals(declaration.getLabels()
                                                                                                              .getTitle())
                             && declaration.getModules().equals(List.of("social"))));
    assertTrue(service.isCollaborative("createActivity", null, null),
               "the definition is applied once init returns");
  }

  @Test
  void theClauseHoldsTheThreeBranchesOnTermsAndExistsOnly() throws IOException {
    // Applies all five declarations: four server names, two stream names, two excluded types and
    // one browser operation.
    loadAll();

    StringBuilder query = new StringBuilder();
    service.appendFilterClause(query, false, List.of("activityType"));
    String generated = query.toString();

    // The clause must be built from terms and exists queries only; any scripted condition fails
    // the test.
    assertFalse(generated.contains("script"), generated);

    JSONObject clause = new JSONObject(generated);
    JSONObject bool = clause.getJSONObject("bool");
    // minimum_should_match of 1 turns the should list into an OR: an event matches when it fits
    // any one branch.
    assertEquals(1, bool.getInt("minimum_should_match"));

    JSONArray should = bool.getJSONArray("should");
    assertEquals(3, should.length(), generated);

    // Branch 1 — declared server operations, without an origin.
    JSONObject serverBranch = should.getJSONObject(0).getJSONObject("bool");
    // createContent is declared twice but listed once; createActivity and createComment stay out
    // of this branch because the stream branch carries them.
    assertEquals(Set.of("taskCreated", "taskCommented", "createContent", "noteCreated"),
                 terms(serverBranch.getJSONArray("filter").getJSONObject(0), "operation"),
                 "every declared server and legacy operation but the two stream ones");
    assertEquals(1, serverBranch.getJSONArray("must_not").length());
    assertEquals("statisticOrigin",
                 serverBranch.getJSONArray("must_not").getJSONObject(0).getJSONObject("exists").getString("field"));

    // Branch 2 — the Social stream, without an origin and an excluded activity type.
    JSONObject streamBranch = should.getJSONObject(1).getJSONObject("bool");
    assertEquals(Set.of("createActivity", "createComment"),
                 terms(streamBranch.getJSONArray("filter").getJSONObject(0), "operation"));

    // Three entries: the origin exists check first, then the excluded types once per field name;
    // the checks below rely on this order.
    JSONArray streamMustNot = streamBranch.getJSONArray("must_not");
    assertEquals(3, streamMustNot.length(), streamMustNot.toString());
    assertEquals("statisticOrigin",
                 streamMustNot.getJSONObject(0).getJSONObject("exists").getString("field"));
    assertEquals(Set.of("ks-wiki:spaces", "news"), terms(streamMustNot.getJSONObject(1), "activityType"));
    // The excluded types appear twice, once under the raw field name and once with .keyword
    // appended.
    assertEquals(Set.of("ks-wiki:spaces", "news"), terms(streamMustNot.getJSONObject(2), "activityType.keyword"),
                 "both names of activityType, for the indexes mapped text with a keyword sub-field");

    // Branch 3 — a declared browser operation, wherever its origin comes from.
    assertEquals(Set.of("sendMessage"), terms(should.getJSONObject(2), "operation"),
                 "the browser branch carries no origin condition");
  }

  @Test
  void theNegatedClauseWrapsTheSameClauseInAMustNot() throws IOException {
    loadAll();

    StringBuilder positive = new StringBuilder();
    StringBuilder negative = new StringBuilder();
    // The same definition, built once with the negate flag off and once with it on.
    service.appendFilterClause(positive, false, List.of("activityType"));
    service.appendFilterClause(negative, true, List.of("activityType"));

    JSONObject negated = new JSONObject(negative.toString());
    JSONArray mustNot = negated.getJSONObject("bool").getJSONArray("must_not");
    assertEquals(1, mustNot.length());
    // similar compares JSON structurally, so the single must_not entry must equal the positive
    // clause regardless of key order.
    assertTrue(new JSONObject(positive.toString()).similar(mustNot.getJSONObject(0)));
  }

  @Test
  void anAlternativeActivityTypeNameGetsTheSameTwoClauses() throws IOException {
    loadAll();

    StringBuilder query = new StringBuilder();
    // Two field names for the activity type; each gets its raw and its .keyword variant.
    service.appendFilterClause(query, false, List.of("activityType", "activityType_alt"));

    JSONArray streamMustNot = new JSONObject(query.toString()).getJSONObject("bool")
                                                              .getJSONArray("should")
                                                              .getJSONObject(1)
                                                              .getJSONObject("bool")
                                                              .getJSONArray("must_not");
    // 1 exists check + 2 names × 2 variants = 5 entries.
    assertEquals(5, streamMustNot.length());

    Set<String> fields = new HashSet<>();
    // Starts at 1 to skip the exists entry at index 0, which has no terms object.
    for (int i = 1; i < streamMustNot.length(); i++) {
      fields.addAll(streamMustNot.getJSONObject(i).getJSONObject("terms").keySet());
    }
    assertEquals(Set.of("activityType",
                        "activityType.keyword",
                        "activityType_alt",
                        "activityType_alt.keyword"),
                 fields);
  }

  @Test
  void aBranchWithNothingDeclaredIsLeftOut() throws IOException {
    // Only the stream declaration: no other server operation, no browser operation and no excluded
    // type.
    assignLoaded(STREAM_DECLARATION);

    StringBuilder query = new StringBuilder();
    service.appendFilterClause(query, false, List.of("activityType"));

    JSONArray should = new JSONObject(query.toString()).getJSONObject("bool").getJSONArray("should");
    assertEquals(1,
                 should.length(),
                 "no server operation beyond the stream ones, no browser operation: one branch");

    JSONObject streamBranch = should.getJSONObject(0).getJSONObject("bool");
    assertEquals(1, streamBranch.getJSONArray("must_not").length(),
                 "no excluded type declared: the origin condition only");
    // Empty branches and empty exclusion lists must be left out, never written as an empty terms
    // array.
    assertFalse(query.toString().contains("[]"),
                "the request never carries an empty terms list: " + query);
  }

  @Test
  void withoutTheStreamDeclarationTheStreamBranchIsAbsent() throws IOException {
    // Task and browser declarations only, so the server and browser branches remain.
    assignLoaded(TASK_DECLARATION, MATRIX_DECLARATION);

    StringBuilder query = new StringBuilder();
    service.appendFilterClause(query, false, List.of("activityType"));

    JSONArray should = new JSONObject(query.toString()).getJSONObject("bool").getJSONArray("should");
    assertEquals(2, should.length(), query.toString());
    assertFalse(query.toString().contains("createActivity"));
    // isCollaborative follows the same rule as the clause: createActivity is undeclared here, so
    // it is not counted.
    assertFalse(service.isCollaborative("createActivity", null, null),
                "a skipped or absent stream declaration counts no post");
  }

  @Test
  void isCollaborativeAppliesTheSameRuleOnOneEvent() throws IOException {
    loadAll();

    // A server operation counts only without an origin, a stream operation also needs a type
    // outside the excluded set, and a browser operation counts with any origin or none.
    assertTrue(service.isCollaborative("taskCreated", null, null), "a declared server operation");
    assertTrue(service.isCollaborative("noteCreated", null, null), "a legacy operation");
    assertFalse(service.isCollaborative("likeActivity", null, null), "an undeclared operation");

    assertTrue(service.isCollaborative("createActivity", null, null), "an untyped post");
    assertTrue(service.isCollaborative("createActivity", "files:spaces", null), "a typed post whose type is not excluded");
    assertFalse(service.isCollaborative("createActivity", "ks-wiki:spaces", null), "a note's stream post");
    assertFalse(service.isCollaborative("createComment", "news", null), "a comment typed with an excluded type");

    // A non-null origin disqualifies server and stream operations alike, matching the must_not
    // exists condition on statisticOrigin in the clause.
    assertFalse(service.isCollaborative("createActivity", null, "websocket"),
                "a forged post from a page");
    assertFalse(service.isCollaborative("taskCreated", null, "websocket"),
                "a forged server operation from a page");
    // Browser operations carry no origin condition, so both the websocket origin and a missing one
    // are accepted.
    assertTrue(service.isCollaborative("sendMessage", null, "websocket"),
               "a declared browser operation");
    assertTrue(service.isCollaborative("sendMessage", null, null),
               "a browser operation stored before the origin existed");

    // Null and empty operation names never count.
    assertFalse(service.isCollaborative(null, null, null));
    assertFalse(service.isCollaborative("", null, null));
  }

  @Test
  void browserOperationsAreReadFromTheDefinition() throws IOException {
    loadAll();

    // These lookups read browserOperations of the assigned definition; an undeclared or null name
    // gives false and null rather than an exception.
    assertTrue(service.isBrowserOperation("sendMessage"));
    assertEquals("Chat", service.getBrowserOperationModule("sendMessage"));
    assertFalse(service.isBrowserOperation("taskCreated"));
    assertNull(service.getBrowserOperationModule("taskCreated"));
    assertFalse(service.isBrowserOperation(null));
    assertNull(service.getBrowserOperationModule(null));
  }

  /**
   * Applies all five declarations at once, the fixture for the clause and rule tests.
   */
  private void loadAll() throws IOException {
    assignLoaded(TASK_DECLARATION,
                 STREAM_DECLARATION,
                 NOTES_DECLARATION,
                 MATRIX_DECLARATION,
                 CONTENT_DECLARATION);
  }

  /**
   * load returns a definition without applying it, so this writes it straight into the private
   * AtomicReference named definition; renaming that field makes this throw IllegalStateException.
   */
  private void assignLoaded(String... declarations) throws IOException {
    CollaborativeActivityDefinition definition = service.load(loaderOver(declarations));
    try {
      Field field = CollaborativeActivityServiceImpl.class.getDeclaredField("definition");
      // setAccessible opens the private field; the unchecked cast assumes it holds an
      // AtomicReference of the definition type.
      field.setAccessible(true);
      ((AtomicReference<CollaborativeActivityDefinition>) field.get(service)).set(definition);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Builds a class loader over one fresh directory per argument, each acting as a classpath entry;
   * a null argument leaves its directory empty.
   */
  private ClassLoader loaderOver(String... declarations) throws IOException {
    List<URL> urls = new ArrayList<>();
    for (String declaration : declarations) {
      // Pre-increment numbers the directories from 1: jar1, jar2 and so on.
      Path dir = tempDir.resolve("jar" + ++fileCount);
      Files.createDirectories(dir);
      if (declaration != null) {
        Files.writeString(dir.resolve("analytics-collaborative-activities.json"),
                          declaration,
                          StandardCharsets.UTF_8);
      }
      urls.add(dir.toUri().toURL());
    }
    // The null parent keeps the application class loader out of the lookup, so the declaration in
    // src/test/resources is not seen and only the given directories supply resources.
    return new URLClassLoader(urls.toArray(new URL[0]), null);
  }

  /**
   * Reads the array under terms and the given field into a set, so comparisons ignore the order in
   * which the service writes values.
   */
  private Set<String> terms(JSONObject termsClause, String field) {
    JSONArray values = termsClause.getJSONObject("terms").getJSONArray(field);
    Set<String> set = new HashSet<>();
    for (int i = 0; i < values.length(); i++) {
      set.add(values.getString(i));
    }
    return set;
  }

}
