/*
 * Stands in for the host platform's InitParams: the parameters the platform creates a component
 * with.
 */
package org.exoplatform.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam> parameters = new LinkedHashMap<>();

  public void addParameter(ValueParam parameter) {
    parameters.put(parameter.getName(), parameter);
  }

  public ValueParam getValueParam(String name) {
    return parameters.get(name);
  }
}
