// Stand-in for the host (the repository manager that loads this plug-in): logger factory.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers
{
  private Loggers() {
  }

  public static Logger getLogger(final Class<?> type) {
    return LoggerFactory.getLogger(type);
  }

  public static Logger getLogger(final Object owner) {
    return getLogger(owner.getClass());
  }
}
