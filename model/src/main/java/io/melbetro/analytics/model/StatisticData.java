package io.melbetro.analytics.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One analytics statistic: the fields every statistic has, and the
 * parameters that the module recording it adds.
 */
@NoArgsConstructor
@Data
public class StatisticData implements Serializable {
  private static final long   serialVersionUID = 6415389364912532781L;

  /**
   * Time of the recording, in milliseconds since the epoch; 0 until the storage stamps it.
   */
  private long                timestamp;

  private long                userId;

  private String              module;

  private String              subModule;

  private String              operation;

  /**
   * Stays null until a first parameter is added.
   */
  private Map<String, Object> parameters;

  public void addKeyword(String key, Object value) {
    // A missing value is not stored, so that the document carries no empty key
    if (value != null) {
      parameters().put(key, String.valueOf(value));
    }
  }

  public void addLong(String key, long value) {
    parameters().put(key, value);
  }

  public void addKeywords(String key, Collection<String> values) {
    parameters().put(key, new ArrayList<>(values));
  }

  /**
   * A single parameter value as a string, whatever its type; null for a
   * missing key or a list.
   */
  public String getKeyword(String key) {
    Object value = parameters == null ? null : parameters.get(key);
    if (value == null || value instanceof Collection || value instanceof Map) {
      return null;
    }
    return String.valueOf(value);
  }

  private Map<String, Object> parameters() {
    if (parameters == null) {
      parameters = new HashMap<>();
    }
    return parameters;
  }
}
