/*
 * Holds one parsed collaborative activity declaration as a mutable, serializable bean. Its list
 * fields start empty, so callers can add to them directly, and CollaborativeActivityDefinition
 * merges many such declarations into one view.
 */
package io.melbetro.analytics.model.collaborative;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parsed collaborative activity declaration.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class CollaborativeActivityDeclaration implements Serializable {
  private static final long                               serialVersionUID         = -4035119184823734013L;

  private String source;

  // Consumer or context module names
  private List<String>                                  modules                  = new ArrayList<>();

  private List<String>                                  operations               = new ArrayList<>();

  private List<String>                                  legacyOperations         = new ArrayList<>();

  private List<String>                                  excludedActivityTypes    = new ArrayList<>();

  /**
   * If several declarations list the same browser operation, merging keeps only the module from
   * the earliest declaration.
   */
  private List<CollaborativeActivityBrowserOperation>   browserOperations        = new ArrayList<>();

  /**
   * Starts as an empty labels object rather than null.
   */
  private CollaborativeActivityLabels                   labels                   = new CollaborativeActivityLabels();

}
