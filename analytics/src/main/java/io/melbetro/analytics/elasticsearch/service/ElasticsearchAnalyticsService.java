/*
 * Answers statistic queries by building JSON search requests from lists of field filters and
 * turning the engine's answers into samples, chart data and field values, while writes go straight
 * to the storage component. A view of the field mappings, held in an atomic reference and copied
 * to the settings, decides how each field is sent: scripted entries become painless scripts,
 * fields with a keyword sub-field are sent as field.keyword, and the virtual collaborativeActivity
 * field becomes a clause from the collaborative activity service. start fills the view on a
 * background thread, and until that read ends the view is empty, so raw field names are used.
 * getSamples and getChart gather their conditions through conditions, and query turns them into
 * the bool query that retrieveData and computeChartData send.
 */
package io.melbetro.analytics.elasticsearch.service;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.api.service.CollaborativeActivityService;
import io.melbetro.analytics.elasticsearch.storage.ElasticsearchAnalyticsStorage;
import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.model.StatisticFieldMapping;
import io.melbetro.analytics.model.StatisticFieldValue;
import io.melbetro.analytics.model.chart.ChartAggregationLabel;
import io.melbetro.analytics.model.chart.ChartAggregationResult;
import io.melbetro.analytics.model.chart.ChartAggregationValue;
import io.melbetro.analytics.model.chart.ChartData;
import io.melbetro.analytics.model.chart.ChartDataList;
import io.melbetro.analytics.model.filter.AnalyticsFilter;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregation;
import io.melbetro.analytics.model.filter.aggregation.AnalyticsAggregationType;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilter;
import io.melbetro.analytics.model.filter.search.AnalyticsFieldFilterType;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Answers the samples and charts of the statistics from the search engine.
 *
 * <p>The field collaborativeActivity is virtual: no document holds it. A
 * filter on it becomes the clause of the collaborative activity definition,
 * and each sample read back carries it when the definition counts it.</p>
 *
 * <p>The view of the fields, merged from the mappings of the indices, is
 * stored in the settings and never holds the virtual field.</p>
 */
@Service
public class ElasticsearchAnalyticsService implements AnalyticsService {

  /**
   * Also names its variants: isVariant treats collaborativeActivity_x as the same field, so such
   * keys are dropped from the view, from the merged mappings and from the samples read back.
   */
  public static final String                                COLLABORATIVE_ACTIVITY   = "collaborativeActivity";

  /**
   * A filter on the virtual field can match only when its values hold this one, and a sample
   * counted as collaborative carries it.
   */
  public static final String                                YES                      = "YES";

  private static final Log                                  LOG                      =
                                                                ExoLogger.getLogger(ElasticsearchAnalyticsService.class);

  /**
   * Entries of the view that are scripts on the timestamp rather than stored
   * fields.
   */
  private static final List<String>                         SCRIPTED_FIELDS          = List.of("doc['timestamp'].value.dayOfWeek",
                                                                                               "doc['timestamp'].value.hour");

  /**
   * Base name passed with its variants to the collaborative clause and read back, under the first
   * variant holding a value, in toStatisticData.
   */
  private static final String                               ACTIVITY_TYPE            = "activityType";

  private static final String                               STATISTIC_ORIGIN         = "statisticOrigin";

  private static final String                               TIMESTAMP                = "timestamp";

  /**
   * Every bucket level of a chart is named this, each inside its parent, and collectResults reads
   * the buckets back under the same name, so both sides must change together.
   */
  private static final String                               AGGREGATION_RESULT       = "aggregation_result";

  /**
   * Name of the y axis metric under the innermost bucket, read back by collectResults.
   */
  private static final String                               AGGREGATION_RESULT_VALUE = "aggregation_result_value";

  private static final String                               KEYWORD_TYPE             = "keyword";

  private static final String                               TEXT_TYPE                = "text";

  /**
   * The view is stored as one JSON string under this key, global context, analytics scope.
   */
  private static final String                               FIELDS_MAPPING_KEY       = "fieldsMapping";

  private static final Scope                                FIELDS_MAPPING_SCOPE     = Scope.APPLICATION.id("analytics");

  /**
   * Compared with the aggregation name of a type to decide which aggregations get a size.
   */
  private static final String                               TERMS                    = "terms";

  @Autowired
  private ElasticsearchAnalyticsStorage                     elasticsearchStorage;

