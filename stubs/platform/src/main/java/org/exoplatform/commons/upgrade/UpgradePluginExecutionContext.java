/*
 * Stands in for the host platform's UpgradePluginExecutionContext: the version at which an upgrade
 * plugin last ran, and how many times it ran.
 */
package org.exoplatform.commons.upgrade;

public class UpgradePluginExecutionContext {

  private final String version;

  private final int    executionCount;

  public UpgradePluginExecutionContext(String version, int executionCount) {
    this.version = version;
    this.executionCount = executionCount;
  }

  public String getVersion() {
    return version;
  }

  public int getExecutionCount() {
    return executionCount;
  }
}
