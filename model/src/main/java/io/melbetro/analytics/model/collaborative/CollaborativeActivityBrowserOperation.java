package io.melbetro.analytics.model.collaborative;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An operation sent from a page that counts as collaborative, with the module
 * that declares it.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class CollaborativeActivityBrowserOperation implements Serializable {
  private static final long serialVersionUID = -1864212468457437526L;

  private String            operation;

  private String            module;

}
