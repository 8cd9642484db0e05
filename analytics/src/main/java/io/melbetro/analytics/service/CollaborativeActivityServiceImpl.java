/*
 * Builds the collaborative activity definition once, when the bean is initialised, and answers two
 * kinds of questions from it. load parses every copy of the resource into one declaration,
 * collects skipped files, ignored keys and module-less browser operations, and wraps them in a
 * definition. That definition is swapped into an atomic reference. isCollaborative classifies one
 * event in memory, and appendFilterClause writes an Elasticsearch query for the same three cases:
 * browser operations, server operations with no statistic origin, and stream operations with no
 * statistic origin whose activity type is not excluded. Each call reads the reference once, so it
 * works on one consistent definition.
 */
package io.melbetro.analytics.service;

import io.melbetro.analytics.api.service.CollaborativeActivityService;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityBrowserOperation;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDeclaration;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityDefinition;
import io.melbetro.analytics.model.collaborative.CollaborativeActivityLabels;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Loads the collaborative activity definition at the startup, from the
 * {@code analytics-collaborative-activities.json} resources of the classpath.
 *
 * <p>A malformed resource — unreadable JSON, or a declared key whose value
 * does not match the expected shape — skips only its own file: the other
 * declarations are still registered. Unknown keys are recorded and
 * ignored.</p>
 */
@Service
public class CollaborativeActivityServiceImpl implements CollaborativeActivityService {

  private static final Log                   LOG                     =
                                                 ExoLogger.getLogger(CollaborativeActivityServiceImpl.class);

  /**
   * Stream operations: they count only when their activity type is not
   * excluded.
   */
  private static final Set<String>           STREAM_OPERATIONS       = Set.of("createActivity", "createComment");

  /**
   * getResources returns every copy of this name on the classpath, so each jar can ship its own
   * declaration file.
   */
  private static final String                RESOURCE_NAME           = "analytics-collaborative-activities.json";

  /**
   * Top-level keys recognised by parse; any other top-level key is recorded as ignored.
   */
  private static final String                KEY_MODULES             = "modules";

  private static final String                KEY_OPERATIONS          = "operations";

  private static final String                KEY_LEGACY_OPERATIONS   = "legacyOperations";

  private static final String                KEY_EXCLUDED_ACTIVITY_TYPES  = "excludedActivityTypes";

  private static final String                KEY_BROWSER_OPERATIONS  = "browserOperations";

  private static final String                KEY_LABELS              = "labels";

  /**
   * Keys recognised inside the labels object; others are recorded with a "labels." prefix.
   */
  private static final String                KEY_TITLE               = "title";

  private static final String                KEY_COUNTED             = "counted";

  /**
   * Keys recognised inside each browserOperations entry; others are recorded with a
   * "browserOperations." prefix.
   */
  private static final String                KEY_OPERATION           = "operation";

  private static final String                KEY_MODULE              = "module";

  /**
   * Field used for activity types when appendFilterClause is given null fields.
   */
  private static final String                ACTIVITY_TYPE_FIELD     = "activityType";

  /**
   * Appended to each activity type field so excluded types are also matched on its keyword
   * sub-field.
   */
  private static final String                KEYWORD_SUB_FIELD_SUFFIX = ".keyword";

  /**
   * Starts as the empty definition so readers never get null before init runs; init then replaces
   * the whole definition in one set.
   */
  private final AtomicReference<CollaborativeActivityDefinition> definition =
                                                                             new AtomicReference<>(CollaborativeActivityDefinition.empty());

  @PostConstruct
  public void init() {
    // Scans the class loader of this class, so only resources visible to it are found.
    definition.set(load(getClass().getClassLoader()));
  }

  @Override
  public CollaborativeActivityDefinition getDefinition() {
    return definition.get();
  }

