package io.melbetro.analytics.elasticsearch.storage;

import io.melbetro.analytics.elasticsearch.model.ElasticsearchResponse;
import io.melbetro.analytics.model.StatisticData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.exoplatform.services.listener.ListenerService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Talks to the search engine over its REST API, at the address the
 * configuration gives.
 */
@Component
public class ElasticsearchAnalyticsStorage {

  /**
   * The date of the first day of its period in an index name, e.g. analytics_2024-01-04.
   */
  public static final DateTimeFormatter DAY_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

  private static final long             DAY_MS             = 86_400_000L;

  /**
   * A missing alias, before any statistic is recorded, is read as no index.
   */
  private static final String           LIST_OPTIONS       = "?ignore_unavailable=true&allow_no_indices=true";

  @Autowired
  private ElasticsearchConfiguration    elasticsearchConfiguration;

  @Autowired
  private ListenerService               listenerService;

  private HttpClient                    httpClient         = HttpClients.createDefault();

  /**
   * Name and type of the fields that the indices mapped since the last read
   * of all their mappings.
   */
  private final Map<String, String>     mappedFieldNames   = new ConcurrentHashMap<>();

  private final AtomicBoolean           templatePut        = new AtomicBoolean();

  /**
   * Writes the statistic, its fields then its parameters, into the index of
   * the current period.
   */
  public void addStatisticData(StatisticData statisticData) {
    if (!templatePut.get()) {
      putIndexTemplate();
      templatePut.set(true);
    }
    JSONObject document = new JSONObject();
    document.put("timestamp", statisticData.getTimestamp());
    document.put("userId", statisticData.getUserId());
    document.put("module", statisticData.getModule());
    document.put("subModule", statisticData.getSubModule());
    document.put("operation", statisticData.getOperation());
    if (statisticData.getParameters() != null) {
      statisticData.getParameters().forEach(document::put);
    }
    String index = currentIndex();
    sendPostRequest(index + "/_doc", document.toString());
    recordMappedFields(index, document);
  }

  /**
   * Searches the statistics of every analytics index, and answers the engine's
   * answer as it is.
   */
  public String search(String query) {
    return sendPostRequest(elasticsearchConfiguration.getIndexAlias() + "/_search" + LIST_OPTIONS, query).getMessage();
  }

  /**
   * The mappings of every analytics index, by index name. The fields mapped
   * since then are counted anew.
   */
  public String retrieveAllAnalyticsIndexesMapping() {
    mappedFieldNames.clear();
    return sendGetRequest(elasticsearchConfiguration.getIndexAlias() + "/_mapping" + LIST_OPTIONS).getMessage();
  }

  public Map<String, String> getMappedFieldNames() {
    return Map.copyOf(mappedFieldNames);
  }

  public ElasticsearchResponse sendGetRequest(String uri) {
    return sendGetRequest(uri, true);
  }

  /**
   * With failOnError false, an error status is answered rather than thrown, so
   * that the caller can tell a missing document from a failure.
   */
  public ElasticsearchResponse sendGetRequest(String uri, boolean failOnError) {
    return send(new HttpGet(url(uri)), null, failOnError);
  }

  public ElasticsearchResponse sendPutRequest(String uri, String content) {
    return send(new HttpPut(url(uri)), content, true);
  }

  public ElasticsearchResponse sendPostRequest(String uri, String content) {
    return send(new HttpPost(url(uri)), content, true);
  }

  public ElasticsearchResponse sendDeleteRequest(String uri) {
    return send(new HttpDelete(url(uri)), null, true);
  }

  /**
   * The index template gives each new index the mapping and the alias, so that
   * the index of a new period is read with the others.
   */
  private void putIndexTemplate() {
    JSONObject template = new JSONObject(elasticsearchConfiguration.getIndexTemplateMapping());
    template.put("index_patterns", new JSONArray().put(elasticsearchConfiguration.getIndexPrefix() + "_*"));
    template.getJSONObject("template").put("aliases", new JSONObject().put(elasticsearchConfiguration.getIndexAlias(), new JSONObject()));
    sendPutRequest("_index_template/" + elasticsearchConfiguration.getIndexTemplateName(), template.toString());
  }

  /**
   * Periods of indexPerDays days are counted from the epoch, in UTC.
   */
  private String currentIndex() {
    long periodMs = elasticsearchConfiguration.getIndexPerDays() * DAY_MS;
    long periodStart = System.currentTimeMillis() / periodMs * periodMs;
    return elasticsearchConfiguration.getIndexPrefix() + "_"
        + DAY_DATE_FORMATTER.format(Instant.ofEpochMilli(periodStart).atZone(ZoneOffset.UTC));
  }

  /**
   * Reads how the index typed the fields of a document that were not written
   * since the last read of the mappings.
   */
  private void recordMappedFields(String index, JSONObject document) {
    List<String> unrecorded = document.keySet().stream().filter(field -> !mappedFieldNames.containsKey(field)).toList();
    if (unrecorded.isEmpty()) {
      return;
    }
    JSONObject fields = new JSONObject(sendGetRequest(index + "/_mapping/field/" + String.join(",", unrecorded)).getMessage())
                                                                                                                          .getJSONObject(index)
                                                                                                                          .getJSONObject("mappings");
    for (String field : fields.keySet()) {
      JSONObject mapping = fields.getJSONObject(field).getJSONObject("mapping");
      // The mapping is keyed by the last part of the field's name
      mapping.keySet().forEach(name -> mappedFieldNames.put(field, mapping.getJSONObject(name).optString("type", "object")));
    }
  }

  private String url(String uri) {
    return elasticsearchConfiguration.getUrlClient() + "/" + uri;
  }

  private ElasticsearchResponse send(HttpUriRequestBase request, String content, boolean failOnError) {
    if (content != null) {
      request.setEntity(new StringEntity(content, ContentType.APPLICATION_JSON));
    }
    ElasticsearchResponse response;
    try {
      response = httpClient.execute(request,
                                    answer -> new ElasticsearchResponse(answer.getEntity() == null ? ""
                                                                                                   : EntityUtils.toString(answer.getEntity(),
                                                                                                                          StandardCharsets.UTF_8),
                                                                        answer.getCode()));
    } catch (IOException e) {
      throw new UncheckedIOException("The search engine does not answer to " + request, e);
    }
    // The message carries the engine's answer, whose error type callers look for
    if (failOnError && response.getStatusCode() >= 400) {
      throw new IllegalStateException("The search engine answered " + response.getStatusCode() + " to " + request + ": "
          + response.getMessage());
    }
    return response;
  }

}
