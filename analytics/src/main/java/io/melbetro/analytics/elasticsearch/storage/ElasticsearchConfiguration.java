package io.melbetro.analytics.elasticsearch.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * Where the analytics indices are and how they are named: one index per
 * period of indexPerDays days, named after the index prefix and the first day
 * of the period, all behind one alias, created by one index template.
 */
@Component
@Getter
public class ElasticsearchConfiguration {

  private static final String INDEX_TEMPLATE_MAPPING = "/analytics-index-template.json";

  @Value("${analytics.es.url:http://localhost:9200}")
  private String              urlClient;

  @Value("${analytics.es.index.prefix:analytics}")
  private String              indexPrefix;

  @Value("${analytics.es.index.alias:analytics_alias}")
  private String              indexAlias;

  @Value("${analytics.es.index.template.name:analytics_template}")
  private String              indexTemplateName;

  @Value("${analytics.es.index.per.days:7}")
  private long                indexPerDays;

  @Value("${analytics.es.index.max.count:200}")
  private long                maxIndexCount;

  /**
   * The mappings of the index template, as {"template":{"mappings":{...}}}.
   */
  public String getIndexTemplateMapping() {
    try {
      return IOUtils.resourceToString(INDEX_TEMPLATE_MAPPING, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("The analytics index template mapping cannot be read", e);
    }
  }
}