  @Autowired
  private SettingService                                    settingService;

  @Autowired
  private CollaborativeActivityService                      collaborativeActivityService;

  /**
   * Count of buckets an aggregation asks when it sets no limit of its own.
   */
  @Value("${analytics.aggregation.terms.size:200}")
  private int                                               aggregationReturnedDocumentsSize;

  /**
   * The view of the fields, replaced as a whole so that a reader never sees it
   * change under it.
   */
  private final AtomicReference<Map<String, StatisticFieldMapping>> esMappings            = new AtomicReference<>(Map.of());

  /**
   * Used only for the read of the view at start.
   */
  private ExecutorService                                   refreshExecutor;

  @PostConstruct
  public void start() {
    refreshExecutor = Executors.newSingleThreadExecutor(task -> new Thread(task, "analytics-fields-mapping"));
    // The read runs off the starting thread, so an engine that is slow or down does not hold up
    // the start; a failure is only logged and the view stays empty until retrieveMapping is called
    // again.
    refreshExecutor.execute(() -> {
      try {
        retrieveMapping(false);
      } catch (Exception e) {
        LOG.warn("The view of the analytics fields could not be read at start", e);
      }
    });
  }

  @PreDestroy
  public void stop() {
    if (refreshExecutor != null) {
      // shutdownNow interrupts a read still running; the view keeps whatever it held.
      refreshExecutor.shutdownNow();
    }
  }

  @Override
  public void addStatisticData(StatisticData statisticData) {
    // A timestamp of 0 means unset and is replaced by the time of recording in milliseconds.
    if (statisticData.getTimestamp() == 0) {
      statisticData.setTimestamp(System.currentTimeMillis());
    }
    elasticsearchStorage.addStatisticData(statisticData);
  }

  /**
   * The field and its values, and the collaborative condition, are added to the filters; reading
   * starts at the first hit, and the limit becomes the size of the search.
   */
  @Override
  public List<StatisticData> getSamples(List<AnalyticsFieldFilter> filters,
                                        String filterField,
                                        List<String> filterValues,
                                        String sortBy,
                                        String sortDirection,
                                        int limit,
                                        boolean collaborativeOnly) {
    // Samples come newest first, so the asked sort is not used
    return retrieveData(conditions(filters, filterField, filterValues, collaborativeOnly), 0, limit, null);
  }

  @Override
  public ChartDataList getChart(List<AnalyticsFieldFilter> filters,
                                String filterField,
                                List<String> filterValues,
                                String xAxisField,
                                AnalyticsAggregationType xAxisType,
                                String xAxisSortDirection,
                                String yAxisField,
                                AnalyticsAggregationType yAxisType,
                                String yAxisSortDirection,
                                int limit,
                                boolean collaborativeOnly) {
    AnalyticsFilter filter = new AnalyticsFilter();
    filter.setFilters(conditions(filters, filterField, filterValues, collaborativeOnly));
    // The limit goes to the x axis aggregation, where a terms aggregation uses it as its bucket
    // size when the type allows a limit.
    filter.addXAxisAggregation(new AnalyticsAggregation(xAxisType, xAxisField, xAxisSortDirection, null, limit));
    // A limit of 0 leaves a y axis terms aggregation at the configured default size; a COUNT y
    // axis adds no aggregation at all.
    filter.setYAxisAggregation(new AnalyticsAggregation(yAxisType, yAxisField, yAxisSortDirection, null, 0));
    return computeChartData(filter);
  }

  /**
   * The statistics meeting every filter, sorted on their timestamp, newest
   * first when no direction is given.
   */
  public List<StatisticData> retrieveData(List<AnalyticsFieldFilter> filters, long offset, long limit, String sortDirection) {
    JSONObject query = new JSONObject();
    query.put("query", query(filters));
    // The asked direction is passed as given; a blank one becomes desc.
    query.put("sort",
              new JSONArray().put(new JSONObject().put(TIMESTAMP,
                                                       new JSONObject().put("order", StringUtils.defaultIfBlank(sortDirection, "desc")))));
    query.put("from", offset);
    query.put("size", limit);
    // The path hits.hits is read with getJSONObject, so an answer without it raises a
    // JSONException.
    JSONArray hits = new JSONObject(elasticsearchStorage.search(query.toString())).getJSONObject("hits").getJSONArray("hits");
    List<StatisticData> samples = new ArrayList<>();
    for (int i = 0; i < hits.length(); i++) {
      // Only the stored document is read; the hit's metadata is dropped.
      samples.add(toStatisticData(hits.getJSONObject(i).getJSONObject("_source")));
    }
    return samples;
  }

