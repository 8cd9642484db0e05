package io.melbetro.analytics.elasticsearch.upgrade;

import io.melbetro.analytics.elasticsearch.model.AnalyticsMigrationRunningException;

import java.util.List;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.upgrade.UpgradePluginExecutionContext;
import org.exoplatform.commons.upgrade.UpgradeProductPlugin;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.container.component.RequestLifeCycle;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

/**
 * Runs the migration of the analytics indices whose type does not match their
 * template.
 *
 * <p>The upgrade is asked again until its done flag is set. The flag is only
 * stored when no index failed to migrate and the newest index is typed as the
 * template.</p>
 *
 * <p>When the migration lock is held elsewhere and its expiry is known, the
 * migration is tried again once the lock can be taken over.</p>
 */
public class AnalyticsIndexTypeMigrationUpgradePlugin extends UpgradeProductPlugin {

  private static final Log LOG        = ExoLogger.getLogger(AnalyticsIndexTypeMigrationUpgradePlugin.class);

  /** Flag set once the indices migration ended without any failure. */
  private static final String MIGRATION_DONE = "analyticsIndicesMigrated";

  /** Margin added to a reported lock expiry before retrying the migration. */
  private static final long RETRY_MARGIN_MS = 5000L;

  public AnalyticsIndexTypeMigrationUpgradePlugin(SettingService settingService, InitParams initParams) {
    super(settingService, initParams);
  }

  @Override
  public boolean shouldProceedToUpgrade(String newVersion, String previousGroupVersion, UpgradePluginExecutionContext previousUpgradePluginExecution) {
    // A missing value parses as false, so the upgrade runs until the flag is stored as "true".
    return !Boolean.parseBoolean(getValue(MIGRATION_DONE));
  }

  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    try {
      migrate();
    } catch (AnalyticsMigrationRunningException e) {
      // Another migration holds the lock: retry once it can be taken over,
      // otherwise leave the flag unset so that the next start asks again.
      if (e.getRetryAfterMs() > 0) {
        // The margin is added on top of the reported expiry, e.g. 30000 ms gives a retry after
        // 35000 ms.
        long delayMs = e.getRetryAfterMs() + RETRY_MARGIN_MS;
        LOG.warn("{}. The migration of the analytics indices is NOT done: it is tried again in {} ms, once its lock can be taken over", e.getMessage(), delayMs);
        // Only one retry is scheduled. If that retry meets the lock again, it only logs.
        scheduleRetry(delayMs, this::retry);
      } else {
        LOG.warn("{}. The migration of the analytics indices is NOT done by this server: it is asked again at the next start if it is not complete by then", e.getMessage());
      }
    }
  }

  /**
   * An IllegalStateException from here is not caught in processUpgrade, so it leaves the done flag
   * unset.
   */
  private void migrate() {
    AnalyticsIndexTypeMigrationService migrationService = getMigrationService();
    List<String> failedIndices = migrationService.migrate();
    if (failedIndices.isEmpty()) {
      // With no failures but a newest index not typed as the template, this returns normally
      // without the flag, so the next start asks again.
      if (migrationService.isNewestIndexTypedAsTheTemplate()) {
        storeValueForPlugin(MIGRATION_DONE, String.valueOf(true));
      }
      return;
    }
    throw new IllegalStateException("The analytics indices " + failedIndices + " are not migrated");
  }

  private void retry() {
    try {
      // This runs on its own thread with no caller to report to, so every exception is logged here
      // and none escapes.
      migrate();
    } catch (AnalyticsMigrationRunningException e) {
      LOG.warn("{}. The migration of the analytics indices is NOT done by this server: it is asked again at the next start if it is not complete by then", e.getMessage());
    } catch (Exception e) {
      LOG.error("The migration of the analytics indices failed: it is asked again at the next start", e);
    }
  }

  /**
   * Runs the given task on a daemon thread after the given delay. The current
   * container is captured on the calling thread, bound on the retry thread,
   * and a request life cycle is opened around the task.
   */
  protected void scheduleRetry(long delayMs, Runnable task) {
    // The container is read here, on the calling thread, because the retry thread is bound to it
    // below.
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    Thread retryThread = new Thread(() -> {
      try {
        // If the thread is interrupted while sleeping, the task is never run and the interrupt
        // status is restored.
        Thread.sleep(delayMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      // Bind the container captured on the calling thread
      ExoContainerContext.setCurrentContainer(container);
      RequestLifeCycle.begin(container);
      try {
        task.run();
      } finally {
        // Ending in finally keeps begin and end paired even when the task throws.
        RequestLifeCycle.end();
      }
    }, "analytics-indices-migration-retry");
    // As a daemon, this thread does not keep the JVM alive, so a pending retry is dropped at
    // shutdown.
    retryThread.setDaemon(true);
    retryThread.start();
  }

  protected AnalyticsIndexTypeMigrationService getMigrationService() {
    return CommonsUtils.getService(AnalyticsIndexTypeMigrationService.class);
  }

}
