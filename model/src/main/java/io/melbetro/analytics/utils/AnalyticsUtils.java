package io.melbetro.analytics.utils;

import io.melbetro.analytics.api.service.AnalyticsService;
import io.melbetro.analytics.model.StatisticData;

import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.services.identity.UserIdentityLookup;

/**
 * What the modules that record statistics call, from code that the platform
 * does not inject.
 */
public final class AnalyticsUtils {

  private AnalyticsUtils() {
  }

  /**
   * The id of the user's identity, 0 when the user has none.
   */
  public static long getUserIdentityId(String username) {
    Long identityId = username == null ? null : CommonsUtils.getService(UserIdentityLookup.class).getIdentityId(username);
    return identityId == null ? 0 : identityId;
  }

  public static void addStatisticData(StatisticData statisticData) {
    CommonsUtils.getService(AnalyticsService.class).addStatisticData(statisticData);
  }
}
