/*
 * Stands in for the host platform's SettingValue: the value of one setting.
 */
package org.exoplatform.commons.api.settings;

import java.io.Serializable;

public class SettingValue<T extends Serializable> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final T           value;

  private SettingValue(T value) {
    this.value = value;
  }

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public T getValue() {
    return value;
  }
}
