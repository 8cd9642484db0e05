package io.melbetro.analytics.rest.model;

import java.util.List;

/**
 * One help group of a declaration: its modules, the i18n key of its title and
 * the i18n keys of the actions that count as a collaborative activity.
 */
public record CollaborativeActivityHelp(List<String> modules, String title, List<String> counted) {
}
