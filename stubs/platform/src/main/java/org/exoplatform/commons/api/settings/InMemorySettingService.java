/*
 * Stands in for the host platform's SettingService implementation, which stores the settings in
 * its database: this one keeps them in memory for the life of the host.
 */
package org.exoplatform.commons.api.settings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.commons.api.settings.data.Context;
import org.exoplatform.commons.api.settings.data.Scope;

public class InMemorySettingService implements SettingService {

  private final Map<List<Object>, SettingValue<?>> values = new ConcurrentHashMap<>();

  @Override
  public SettingValue<?> get(Context context, Scope scope, String key) {
    return values.get(List.of(context, scope, key));
  }

  @Override
  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    values.put(List.of(context, scope, key), value);
  }
}