  @Override
  public void appendFilterClause(StringBuilder esQuery, boolean negated, List<String> activityTypeFields) {
    // Null means the default field only; an empty list gives no activity type exclusion for stream
    // operations.
    JSONObject clause = buildClause(activityTypeFields == null ? List.of(ACTIVITY_TYPE_FIELD)
                                                               : activityTypeFields);
    // Negated, the result matches exactly the documents the plain clause rejects, including
    // everything when the plain clause is match_none.
    if (negated) {
      // the clause is wrapped in a must_not block
      clause = new JSONObject().put("bool", new JSONObject().put("must_not", new JSONArray().put(clause)));
    }
    // The JSONObject is appended through its toString, as compact JSON, so the caller must place
    // it where a query clause is expected.
    esQuery.append(clause);
  }

  @Override
  public boolean isCollaborative(String operation, String activityType, String statisticOrigin) {
    // Null, empty or whitespace operations are never collaborative.
    if (StringUtils.isBlank(operation)) {
      return false;
    }
    // A single read: the operation is evaluated against one definition.
    CollaborativeActivityDefinition currentDefinition = definition.get();
    // Browser operations count whatever their statistic origin or activity type.
    if (currentDefinition.getBrowserOperations().containsKey(operation)) {
      return true;
    }
    // Any statistic origin rules the event out, as does an operation the definition does not list.
    if (StringUtils.isNotBlank(statisticOrigin)
        || !currentDefinition.getServerOperations().contains(operation)) {
      return false;
    }
    // For example, createComment with an excluded activity type gives false, with a blank activity
    // type gives true, and a non-stream server operation always gives true here.
    return !STREAM_OPERATIONS.contains(operation)
        || StringUtils.isBlank(activityType)
        || !currentDefinition.getExcludedActivityTypes().contains(activityType);
  }

  public boolean isBrowserOperation(String operation) {
    // Null-safe check, answered from the current definition only.
    return operation != null && definition.get().getBrowserOperations().containsKey(operation);
  }

  public String getBrowserOperationModule(String operation) {
    // Returns the module recorded for the operation, or null for null or any operation that is not
    // a browser operation.
    return operation == null ? null : definition.get().getBrowserOperations().get(operation);
  }

  /**
   * Loads the declarations from the given class loader.
   */
  CollaborativeActivityDefinition load(ClassLoader classLoader) {
    List<URL> urls;
    try {
      // Each URL found becomes one candidate declaration; none found gives an empty definition.
      urls = Collections.list(classLoader.getResources(RESOURCE_NAME));
    } catch (IOException e) {
      LOG.warn("Collaborative activity declarations could not be listed, nothing is declared", e);
      // A listing failure still reaches the summary log below, with zero declarations.
      urls = List.of();
    }
    List<CollaborativeActivityDeclaration> declarations = new ArrayList<>();
    List<String> skippedFiles = new ArrayList<>();
    List<String> ignoredKeys = new ArrayList<>();
    List<String> skippedBrowserOperations = new ArrayList<>();
    // Each file is parsed on its own, so one bad file does not stop the others.
    for (URL url : urls) {
      String source = url.toString();
      try {
        declarations.add(parse(source, readContent(url), ignoredKeys, skippedBrowserOperations));
      } catch (IOException | JSONException | IllegalArgumentException e) {
        skippedFiles.add(source);
        LOG.warn("Collaborative activity declaration {} skipped, its content is not valid: {}",
                 source,
                 e.getMessage());
      }
    }
    CollaborativeActivityDefinition loaded = new CollaborativeActivityDefinition(declarations,
                                                                                 skippedFiles,
                                                                                 ignoredKeys,
                                                                                 skippedBrowserOperations);
    // One summary line per load, with the counts taken from the built definition and the three
    // lists of what was left out.
    LOG.info("Collaborative activity definition loaded from {} declaration(s): {} server operation(s), {} excluded activity type(s), {} browser operation(s). Skipped files: {}. Ignored keys: {}. Browser operations skipped for a missing module: {}",
             loaded.getDeclarations().size(),
             loaded.getServerOperations().size(),
             loaded.getExcludedActivityTypes().size(),
             loaded.getBrowserOperations().size(),
             loaded.getSkippedFiles(),
             loaded.getIgnoredKeys(),
             loaded.getSkippedBrowserOperations());
    return loaded;
  }

  private String readContent(URL url) throws IOException {
    try (InputStream inputStream = url.openStream()) {
      // Reads the whole resource as UTF-8 text; the stream is closed even when reading fails.
      return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }
  }