  /**
   * Nests one bucket aggregation per x axis aggregation, from the first one,
   * with the y axis metric under the innermost; a y axis count is the count of
   * each bucket.
   */
  public ChartDataList computeChartData(AnalyticsFilter filter) {
    AnalyticsAggregation yAxis = filter.getYAxisAggregation();
    // A COUNT needs no metric, since each bucket's doc_count is already its count; a null y axis
    // is read the same way.
    boolean yAxisMetric = yAxis != null && yAxis.getType() != AnalyticsAggregationType.COUNT;
    JSONObject aggregations = yAxisMetric ? new JSONObject().put(AGGREGATION_RESULT_VALUE, aggregation(yAxis)) : null;
    List<AnalyticsAggregation> xAxis = filter.getXAxisAggregations();
    // Built from the innermost out, each level wrapping the one before. With x axes [month, user]
    // and an avg y axis: {aggregation_result: {date_histogram, aggs: {aggregation_result: {terms,
    // aggs: {aggregation_result_value: {avg}}}}}}.
    for (int i = xAxis.size() - 1; i >= 0; i--) {
      JSONObject bucketAggregation = aggregation(xAxis.get(i));
      if (aggregations != null) {
        bucketAggregation.put("aggs", aggregations);
      }
      aggregations = new JSONObject().put(AGGREGATION_RESULT, bucketAggregation);
    }
    // Size 0 asks for no hits, only aggregations; track_total_hits makes the engine count every
    // match rather than stop at its default cap.
    JSONObject query = new JSONObject().put("query", query(filter.getFilters())).put("size", 0).put("track_total_hits", true);
    // With no x axis and a COUNT y axis no aggregation is sent, and the chart holds one result:
    // the total count.
    if (aggregations != null) {
      query.put("aggs", aggregations);
    }
    JSONObject answer = new JSONObject(elasticsearchStorage.search(query.toString()));

    ChartDataList chartDataList = new ChartDataList(null);
    // totalHits reads both the object form of the total and a plain number.
    chartDataList.setDataCount(totalHits(answer));
    // An answer without _shards comes from every shard
    chartDataList.setFailedShards(answer.optJSONObject("_shards", new JSONObject()).optInt("failed"));
    List<ChartAggregationResult> results = new ArrayList<>();
    // Starts at the top of the answer with the total as count, so with no x axis the one result
    // carries the total.
    collectResults(answer.optJSONObject("aggregations", new JSONObject()),
                   chartDataList.getDataCount(),
                   new ArrayList<>(),
                   xAxis,
                   yAxisMetric,
                   results);
    // The limit cuts the flattened list, counted over every nested bucket: two levels of 3 and 4
    // buckets give 12 results, and a limit of 5 keeps the first 5 in the engine's order.
    if (filter.getLimit() > 0 && results.size() > filter.getLimit()) {
      results = new ArrayList<>(results.subList(0, (int) filter.getLimit()));
    }
    // Labels are added in the order of the results, so the two lists line up.
    results.forEach(result -> chartDataList.getAggregationLabels().add(result.getLabel()));
    chartDataList.getCharts().add(new ChartData(null, results, null, null));
    return chartDataList;
  }

  /**
   * The values the field takes, the most frequent first.
   */
  public List<StatisticFieldValue> retrieveFieldValues(String field, int limit) {
    // Handled before any lookup, since the view never holds the field.
    if (COLLABORATIVE_ACTIVITY.equals(field)) {
      // Its only value comes from the definition, never from a document
      return List.of(new StatisticFieldValue(YES));
    }
    // A limit above 0 is used when the type allows one; otherwise the configured default size
    // applies.
    AnalyticsAggregation values = new AnalyticsAggregation(AnalyticsAggregationType.TERMS, field, null, null, limit);
    // No query is sent, so the values are counted over every statistic.
    JSONObject query = new JSONObject().put("size", 0).put("aggs", new JSONObject().put(AGGREGATION_RESULT, aggregation(values)));
    // Read through opt calls, so an answer without aggregations or buckets gives an empty list
    // rather than an error.
    JSONArray buckets = new JSONObject(elasticsearchStorage.search(query.toString())).optJSONObject("aggregations", new JSONObject())
                                                                                    .optJSONObject(AGGREGATION_RESULT, new JSONObject())
                                                                                    .optJSONArray("buckets", new JSONArray());
    List<StatisticFieldValue> fieldValues = new ArrayList<>();
    for (int i = 0; i < buckets.length(); i++) {
      // The key as string is preferred, as a date bucket has one.
      fieldValues.add(new StatisticFieldValue(bucketKey(buckets.getJSONObject(i))));
    }
    return fieldValues;
  }

