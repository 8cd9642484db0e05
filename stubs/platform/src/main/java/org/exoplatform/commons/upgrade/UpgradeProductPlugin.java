/*
 * Stands in for the host platform's UpgradeProductPlugin: an upgrade that the platform's upgrade
 * service asks whether to proceed, then runs. A plugin keeps its own values in the settings, in
 * the global context, under the product group its init params name.
 */
package org.exoplatform.commons.upgrade;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.api.settings.SettingValue;
import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;
import org.exoplatform.container.xml.InitParams;

public abstract class UpgradeProductPlugin {

  public static final String   PRODUCT_GROUP_ID = "product.group.id";

  private final SettingService settingService;

  private final Scope          scope;

  protected UpgradeProductPlugin(SettingService settingService, InitParams initParams) {
    this.settingService = settingService;
    this.scope = Scope.APPLICATION.id(initParams.getValueParam(PRODUCT_GROUP_ID).getValue());
  }

  public abstract boolean shouldProceedToUpgrade(String newVersion,
                                                 String previousGroupVersion,
                                                 UpgradePluginExecutionContext previousUpgradePluginExecution);

  public abstract void processUpgrade(String oldVersion, String newVersion);

  public String getValue(String key) {
    SettingValue<?> value = settingService.get(Context.GLOBAL, scope, key);
    return value == null || value.getValue() == null ? null : value.getValue().toString();
  }

  public void storeValueForPlugin(String key, String value) {
    settingService.set(Context.GLOBAL, scope, key, SettingValue.create(value));
  }
}