  private CollaborativeActivityDeclaration parse(String source,
                                                 String content,
                                                 List<String> ignoredKeys,
                                                 List<String> skippedBrowserOperations) {
    // Throws JSONException when the text is not a JSON object, for example a top-level array.
    JSONObject json = new JSONObject(content);
    CollaborativeActivityDeclaration declaration = new CollaborativeActivityDeclaration();
    declaration.setSource(source);
    // A key that is absent leaves its setter uncalled, so the declaration keeps whatever default
    // it has.
    for (String key : json.keySet()) {
      switch (key) {
      case KEY_MODULES:
        declaration.setModules(stringList(json, key));
        break;
      case KEY_OPERATIONS:
        declaration.setOperations(stringList(json, key));
        break;
      case KEY_LEGACY_OPERATIONS:
        declaration.setLegacyOperations(stringList(json, key));
        break;
      case KEY_EXCLUDED_ACTIVITY_TYPES:
        declaration.setExcludedActivityTypes(stringList(json, key));
        break;
      case KEY_BROWSER_OPERATIONS:
        declaration.setBrowserOperations(browserOperations(source, json, ignoredKeys, skippedBrowserOperations));
        break;
      case KEY_LABELS:
        declaration.setLabels(labels(source, json, ignoredKeys));
        break;
      default:
        ignoreKey(source, key, ignoredKeys);
        break;
      }
    }
    return declaration;
  }

  private String string(JSONObject json, String key) {
    // Any non-string value, such as a number or null, fails the whole file.
    if (json.get(key) instanceof String value) {
      return value;
    }
    throw new IllegalArgumentException("'" + key + "' must be a string");
  }

