// Stand-in for the host (the repository manager that loads this plug-in): a repository format; its string form is its value.
package org.sonatype.nexus.repository;

import static java.util.Objects.requireNonNull;

public class Format
{
  private final String value;

  public Format(final String value) {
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
