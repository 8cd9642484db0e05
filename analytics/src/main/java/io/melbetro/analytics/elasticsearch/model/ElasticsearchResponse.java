package io.melbetro.analytics.elasticsearch.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The answer of the search engine to a request: its text and HTTP status.
 */
@AllArgsConstructor
@Getter
public class ElasticsearchResponse {

  private final String message;

  private final int    statusCode;

}
