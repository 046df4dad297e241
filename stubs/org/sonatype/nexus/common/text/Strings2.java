// Stand-in for the host (the repository manager that loads this plug-in): string helpers.
package org.sonatype.nexus.common.text;

import javax.annotation.Nullable;

public final class Strings2
{
  private Strings2() {
  }

  public static boolean isEmpty(@Nullable final String value) {
    return value == null || value.trim().isEmpty();
  }
}
