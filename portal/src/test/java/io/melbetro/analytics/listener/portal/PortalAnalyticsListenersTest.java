/*
 * Checks that each branding event broadcast for a user with an identity becomes one StatisticData
 * handed to the mocked AnalyticsService, and that none is handed over otherwise. Each test starts
 * from a fresh container bound to the test thread, so that lookups through CommonsUtils, as
 * AnalyticsUtils makes them, find the mock and the identity lookup. The assertions read the single
 * StatisticData captured from addStatisticData.
 */
package io.melbetro.analytics.listener.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.model.StatisticData;

import java.util.Map;

import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.services.identity.UserIdentityLookup;
import org.exoplatform.services.listener.ListenerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The listeners as the platform joins them: created and registered by the
 * container, reached by a broadcast of the branding's events.
 */
class PortalAnalyticsListenersTest {

  private final AnalyticsService            analyticsService = mock(AnalyticsService.class);

  private AnnotationConfigApplicationContext context;

  private ListenerService                   listenerService;

  @BeforeEach
  void setUp() {
    ExoContainer container = new ExoContainer();
    container.registerComponentInstance(analyticsService);
    // Only mary has an identity, id 7, the user id the tests expect; john and the empty name get
    // null.
    container.registerComponentInstance(new UserIdentityLookup(Map.of("mary", 7L)));
    // Binds the container to this thread only, so CommonsUtils.getService finds the mock here
    // instead of in the top container.
    ExoContainerContext.setCurrentContainer(container);
    context = new AnnotationConfigApplicationContext(ListenerService.class,
                                                     DisplayModeAnalyticsListener.class,
                                                     ModesOfferedAnalyticsListener.class);
    listenerService = context.getBean(ListenerService.class);
  }

  @AfterEach
  void tearDown() {
    context.close();
    // Unbinding sends later lookups on this thread back to the top container, away from this
    // test's mock.
    ExoContainerContext.setCurrentContainer(null);
  }

  @Test
  void aDisplayModeChangeIsRecordedForTheUsersIdentity() {
    listenerService.broadcast("branding.displayMode.updated", "mary", "dark");

    StatisticData recorded = recorded();
    assertEquals("portal", recorded.getModule());
    assertEquals("branding", recorded.getSubModule());
    assertEquals("displayModeChanged", recorded.getOperation());
    assertEquals(7L, recorded.getUserId());
    assertEquals("dark", recorded.getKeyword("mode"));
  }

  @Test
  void anOfferedModesChangeRecordsTheModesAndTheThemeInUse() {
    listenerService.broadcast("branding.modesOffered.updated", "mary", Map.of("modesOffered", "light,dark", "themeInUseId", 3));

    StatisticData recorded = recorded();
    assertEquals("modesOfferedChanged", recorded.getOperation());
    assertEquals(7L, recorded.getUserId());
    assertEquals("light,dark", recorded.getKeyword("modesOffered"));
    // The theme id is broadcast as the Integer 3 and expected back as the text "3".
    assertEquals("3", recorded.getKeyword("themeInUse"));
  }

  @Test
  void anEventOfNoUserOrOfAUserWithNoIdentityIsNotRecorded() {
    listenerService.broadcast("branding.displayMode.updated", "", "dark");
    listenerService.broadcast("branding.displayMode.updated", "john", "dark");
    listenerService.broadcast("branding.modesOffered.updated", "john", Map.of("modesOffered", "light"));

    // One check covers all three broadcasts: an empty username, and john, who has no identity,
    // under both event names.
    verify(analyticsService, never()).addStatisticData(any());
  }

  private StatisticData recorded() {
    ArgumentCaptor<StatisticData> recorded = ArgumentCaptor.forClass(StatisticData.class);
    // With no count given, verify fails unless addStatisticData was called exactly once, so each
    // caller also proves a single recording.
    verify(analyticsService).addStatisticData(recorded.capture());
    return recorded.getValue();
  }
}