  /**
   * Whether a field takes keyword values: a field is closed once any of its
   * variants, in the view or mapped since, was typed otherwise than as text
   * or keyword. An unknown field counts as a keyword.
   */
  public boolean isKeywordField(String fieldName) {
    // A blank name is never a keyword field.
    if (StringUtils.isBlank(fieldName)) {
      return false;
    }
    // A variant is a name followed by _ and a suffix: every variant leads to the same field
    String baseName = StringUtils.substringBefore(fieldName, "_");
    // The view goes in first and the fields mapped since the last full read overwrite it, so the
    // newer type wins for the same name.
    Map<String, String> types = new HashMap<>();
    esMappings.get().forEach((name, mapping) -> types.put(name, mapping.getType()));
    types.putAll(elasticsearchStorage.getMappedFieldNames());
    // allMatch on no entry answers true. For "activityType_2" the base is activityType, and
    // activityType and each activityType_x are tested.
    return types.entrySet()
                .stream()
                .filter(type -> isVariant(type.getKey(), baseName))
                .allMatch(type -> KEYWORD_TYPE.equals(type.getValue()) || TEXT_TYPE.equals(type.getValue()));
  }

  /**
   * The view, read from the settings, or refreshed from the indices and stored
   * when none is stored or a refresh is forced.
   */
  public Set<StatisticFieldMapping> retrieveMapping(boolean forceRefresh) {
    // The stored view is used unless a refresh is forced; when none is stored, the view is rebuilt
    // from the indices and stored.
    if (forceRefresh || !readFieldsMapping()) {
      // This read also clears the storage's list of fields mapped since, so after it
      // isKeywordField relies on the view.
      mergeIndicesMappings(elasticsearchStorage.retrieveAllAnalyticsIndexesMapping());
      storeFieldsMappings();
    }
    return Set.copyOf(esMappings.get().values());
  }

  /**
   * Reads the stored view, and tells whether one is stored.
   */
  public boolean readFieldsMapping() {
    // The value is the JSON string written by storeFieldsMappings.
    SettingValue<?> stored = settingService.get(Context.GLOBAL, FIELDS_MAPPING_SCOPE, FIELDS_MAPPING_KEY);
    if (stored == null || stored.getValue() == null) {
      return false;
    }
    // A stored value that is not JSON raises a JSONException.
    JSONObject json = new JSONObject(stored.getValue().toString());
    Map<String, StatisticFieldMapping> view = new HashMap<>();
    for (String name : json.keySet()) {
      // A view saved before the field was reserved may hold it
      if (!isVariant(name, COLLABORATIVE_ACTIVITY)) {
        JSONObject mapping = json.getJSONObject(name);
        // Keys missing from an entry read as an empty type and false flags.
        view.put(name,
                 new StatisticFieldMapping(name,
                                           mapping.optString("type"),
                                           mapping.optBoolean("hasKeywordSubField"),
                                           mapping.optBoolean("scriptedField"),
                                           mapping.optBoolean("typeConflict")));
      }
    }
    // The whole view is replaced at once by an unmodifiable copy.
    esMappings.set(Map.copyOf(view));
    return true;
  }

  public void storeFieldsMappings() {
    JSONObject json = new JSONObject();
    // The keys come from the getters of each mapping, so they must keep matching the names
    // readFieldsMapping reads.
    esMappings.get().forEach((name, mapping) -> json.put(name, new JSONObject(mapping)));
    settingService.set(Context.GLOBAL, FIELDS_MAPPING_SCOPE, FIELDS_MAPPING_KEY, SettingValue.create(json.toString()));
  }

