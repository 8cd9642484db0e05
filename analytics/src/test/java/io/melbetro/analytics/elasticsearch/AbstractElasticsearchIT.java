package io.melbetro.analytics.elasticsearch;

import io.melbetro.analytics.stubs.search.SearchEngine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.junit.jupiter.api.AfterEach;

/**
 * Starts one search engine node for the whole test JVM, through the stand-in,
 * on a free port and with its data in a new folder.
 */
public abstract class AbstractElasticsearchIT {

  private static String               url;

  // The storage's pooling client, built for each test and closed once the test's own tearDown ran.
  protected final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

  protected static synchronized String elasticsearchUrl() {
    if (url == null) {
      try {
        url = SearchEngine.start(Files.createTempDirectory("search-engine"), 0);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return url;
  }

  @AfterEach
  void closeHttpClient() throws IOException {
    httpClient.close();
  }
}
