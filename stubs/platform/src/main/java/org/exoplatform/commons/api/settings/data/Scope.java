/*
 * Stands in for the host platform's setting Scope: the part of the platform a setting is kept for,
 * with an optional id within it.
 */
package org.exoplatform.commons.api.settings.data;

public record Scope(String name, String id) {

  public static final Scope APPLICATION = new Scope("APPLICATION", null);

  public Scope id(String scopeId) {
    return new Scope(name, scopeId);
  }
}