  /**
   * Merges the mappings of the indices, as the engine answers them, into the
   * view. An entry that no index holds any more stays.
   */
  public Set<StatisticFieldMapping> mergeIndicesMappings(String indicesMapping) {
    // Built anew on each call, from this answer only.
    Map<String, StatisticFieldMapping> merged = new HashMap<>();
    JSONObject indices = new JSONObject(indicesMapping);
    // The answer is keyed by index name, each holding mappings.properties.
    for (String index : indices.keySet()) {
      // Only the top level of properties is read; the fields inside an object field are not.
      JSONObject properties = indices.getJSONObject(index)
                                     .optJSONObject("mappings", new JSONObject())
                                     .optJSONObject("properties", new JSONObject());
      for (String name : properties.keySet()) {
        if (isVariant(name, COLLABORATIVE_ACTIVITY)) {
          continue;
        }
        JSONObject definition = properties.getJSONObject(name);
        // A definition without a type is an object field
        String type = definition.optString("type", "object");
        // True when the field is a multi-field with a sub-field named keyword.
        boolean hasKeywordSubField = definition.optJSONObject("fields", new JSONObject()).has(KEYWORD_TYPE);
        // The first index met fixes the type; a later one with another type marks the entry in
        // conflict, keeping the first type. Index A with amount long and B with amount keyword
        // give long, in conflict.
        StatisticFieldMapping known = merged.putIfAbsent(name, new StatisticFieldMapping(name, type, hasKeywordSubField));
        if (known != null && !known.getType().equals(type)) {
          known.setTypeConflict(true);
        }
      }
    }
    Map<String, StatisticFieldMapping> view = new HashMap<>(esMappings.get());
    // A merged entry replaces the view's whole entry, so its conflict flag reflects this read
    // only.
    view.putAll(merged);
    // Scripted entries are put back on each merge as long values.
    SCRIPTED_FIELDS.forEach(script -> view.put(script, new StatisticFieldMapping(script, "long", false, true, false)));
    esMappings.set(Map.copyOf(view));
    return Set.copyOf(view.values());
  }

  private List<AnalyticsFieldFilter> conditions(List<AnalyticsFieldFilter> filters,
                                                String filterField,
                                                List<String> filterValues,
                                                boolean collaborativeOnly) {
    // Copied so that the caller's list is not changed.
    List<AnalyticsFieldFilter> conditions = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    if (StringUtils.isNotBlank(filterField) && filterValues != null && !filterValues.isEmpty()) {
      conditions.add(new AnalyticsFieldFilter(filterField, AnalyticsFieldFilterType.IN_SET, String.join(",", filterValues)));
    }
    if (collaborativeOnly) {
      // Turned by condition into the collaborative clause of the service.
      conditions.add(new AnalyticsFieldFilter(COLLABORATIVE_ACTIVITY, AnalyticsFieldFilterType.EQUAL, YES));
    }
    return conditions;
  }

  /**
   * A bool query whose must array holds one condition per filter, and stays
   * when empty.
   */
  private JSONObject query(List<AnalyticsFieldFilter> filters) {
    // An empty must array matches every statistic.
    JSONArray must = new JSONArray();
    if (filters != null) {
      for (AnalyticsFieldFilter filter : filters) {
        JSONObject condition = condition(filter);
        if (condition != null) {
          must.put(condition);
        }
      }
    }
    return new JSONObject().put("bool", new JSONObject().put("must", must));
  }

