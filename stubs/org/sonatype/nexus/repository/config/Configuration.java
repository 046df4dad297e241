// Stand-in for the host (the repository manager that loads this plug-in): the settings of a repository, by section (for example
// "storage", or the format's own section).
package org.sonatype.nexus.repository.config;

import java.util.Map;

import javax.annotation.Nullable;

public class Configuration
{
  private final Map<String, Map<String, Object>> attributes;

  public Configuration(final Map<String, Map<String, Object>> attributes) {
    this.attributes = attributes;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }

  @Nullable
  public Map<String, Object> attributes(final String section) {
    return attributes.get(section);
  }
}
