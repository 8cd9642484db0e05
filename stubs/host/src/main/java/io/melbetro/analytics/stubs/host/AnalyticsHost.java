/*
 * Stands in for the platform that loads the analytics: it creates the analytics' beans with the
 * platform services they use, registers them in the platform's container, runs the analytics'
 * upgrade as the platform's upgrade service does at start, and broadcasts the events typed on its
 * standard input as the portal's services would.
 */
package io.melbetro.analytics.stubs.host;

import io.melbetro.analytics.elasticsearch.upgrade.AnalyticsIndexTypeMigrationUpgradePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.InMemorySettingService;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.services.identity.UserIdentityLookup;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootApplication(scanBasePackages = "io.melbetro.analytics")
public class AnalyticsHost {

  private static final Log LOG = ExoLogger.getLogger(AnalyticsHost.class);

  public static void main(String[] args) throws IOException {
    ConfigurableApplicationContext context = SpringApplication.run(AnalyticsHost.class, args);
    // CommonsUtils.getService looks the platform services and the analytics' beans up there
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    context.getBeansOfType(Object.class, false, false).values().forEach(container::registerComponentInstance);

    runUpgrade(context);
    broadcastTypedEvents(context.getBean(ListenerService.class));
  }

  @Bean
  public ListenerService listenerService() {
    return new ListenerService();
  }

  @Bean
  public SettingService settingService() {
    return new InMemorySettingService();
  }

  @Bean
  public UserIdentityLookup userIdentityLookup(@Value("${host.users}") List<String> users) {
    Map<String, Long> identityIds = new HashMap<>();
    for (int i = 0; i < users.size(); i++) {
      identityIds.put(StringUtils.substringBefore(users.get(i), ":"), i + 1L);
    }
    return new UserIdentityLookup(identityIds);
  }

  private static void runUpgrade(ConfigurableApplicationContext context) {
    ValueParam productGroupId = new ValueParam();
    productGroupId.setName("product.group.id");
    productGroupId.setValue(context.getEnvironment().getProperty("host.product.group.id"));
    InitParams initParams = new InitParams();
    initParams.addParameter(productGroupId);
    AnalyticsIndexTypeMigrationUpgradePlugin plugin =
                                                    new AnalyticsIndexTypeMigrationUpgradePlugin(context.getBean(SettingService.class),
                                                                                                 initParams);
    // The host has no product versions to hand over: the plugin does not read them
    if (plugin.shouldProceedToUpgrade(null, null, null)) {
      try {
        plugin.processUpgrade(null, null);
      } catch (Exception e) {
        // As the platform's upgrade service, a failed upgrade is logged and the start goes on
        LOG.error("The upgrade {} failed", plugin.getClass().getSimpleName(), e);
      }
    }
  }

  /**
   * Each line is {@code <event name> <username> <data>}; the data is handed
   * over as a Map when it is a JSON object, as text otherwise.
   */
  private static void broadcastTypedEvents(ListenerService listenerService) throws IOException {
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = input.readLine()) != null) {
      String[] event = StringUtils.split(line, " ", 3);
      if (event.length < 2) {
        LOG.warn("Not broadcast, an event is typed as <event name> <username> <data>: {}", line);
        continue;
      }
      String data = event.length > 2 ? event[2] : null;
      Object value = data;
      try {
        value = data != null && data.startsWith("{") ? new JSONObject(data).toMap() : data;
      } catch (JSONException e) {
        LOG.debug("The data of event {} is not a JSON object, it is broadcast as text", event[0]);
      }
      listenerService.broadcast(event[0], event[1], value);
      LOG.info("Event {} broadcast for {}", event[0], event[1]);
    }
  }
}
