/*
 * Stands in for the host platform's setting Context: whom a setting belongs to.
 */
package org.exoplatform.commons.api.settings.data;

public enum Context {
  GLOBAL
}
