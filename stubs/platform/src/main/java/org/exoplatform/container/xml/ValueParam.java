/*
 * Stands in for the host platform's ValueParam: one named value of a component's init params.
 */
package org.exoplatform.container.xml;

public class ValueParam {

  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
