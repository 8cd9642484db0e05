package io.melbetro.analytics.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A value that a field takes among the statistics.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class StatisticFieldValue implements Serializable {
  private static final long serialVersionUID = 8722457160531498027L;

  private String            value;

}
