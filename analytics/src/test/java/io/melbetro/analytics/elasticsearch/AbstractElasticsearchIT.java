package io.melbetro.analytics.elasticsearch;

import io.melbetro.analytics.stubs.search.SearchEngine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Starts one search engine node for the whole test JVM, through the stand-in,
 * on a free port and with its data in a new folder.
 */
public abstract class AbstractElasticsearchIT {

  private static String url;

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
}