  /**
   * The condition of a filter, or null when it matches every statistic.
   */
  private JSONObject condition(AnalyticsFieldFilter filter) {
    AnalyticsFieldFilterType type = filter.getType();
    // IS_NULL is built as exists, then wrapped in must_not.
    boolean negated = type == AnalyticsFieldFilterType.NOT_EQUAL || type == AnalyticsFieldFilterType.NOT_IN_SET
        || type == AnalyticsFieldFilterType.IS_NULL;
    boolean presence = type == AnalyticsFieldFilterType.NOT_NULL || type == AnalyticsFieldFilterType.IS_NULL;
    // StringUtils.split drops empty tokens: "a,,b" gives [a, b]; a null value gives no values.
    List<String> values = filter.getValue() == null ? List.of() : Arrays.asList(StringUtils.split(filter.getValue(), ','));
    String field = filter.getField();
    // Presence filters skip the value check: NOT_NULL asks the clause itself, IS_NULL its
    // negation.
    if (COLLABORATIVE_ACTIVITY.equals(field)) {
      // YES is the only value of the field: a filter on another one matches
      // nothing, and its negation everything
      if (!presence && !values.contains(YES)) {
        return negated ? null : matchNone();
      }
      StringBuilder clause = new StringBuilder();
      collaborativeActivityService.appendFilterClause(clause, negated, activityTypeFields());
      return new JSONObject(clause.toString());
    }
    StatisticFieldMapping mapping = esMappings.get().get(field);
    if (mapping != null && mapping.isScriptedField()) {
      // A script is no stored field, so no statistic holds a value under its name
      return negated ? null : matchNone();
    }
    // Terms are sent on the keyword sub-field; exists and range use the field's own name.
    String indexedField = indexedField(field);
    // The switch expression has no default, so a new filter type does not compile until it gets a
    // case here.
    JSONObject condition = switch (type) {
    // EQUAL sends the whole value, commas included, not the split values.
    case EQUAL, NOT_EQUAL -> new JSONObject().put("term", new JSONObject().put(indexedField, filter.getValue()));
    case IN_SET, NOT_IN_SET -> new JSONObject().put("terms", new JSONObject().put(indexedField, new JSONArray(values)));
    case NOT_NULL, IS_NULL -> new JSONObject().put("exists", new JSONObject().put("field", field));
    case GREATER -> new JSONObject().put("range", new JSONObject().put(field, new JSONObject().put("gt", filter.getValue())));
    };
    // NOT_IN_SET on module with "a,b" gives {"bool": {"must_not": [{"terms": {"module": ["a",
    // "b"]}}]}}.
    return negated ? new JSONObject().put("bool", new JSONObject().put("must_not", new JSONArray().put(condition))) : condition;
  }

  /**
   * The activity type and its variants in the view, where the collaborative
   * clause looks for the excluded types.
   */
  private List<String> activityTypeFields() {
    // Sorted without duplicates; activityType is included even when the view lacks it.
    Set<String> fields = new TreeSet<>();
    fields.add(ACTIVITY_TYPE);
    esMappings.get().keySet().stream().filter(name -> isVariant(name, ACTIVITY_TYPE)).forEach(fields::add);
    return new ArrayList<>(fields);
  }

  private JSONObject aggregation(AnalyticsAggregation aggregation) {
    AnalyticsAggregationType type = aggregation.getType();
    JSONObject body = new JSONObject();
    StatisticFieldMapping mapping = esMappings.get().get(aggregation.getField());
    if (mapping != null && mapping.isScriptedField()) {
      // The script's source is the view key itself, e.g. doc['timestamp'].value.hour.
      body.put("script", new JSONObject().put("source", aggregation.getField()).put("lang", "painless"));
    } else {
      body.put("field", indexedField(aggregation.getField()));
    }
    if (type.isUseInterval()) {
      // Interval aggregations get a calendar interval, day when none is given, and no size.
      body.put("calendar_interval", StringUtils.defaultIfBlank(aggregation.getInterval(), "day"));
    } else if (TERMS.equals(type.getAggName())) {
      // Only terms aggregations get a size.
      boolean limited = type.isUseLimit() && aggregation.getLimit() > 0;
      body.put("size", limited ? aggregation.getLimit() : aggregationReturnedDocumentsSize);
    }
    if (type.isUseSort() && StringUtils.isNotBlank(aggregation.getSortDirection())) {
      // Interval buckets sort on their key and others on their count: a terms aggregation with
      // desc gives order {_count: desc}.
      body.put("order", new JSONObject().put(type.isUseInterval() ? "_key" : "_count", aggregation.getSortDirection()));
    }
    if (aggregation.getMinDocCount() != null) {
      body.put("min_doc_count", aggregation.getMinDocCount());
    }
    // Wrapped under the type's aggregation name, e.g. {"terms": {...}}.
    return new JSONObject().put(type.getAggName(), body);
  }