  private List<String> stringList(JSONObject json, String key) {
    // An empty array gives an empty list; ["a", 1] fails at entry 1 and skips the whole file.
    if (json.get(key) instanceof JSONArray array) {
      List<String> values = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        if (array.get(i) instanceof String value) {
          values.add(value);
        } else {
          throw new IllegalArgumentException("'" + key + "' must be a list of strings, entry " + i + " is not a string");
        }
      }
      return values;
    }
    throw new IllegalArgumentException("'" + key + "' must be a list of strings");
  }

  private List<CollaborativeActivityBrowserOperation> browserOperations(String source,
                                                                        JSONObject json,
                                                                        List<String> ignoredKeys,
                                                                        List<String> skippedBrowserOperations) {
    // A non-array value fails the file, but a missing or blank module only drops that entry.
    if (json.get(KEY_BROWSER_OPERATIONS) instanceof JSONArray array) {
      List<CollaborativeActivityBrowserOperation> browserOperations = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        if (!(array.get(i) instanceof JSONObject entry)) {
          throw new IllegalArgumentException("'browserOperations' must be a list of objects, entry " + i + " is not an object");
        }
        // opt gives null for a missing operation, which fails the instanceof test the same way a
        // non-string does.
        if (!(entry.opt(KEY_OPERATION) instanceof String operation) || StringUtils.isBlank(operation)) {
          throw new IllegalArgumentException("'browserOperations' entry " + i + " has no operation");
        }
        // Unknown keys are recorded before the module check, so they are reported even for an
        // entry that is then skipped.
        for (String key : entry.keySet()) {
          if (!KEY_OPERATION.equals(key) && !KEY_MODULE.equals(key)) {
            ignoreKey(source, "browserOperations." + key, ignoredKeys);
          }
        }
        if (entry.opt(KEY_MODULE) instanceof String module && StringUtils.isNotBlank(module)) {
          browserOperations.add(new CollaborativeActivityBrowserOperation(operation, module));
        } else {
          // An entry without a module is recorded as skipped
          skippedBrowserOperations.add(source + ": " + operation);
          LOG.warn("Browser operation '{}' skipped in collaborative activity declaration {}: it names no module",
                   operation,
                   source);
        }
      }
      return browserOperations;
    }
    throw new IllegalArgumentException("'browserOperations' must be a list of objects");
  }

  private CollaborativeActivityLabels labels(String source, JSONObject json, List<String> ignoredKeys) {
    // Only an object is accepted; its unknown keys are recorded rather than failing the file.
    if (json.get(KEY_LABELS) instanceof JSONObject labelsJson) {
      CollaborativeActivityLabels labels = new CollaborativeActivityLabels();
      for (String key : labelsJson.keySet()) {
        switch (key) {
        case KEY_TITLE:
          labels.setTitle(string(labelsJson, key));
          break;
        case KEY_COUNTED:
          labels.setCounted(stringList(labelsJson, key));
          break;
        default:
          ignoreKey(source, "labels." + key, ignoredKeys);
          break;
        }
      }
      return labels;
    }
    throw new IllegalArgumentException("'labels' must be an object");
  }

  private void ignoreKey(String source, String key, List<String> ignoredKeys) {
    // Entries read "source: key", with nested keys prefixed by their parent key.
    ignoredKeys.add(source + ": " + key);
    LOG.warn("Unknown key '{}' ignored in collaborative activity declaration {}", key, source);
  }

  /**
   * Builds the clause matching collaborative activities: server operations
   * without statistic origin, stream operations ({@link #STREAM_OPERATIONS})
   * without statistic origin and not of an excluded activity type, and browser
   * operations.
   */
  private JSONObject buildClause(List<String> activityTypeFields) {
    // One read, so all three branches are built from the same definition.
    CollaborativeActivityDefinition currentDefinition = definition.get();
    // Splits the server operations: with {createActivity, likeActivity}, streamOperations becomes
    // {createActivity} and serverOperations {likeActivity}; LinkedHashSet keeps the definition's
    // order in the query text.
    Set<String> serverOperations = new LinkedHashSet<>(currentDefinition.getServerOperations());
    Set<String> streamOperations = new LinkedHashSet<>(serverOperations);
    streamOperations.retainAll(STREAM_OPERATIONS);
    serverOperations.removeAll(STREAM_OPERATIONS);
    JSONArray should = new JSONArray();
    // Non-stream server operations match only when statisticOrigin is absent.
    if (!serverOperations.isEmpty()) {
      should.put(new JSONObject().put("bool",
                                      new JSONObject().put("filter", new JSONArray().put(terms("operation", serverOperations)))
                                                      .put("must_not", new JSONArray().put(originExists()))));
    }
    if (!streamOperations.isEmpty()) {
      JSONArray mustNot = new JSONArray().put(originExists());
      Set<String> excludedActivityTypes = currentDefinition.getExcludedActivityTypes();
      // With fields [activityType] and excluded {x}, must_not gets the exists clause plus terms on
      // activityType and on activityType.keyword, both for [x].
      if (!excludedActivityTypes.isEmpty()) {
        // Both the field itself and its keyword sub-field.
        for (String activityTypeField : activityTypeFields) {
          mustNot.put(terms(activityTypeField, excludedActivityTypes));
          mustNot.put(terms(activityTypeField + KEYWORD_SUB_FIELD_SUFFIX, excludedActivityTypes));
        }
      }
      should.put(new JSONObject().put("bool",
                                      new JSONObject().put("filter", new JSONArray().put(terms("operation", streamOperations)))
                                                      .put("must_not", mustNot)));
    }
    // Browser operations match on the operation alone, with no origin or activity type condition.
    if (!currentDefinition.getBrowserOperations().isEmpty()) {
      should.put(terms("operation", currentDefinition.getBrowserOperations().keySet()));
    }
    // With nothing declared, the clause matches no document, since an empty should list would not
    // do so reliably.
    if (should.isEmpty()) {
      return new JSONObject().put("match_none", new JSONObject());
    }
    // minimum_should_match 1 makes any single branch enough for a match.
    return new JSONObject().put("bool", new JSONObject().put("minimum_should_match", 1).put("should", should));
  }

  private JSONObject terms(String field, Collection<String> values) {
    // One terms clause matching any of the values on the given field.
    return new JSONObject().put("terms", new JSONObject().put(field, new JSONArray(values)));
  }

  private JSONObject originExists() {
    // Matches documents that have any indexed statisticOrigin value.
    return new JSONObject().put("exists", new JSONObject().put("field", "statisticOrigin"));
  }

}
