/*
 * Records an analytics statistic each time a user's display mode changes. On bean creation it
 * registers itself for the branding display mode event, then reads each event's source as a
 * username and its data as the new mode. Events with no user, or whose user resolves to no
 * positive identity id, are dropped with a debug log. Otherwise a portal/branding entry tagged
 * with the mode is handed to AnalyticsUtils for storage.
 */
package io.melbetro.analytics.listener.portal;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.utils.AnalyticsUtils;

import jakarta.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.listener.Asynchronous;
import org.exoplatform.services.listener.Event;
import org.exoplatform.services.listener.Listener;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Asynchronous
@Component
public class DisplayModeAnalyticsListener extends Listener<String, String> {

  public static final String OPERATION = "displayModeChanged";

  public static final String MODE      = "mode";

  private static final Log   LOG       = ExoLogger.getLogger(DisplayModeAnalyticsListener.class);

  @Autowired
  private ListenerService    listenerService;

  @PostConstruct
  public void init() {
    // Registration runs only after injection, so listenerService is already set here; without this
    // call the listener would never receive events.
    listenerService.addListener("branding.displayMode.updated", this);
  }

  @Override
  public void onEvent(Event<String, String> event) throws Exception {
    String username = event.getSource();
    if (StringUtils.isBlank(username)) {
      LOG.debug("No user in event {}, nothing recorded", "branding.displayMode.updated");
      return;
    }
    long userId = AnalyticsUtils.getUserIdentityId(username);
    // A non-positive id means the username has no identity, so no statistic can be attributed to a
    // user.
    if (userId <= 0) {
      LOG.debug("User {} has no identity, nothing recorded", username);
      return;
    }

    StatisticData statisticData = new StatisticData();
    statisticData.setModule("portal");
    statisticData.setSubModule("branding");
    statisticData.setOperation(OPERATION);
    statisticData.setUserId(userId);
    statisticData.addKeyword(MODE, event.getData());
    AnalyticsUtils.addStatisticData(statisticData);
  }

}
