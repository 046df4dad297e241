// Stand-in for the host (the repository manager that loads this plug-in): the headers of a request (names in any case).
package org.sonatype.nexus.repository.view;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

public class Headers
{
  private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public Headers set(final String name, final String value) {
    values.put(name, value);
    return this;
  }

  @Nullable
  public String get(final String name) {
    return values.get(name);
  }
}
