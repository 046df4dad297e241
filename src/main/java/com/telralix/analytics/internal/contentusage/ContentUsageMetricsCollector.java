/*
 * Moves content usage counts from the "usage" MetricRegistry into the MetricStore on a fixed
 * period. start hands run to the PeriodicJobService once the TASKS phase begins. Each run reads
 * the request counter as a delta since the previous run and reads the component counter as a
 * running total. It then writes both under one UTC timestamp.
 */
package com.telralix.analytics.internal.contentusage;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Service that once a minute moves the content usage counted in the "usage" registry into the {@link MetricStore},
 * where {@link ContentUsageAggregationTask} aggregates it.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class ContentUsageMetricsCollector
    implements Runnable,
    Lifecycle
{
  private static final Logger log = Loggers.getLogger(ContentUsageMetricsCollector.class);

  /**
   * These names serve both as the registry counter names and as the stored metric names, so a
   * rename changes both what is read and what is stored.
   */
  private static final String CONTENT_REQUEST_COUNT = "content_request_count";

  private static final String COMPONENT_TOTAL_COUNT = "component_total_count";

  private final PeriodicJobService jobService;

  private final MetricRegistry usageRegistry;

  private final MetricStore metricStore;

  @Autowired
  public ContentUsageMetricsCollector(
      final PeriodicJobService jobService,
      @Qualifier("usage") final MetricRegistry usageRegistry,
      final MetricStore metricStore)
  {
    this.jobService = checkNotNull(jobService);
    this.usageRegistry = checkNotNull(usageRegistry);
    this.metricStore = checkNotNull(metricStore);
  }

  @Override
  public void start() {
    // Both durations are 60 seconds, which gives the once-a-minute runs.
    jobService.schedule(this, Duration.ofSeconds(60), Duration.ofSeconds(60));
  }

  @Override
  public void stop() {
    // nothing to release: the host stops the periodic job service
  }

  /**
   * Stores the requests counted since the previous run, taking them off the usage counter, and the current
   * component total.
   */
  @Override
  public void run() {
    OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
    Counter requests = usageRegistry.counter(CONTENT_REQUEST_COUNT);
    long requestCount = requests.getCount();
    // Subtracts the amount read rather than resetting to zero, so requests counted between
    // getCount and dec stay for the next run. For example, if it reads 120 and three more arrive,
    // dec(120) leaves 3.
    requests.dec(requestCount);
    // Not decremented, so each run stores the current total.
    long componentCount = usageRegistry.counter(COMPONENT_TOTAL_COUNT).getCount();
    log.debug("Collected {} requests and {} components", requestCount, componentCount);
    // Both values are stored on every run, zeros included.
    metricStore.addMetricData(CONTENT_REQUEST_COUNT, requestCount, now);
    metricStore.addMetricData(COMPONENT_TOTAL_COUNT, componentCount, now);
  }
}
