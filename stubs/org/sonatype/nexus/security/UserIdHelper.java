// Stand-in for the host (the repository manager that loads this plug-in): the id of the user the host bound to the current
// thread, else "*UNKNOWN".
package org.sonatype.nexus.security;

import javax.annotation.Nullable;

public final class UserIdHelper
{
  public static final String UNKNOWN = "*UNKNOWN";

  private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

  private UserIdHelper() {
  }

  public static String get() {
    String userId = CURRENT.get();
    return userId != null ? userId : UNKNOWN;
  }

  /**
   * Binds the user of the current thread's request; null unbinds it.
   */
  public static void set(@Nullable final String userId) {
    CURRENT.set(userId);
  }
}
