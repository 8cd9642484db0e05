/*
 * Stands in for the host platform's SettingService: values stored per context, scope and key.
 */
package org.exoplatform.commons.api.settings;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;

public interface SettingService {

  SettingValue<?> get(Context context, Scope scope, String key);

  void set(Context context, Scope scope, String key, SettingValue<?> value);

}
