package io.melbetro.analytics.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A field of the analytics view: its type in the indices, whether text is
 * also indexed under its keyword sub-field, whether it is a script rather
 * than a stored field, and whether the indices type it differently.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class StatisticFieldMapping implements Serializable {
  private static final long serialVersionUID = -2316092567186431794L;

  private String            name;

  private String            type;

  private boolean           hasKeywordSubField;

  private boolean           scriptedField;

  private boolean           typeConflict;

  public StatisticFieldMapping(String name, String type, boolean hasKeywordSubField) {
    this(name, type, hasKeywordSubField, false, false);
  }
}
