// Stand-in for the host (the repository manager that loads this plug-in): runs jobs periodically; a failing run is logged and
// the next one still runs.
package org.sonatype.nexus.common.scheduling;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;

public class PeriodicJobService
    implements AutoCloseable
{
  private static final Logger log = Loggers.getLogger(PeriodicJobService.class);

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  public ScheduledFuture<?> schedule(final Runnable job, final Duration initialDelay, final Duration period) {
    return executor.scheduleWithFixedDelay(() -> {
      try {
        job.run();
      }
      catch (Exception e) {
        log.warn("Periodic job {} failed", job, e);
      }
    }, initialDelay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public void close() {
    executor.shutdownNow();
  }
}
