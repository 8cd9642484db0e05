package io.melbetro.analytics.api.service;

import io.melbetro.analytics.model.collaborative.CollaborativeActivityDefinition;

import java.util.List;

/**
 * What counts as a collaborative activity, as the installed addons declare it.
 */
public interface CollaborativeActivityService {

  CollaborativeActivityDefinition getDefinition();

  /**
   * Appends to the search request the clause matching the collaborative
   * activities, or their negation, checking the excluded activity types under
   * each of the given field names.
   */
  void appendFilterClause(StringBuilder esQuery, boolean negated, List<String> activityTypeFields);

  boolean isCollaborative(String operation, String activityType, String statisticOrigin);

}
