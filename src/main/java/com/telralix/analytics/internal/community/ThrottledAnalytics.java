package com.telralix.analytics.internal.community;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.repository.proxy.ProxyThrottledRequestEvent;

/**
 * Consumes system events and tabulates throttled requests
 */
@Named
@Singleton
public class ThrottledAnalytics
    extends ComponentSupport
    implements AnalyticsMarker, EventAware
{

  /**
   * Counts blocked throttled requests between gauge reads; atomic because events may be delivered
   * concurrently.
   */
  private final AtomicInteger throttledRequestCount = new AtomicInteger(0);

  /**
   * Counts requests let through only because of the grace period; kept apart from the blocked
   * count.
   */
  private final AtomicInteger graceThrottledRequestCount = new AtomicInteger(0);

  /**
   * Returns the number of requests blocked by the throttler since the last read, and resets the count.
   *
   * @return The number of requests blocked.
   */
  @CachedGauge(name = "nexus.analytics.throttled_requests", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public int getThrottledRequests() {
    // Read and reset happen as one atomic step, so no increment is lost between them; the cached
    // gauge means this runs at most once per six hours.
    return throttledRequestCount.getAndSet(0);
  }

  /**
   * Returns the number of requests that would have been blocked by the throttler if not in grace period,
   * since the last read, and resets the count.
   *
   * @return The number of requests that would have been blocked.
   */
  @CachedGauge(name = "nexus.analytics.grace_throttled_requests", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public int getGraceThrottledRequests() {
    // Same read-and-reset as the blocked count, so each report covers only events since the
    // previous read.
    return graceThrottledRequestCount.getAndSet(0);
  }

  /**
   * Listens for requests on hosted repositories that were throttled, either blocked or let through in grace period.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final HostedThrottledRequestEvent hostedThrottledRequestEvent) {
    // Each event lands in exactly one counter: not blocked means grace period, blocked means a
    // real block.
    if (!hostedThrottledRequestEvent.isBlocked()) {
      log.trace("Hosted request would have been blocked outside of grace period");
      graceThrottledRequestCount.incrementAndGet();
    }
    if (hostedThrottledRequestEvent.isBlocked()) {
      log.trace("Hosted request blocked due to throttling");
      throttledRequestCount.incrementAndGet();
    }
  }

  /**
   * Listens for requests on proxy repositories that were throttled, either blocked or let through in grace period.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(final ProxyThrottledRequestEvent proxyThrottledRequestEvent) {
    // Proxy events are counted into the same two totals as hosted ones, so the gauges do not tell
    // the repository types apart.
    if (!proxyThrottledRequestEvent.isBlocked()) {
      log.trace("Proxy request would have been blocked outside of grace period");
      graceThrottledRequestCount.incrementAndGet();
    }
    if (proxyThrottledRequestEvent.isBlocked()) {
      log.trace("Proxy request blocked due to throttling");
      throttledRequestCount.incrementAndGet();
    }
  }

  /**
   * Clears both totals at once; events arriving during the reset may land on either side of it.
   */
  @Override
  public void reset() {
    log.trace("Resetting throttled analytics");
    throttledRequestCount.set(0);
    graceThrottledRequestCount.set(0);
  }
}