  /**
   * Walks the buckets depth first, each level adding one value; once there is a value for each x
   * axis aggregation, the bucket reached gives one result, keyed by its last value.
   */
  private void collectResults(JSONObject bucket,
                              long docCount,
                              List<ChartAggregationValue> values,
                              List<AnalyticsAggregation> xAxis,
                              boolean yAxisMetric,
                              List<ChartAggregationResult> results) {
    if (values.size() == xAxis.size()) {
      String key = values.isEmpty() ? null : values.getLast().getFieldValue();
      // A metric without a value gives a null result.
      String result = yAxisMetric ? number(bucket.optJSONObject(AGGREGATION_RESULT_VALUE, new JSONObject()))
                                  : String.valueOf(docCount);
      results.add(new ChartAggregationResult(new ChartAggregationLabel(values), key, result));
      return;
    }
    JSONArray buckets = bucket.optJSONObject(AGGREGATION_RESULT, new JSONObject()).optJSONArray("buckets", new JSONArray());
    for (int i = 0; i < buckets.length(); i++) {
      JSONObject child = buckets.getJSONObject(i);
      List<ChartAggregationValue> childValues = new ArrayList<>(values);
      // The x axis aggregation at the current depth labels the value.
      childValues.add(new ChartAggregationValue(xAxis.get(values.size()), bucketKey(child)));
      // A bucket without doc_count counts 0.
      collectResults(child, child.optLong("doc_count"), childValues, xAxis, yAxisMetric, results);
    }
  }

  private StatisticData toStatisticData(JSONObject source) {
    StatisticData statisticData = new StatisticData();
    Map<String, Object> parameters = new HashMap<>();
    // toMap turns nested objects and arrays into maps and lists.
    for (Map.Entry<String, Object> value : source.toMap().entrySet()) {
      switch (value.getKey()) {
      // Named fields are read with opt calls, so a timestamp that is not a number reads 0.
      case TIMESTAMP -> statisticData.setTimestamp(source.optLong(TIMESTAMP));
      case "userId" -> statisticData.setUserId(source.optLong("userId"));
      case "module" -> statisticData.setModule(source.optString("module"));
      case "subModule" -> statisticData.setSubModule(source.optString("subModule"));
      case "operation" -> statisticData.setOperation(source.optString("operation"));
      default -> {
        // A value a page stored under the virtual field is not read back
        if (!isVariant(value.getKey(), COLLABORATIVE_ACTIVITY)) {
          parameters.put(value.getKey(), value.getValue());
        }
      }
      }
    }
    // The activity type is read under its own key, else under its first variant that holds one: in
    // name order, the key comes before its variants
    String activityType = new TreeSet<>(source.keySet()).stream()
                                                        .filter(key -> isVariant(key, ACTIVITY_TYPE))
                                                        .map(source::optString)
                                                        .filter(StringUtils::isNotEmpty)
                                                        .findFirst()
                                                        .orElse(null);
    // The origin is null when the document has none.
    if (collaborativeActivityService.isCollaborative(statisticData.getOperation(),
                                                     activityType,
                                                     source.optString(STATISTIC_ORIGIN, null))) {
      parameters.put(COLLABORATIVE_ACTIVITY, YES);
    }
    statisticData.setParameters(parameters);
    return statisticData;
  }

  /**
   * The name a term or an aggregation is sent on: the keyword sub-field of a
   * text field.
   */
  private String indexedField(String field) {
    StatisticFieldMapping mapping = esMappings.get().get(field);
    // With a keyword sub-field, module is sent as module.keyword; a field unknown to the view is
    // sent as is.
    return mapping != null && mapping.isHasKeywordSubField() ? field + "." + KEYWORD_TYPE : field;
  }

  private static JSONObject matchNone() {
    // Stands for a filter that no statistic can meet.
    return new JSONObject().put("match_none", new JSONObject());
  }

  private static boolean isVariant(String name, String baseName) {
    // activityTypeX is no variant of activityType: only the name itself or the name followed by _
    // is.
    return name.equals(baseName) || name.startsWith(baseName + "_");
  }

  private static String bucketKey(JSONObject bucket) {
    // Date buckets carry key_as_string; other buckets give their key as a string.
    return bucket.optString("key_as_string", bucket.optString("key"));
  }

  private static String number(JSONObject metric) {
    BigDecimal value = metric.optBigDecimal("value", null);
    // Trailing zeros go and no exponent is written: 12.50 gives "12.5", 100.0 gives "100".
    return value == null ? null : value.stripTrailingZeros().toPlainString();
  }

  private static long totalHits(JSONObject answer) {
    JSONObject hits = answer.optJSONObject("hits", new JSONObject());
    JSONObject total = hits.optJSONObject("total");
    // Newer engines answer the total as an object with a value, older ones as a plain number.
    return total == null ? hits.optLong("total") : total.optLong("value");
  }

}
