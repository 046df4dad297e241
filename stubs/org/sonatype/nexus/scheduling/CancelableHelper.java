// Stand-in for the host (the repository manager that loads this plug-in): lets a running task stop once it is canceled (its thread
// interrupted).
package org.sonatype.nexus.scheduling;

import java.util.concurrent.CancellationException;

public final class CancelableHelper
{
  private CancelableHelper() {
  }

  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Task canceled");
    }
  }
}
