// Stand-in for the host (the repository manager that loads this plug-in): a repository type (hosted, proxy or group).
package org.sonatype.nexus.repository;

import static java.util.Objects.requireNonNull;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = requireNonNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
