// Stand-in for the host (the repository manager that loads this plug-in): the attributes handlers attach to a request.
package org.sonatype.nexus.repository.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class AttributesMap
{
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  public boolean contains(final String key) {
    return values.containsKey(key);
  }

  public void set(final String key, final Object value) {
    values.put(key, value);
  }

  @Nullable
  public <T> T get(final String key, final Class<T> type) {
    return type.cast(values.get(key));
  }
}
