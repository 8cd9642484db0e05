/*
 * Holds one condition of a chart filter: the field tested, the kind of test, and the value
 * compared with, which can be null.
 */
package io.melbetro.analytics.model.filter.search;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A condition on the value of one field.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class AnalyticsFieldFilter implements Serializable {

  private static final long        serialVersionUID = -2548129378474436262L;

  private String                   field;

  private AnalyticsFieldFilterType type;

  private String                   value;

  /**
   * Builds a filter whose value is null, for a test that needs none.
   */
  public AnalyticsFieldFilter(String field, AnalyticsFieldFilterType type) {
    this(field, type, null);
  }
}
