// Stands in for the search engine (Elasticsearch) that the analytics talk to over its REST API.
// Elasticsearch is not served here with its modules and refuses to run as root, so tests get one
// OpenSearch node instead: same REST API for what the analytics use (templates, aliases, reindex
// tasks, clone, conditional writes, painless).
package io.melbetro.analytics.stubs.search;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;

import org.codelibs.opensearch.runner.OpenSearchRunner;
import org.opensearch.http.HttpServerTransport;

public final class SearchEngine {
  private SearchEngine() {
  }

  /**
   * Starts one node keeping its data under {@code dataDir} (kept across runs: a restart on the same
   * folder finds its indices again) and answering HTTP on 127.0.0.1:{@code httpPort} (0 = any free
   * port). The node is closed when the JVM shuts down. Returns its URL, e.g. http://127.0.0.1:9250.
   */
  public static String start(Path dataDir, int httpPort) {
    OpenSearchRunner runner = new OpenSearchRunner();
    runner.onBuild((i, settings) -> settings
        // Loopback only: nothing outside this machine talks to it.
        .put("network.host", "127.0.0.1")
        .put("http.port", String.valueOf(httpPort))
        // No discovery: without it a lone node waits for peers and never elects itself.
        .put("discovery.type", "single-node")
        // A nearly full disk must not turn indices read-only or leave shards unassigned in tests.
        .put("cluster.routing.allocation.disk.threshold_enabled", "false"));
    // useLogger: the runner's progress lines go to the log, not to stdout. disableESLogger: the node keeps
    // Log4j's default setup (errors only, on the console) instead of reconfiguring Log4j and turning
    // System.out and System.err into loggers for the whole JVM, which would garble a test JVM's own output.
    runner.build(OpenSearchRunner.newConfigs().basePath(dataDir.toAbsolutePath().toString())
        .numOfNode(1).clusterName("search-engine-stub").useLogger().disableESLogger());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        runner.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }, "search-engine-close"));
    runner.ensureYellow();
    // Asked from the node, not from httpPort, because 0 lets it pick the port.
    int port = runner.getInstance(HttpServerTransport.class).boundAddress().publishAddress().getPort();
    return "http://127.0.0.1:" + port;
  }

  /** Args: data folder, HTTP port. Prints the URL alone on stdout and runs until killed. */
  public static void main(String[] args) throws InterruptedException {
    PrintStream stdout = System.out;
    // Log4j's console goes to System.out as it is when Log4j starts: sending it to stderr keeps stdout to the URL.
    System.setOut(System.err);
    String url = start(Path.of(args.length > 0 ? args[0] : "search-engine-data"),
        args.length > 1 ? Integer.parseInt(args[1]) : 9250);
    stdout.println(url);
    stdout.flush();
    // The node's threads are daemons: without this the JVM would exit (and close the node) right away.
    Thread.currentThread().join();
  }
}
