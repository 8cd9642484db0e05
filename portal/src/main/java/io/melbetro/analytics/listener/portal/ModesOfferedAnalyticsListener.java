/*
 * Records an analytics statistic when the set of display modes offered by the branding is changed.
 * After injection it registers for the branding modes-offered event, where each event carries the
 * acting username as its source and a map of settings as its data. Events missing either, or whose
 * user has no positive identity id, are logged at debug level and skipped. Otherwise the offered
 * modes and the theme id in use are copied from the map into one portal/branding entry.
 */
package io.melbetro.analytics.listener.portal;

import io.melbetro.analytics.model.StatisticData;
import io.melbetro.analytics.utils.AnalyticsUtils;

import jakarta.annotation.PostConstruct;

import java.util.Map;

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
public class ModesOfferedAnalyticsListener extends Listener<String, Map<String, Object>> {

  public static final String      OPERATION      = "modesOfferedChanged";

  public static final String      MODES_OFFERED  = "modesOffered";

  public static final String      THEME_IN_USE   = "themeInUse";

  private static final Log        LOG            =
                                      ExoLogger.getLogger(ModesOfferedAnalyticsListener.class);

  @Autowired
  private ListenerService         listenerService;

  @PostConstruct
  public void init() {
    listenerService.addListener("branding.modesOffered.updated", this);
  }

  @Override
  public void onEvent(Event<String, Map<String, Object>> event) throws Exception {
    String username = event.getSource();
    Map<String, Object> data = event.getData();
    // Both checks are needed because the map is read below, and calling get on a null map would
    // throw.
    if (StringUtils.isBlank(username) || data == null) {
      LOG.debug("No user or data in event {}, nothing recorded", "branding.modesOffered.updated");
      return;
    }
    long userId = AnalyticsUtils.getUserIdentityId(username);
    if (userId <= 0) {
      LOG.debug("User {} has no identity, nothing recorded", username);
      return;
    }

    StatisticData statisticData = new StatisticData();
    statisticData.setModule("portal");
    statisticData.setSubModule("branding");
    statisticData.setOperation(OPERATION);
    statisticData.setUserId(userId);
    statisticData.addKeyword(MODES_OFFERED, data.get(MODES_OFFERED));
    // The map is read under themeInUseId but the value is stored as themeInUse, so renaming either
    // key on its own side breaks this mapping.
    statisticData.addKeyword(THEME_IN_USE, data.get("themeInUseId"));
    AnalyticsUtils.addStatisticData(statisticData);
  }

}
