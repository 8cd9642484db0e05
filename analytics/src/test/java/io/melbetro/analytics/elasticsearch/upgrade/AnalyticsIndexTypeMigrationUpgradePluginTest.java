package io.melbetro.analytics.elasticsearch.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.analytics.elasticsearch.model.AnalyticsMigrationRunningException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.upgrade.UpgradePluginExecutionContext;
import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.container.component.ComponentRequestLifecycle;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class AnalyticsIndexTypeMigrationUpgradePluginTest {

  @Mock
  private AnalyticsIndexTypeMigrationService migrationService;

  @Mock
  private SettingService                     settingService;

  private AnalyticsIndexTypeMigrationUpgradePlugin plugin;

  private InitParams                               initParams;

  private final List<Long>                         retryDelays = new ArrayList<>();

  private final List<Runnable>                     retries     = new ArrayList<>();

  @BeforeEach
  void setUp() { // NOSONAR
    initParams = new InitParams();
    ValueParam productGroupId = new ValueParam();
    productGroupId.setName("product.group.id");
    productGroupId.setValue("org.exoplatform.social");
    initParams.addParameter(productGroupId);
    plugin = new AnalyticsIndexTypeMigrationUpgradePlugin(settingService, initParams) {
      protected AnalyticsIndexTypeMigrationService getMigrationService() {
        return migrationService;
      }

      @Override
      protected void scheduleRetry(long delayMs, Runnable retry) {
        retryDelays.add(delayMs);
        retries.add(retry);
      }
    };
    // A stored setting is returned by the following reads of the same key
    doAnswer(invocation -> {
      SettingValue<?> stored = invocation.getArgument(3);
      doAnswer(read -> stored).when(settingService)
                              .get(eq(Context.GLOBAL), any(), eq(invocation.getArgument(2)));
      return null;
    }).when(settingService).set(eq(Context.GLOBAL), any(), any(), any());
  }

  @Test
  void theMigrationIsAskedAgainAtEachStartUntilARunLeavesNoIndexBehind() {
    UpgradePluginExecutionContext sameVersion = new UpgradePluginExecutionContext("7.3.0", 0);
    when(migrationService.migrate()).thenReturn(List.of("analytics_2026-07-30"));

    // First start of the new version: ask, and fail while indexes remain
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", sameVersion));
    IllegalStateException failure = assertThrows(IllegalStateException.class,
                                                 () -> plugin.processUpgrade("7.3.0", "7.3.0"));
    assertTrue(failure.getMessage().contains("analytics_2026-07-30"), failure::getMessage);

    // A remaining index is not recorded : the next start on the same version asks again
    verify(settingService, never()).set(any(), any(), any(), any());
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", sameVersion),
               "a run that left an index behind is asked again, on the same version too");
  }

  @Test
  void theMigrationIsAskedAgainWhileTheNewestIndexDoesNotHaveTheTypesOfTheTemplate() {
    // The run found no index to move, but the newest one does not have the types of the template
    when(migrationService.migrate()).thenReturn(List.of());
    when(migrationService.isNewestIndexTypedAsTheTemplate()).thenReturn(false);

    plugin.processUpgrade("7.2.0", "7.3.0");

    verify(settingService, never()).set(any(), any(), any(), any());
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)));
  }

  @Test
  void theMigrationIsAskedAgainWhenAnotherRunHoldsItsLock() {
    // Another run holding the lock is not an error, the migration is to be asked again
    when(migrationService.migrate()).thenThrow(new AnalyticsMigrationRunningException("The migration is running"));

    plugin.processUpgrade("7.2.0", "7.3.0");

    verify(settingService, never()).set(any(), any(), any(), any());
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)));
    // This lock does not say when it will be released : it is not waited for
    assertEquals(List.of(), retryDelays, "a lock that tells no time to wait is not tried again in this start");
  }

  @Test
  void aLockLeftByAStoppedRunIsTriedAgainInTheSameStartOnceItCanBeTakenOver() {
    // A lock no longer renewed is taken over once it is old enough
    when(migrationService.migrate()).thenThrow(new AnalyticsMigrationRunningException("The lock was renewed 1000 ms ago",
                                                                                      599_000))
                                    .thenReturn(List.of());
    when(migrationService.isNewestIndexTypedAsTheTemplate()).thenReturn(true);

    plugin.processUpgrade("7.2.0", "7.3.0");

    // It is tried again a bit later than the delay the lock tells, to take it over
    assertEquals(1, retryDelays.size());
    assertTrue(retryDelays.get(0) > 599_000, "the try waits for the lock to be old enough: " + retryDelays);
    verify(settingService, never()).set(any(), any(), any(), any());

    // The second try migrates and records it
    retries.get(0).run();
    verify(migrationService, times(2)).migrate();
    assertFalse(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)),
                "the second try migrated and recorded it");
  }

  @Test
  void aLockStillHeldAtTheSecondTryLeavesTheMigrationToTheNextStart() {
    when(migrationService.migrate()).thenThrow(new AnalyticsMigrationRunningException("The lock was renewed 1000 ms ago",
                                                                                      599_000));

    plugin.processUpgrade("7.2.0", "7.3.0");
    retries.get(0).run();

    // One second try per start only
    assertEquals(1, retryDelays.size(), "one second try per start, never a third");
    verify(settingService, never()).set(any(), any(), any(), any());
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)));
  }

  @Test
  void aSecondTryThatLeavesAnIndexBehindRecordsNothingAndDoesNotThrow() {
    when(migrationService.migrate()).thenThrow(new AnalyticsMigrationRunningException("The lock was renewed 1000 ms ago",
                                                                                      599_000))
                                    .thenReturn(List.of("analytics_2026-07-30"));

    plugin.processUpgrade("7.2.0", "7.3.0");
    retries.get(0).run();

    // Nothing is recorded, so the next start asks again
    verify(settingService, never()).set(any(), any(), any(), any());
    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)));
  }

  @Test
  void theSecondTryRunsOnADaemonThreadWithTheContainerAndTheRequestLifeCycleOfTheFirstOne() throws Exception { // NOSONAR
    ExoContainer container = mock(ExoContainer.class);
    ComponentRequestLifecycle lifeCycle = mock(ComponentRequestLifecycle.class);
    when(container.getComponentInstancesOfType(ComponentRequestLifecycle.class)).thenReturn(List.of(lifeCycle));

    AnalyticsIndexTypeMigrationUpgradePlugin platformPlugin = new AnalyticsIndexTypeMigrationUpgradePlugin(settingService,
                                                                                                            initParams);
    AtomicReference<ExoContainer> containerOfTheTry = new AtomicReference<>();
    AtomicBoolean daemon = new AtomicBoolean();
    AtomicBoolean requestStarted = new AtomicBoolean();
    AtomicLong startedAfterMs = new AtomicLong();
    CountDownLatch done = new CountDownLatch(1);
    long asked = System.currentTimeMillis();

    ExoContainerContext.setCurrentContainer(container);
    try {
      platformPlugin.scheduleRetry(300, () -> {
        startedAfterMs.set(System.currentTimeMillis() - asked);
        containerOfTheTry.set(ExoContainerContext.getCurrentContainer());
        daemon.set(Thread.currentThread().isDaemon());
        requestStarted.set(!mockingDetails(lifeCycle).getInvocations().isEmpty());
        done.countDown();
      });
    } finally {
      ExoContainerContext.setCurrentContainer(null);
    }

    assertTrue(done.await(10, TimeUnit.SECONDS), "the second try runs");
    assertTrue(startedAfterMs.get() >= 300, "after the time asked: " + startedAfterMs);
    assertSame(container, containerOfTheTry.get());
    assertTrue(daemon.get(), "on a thread that does not keep the server from stopping");
    assertTrue(requestStarted.get(), "inside a request life cycle");
    verify(lifeCycle).startRequest(container);
    verify(lifeCycle, timeout(5000)).endRequest(container);
  }

  @Test
  void theMigrationIsNotAskedAgainOnceARunLeftNoIndexBehind() {
    when(migrationService.migrate()).thenReturn(List.of());
    when(migrationService.isNewestIndexTypedAsTheTemplate()).thenReturn(true);

    assertTrue(plugin.shouldProceedToUpgrade("7.3.0", "7.2.0", null));
    plugin.processUpgrade("7.2.0", "7.3.0");

    // A new version does not ask again once the migration is recorded
    assertFalse(plugin.shouldProceedToUpgrade("7.3.0", "7.2.0", null));
    assertFalse(plugin.shouldProceedToUpgrade("7.4.0", "7.3.0", new UpgradePluginExecutionContext("7.3.0", 1)));
  }

}
