/*
 * Keeps a running count of components in the "usage" metric registry. The constructor registers
 * the counter at zero, and event-bus handlers raise it on each component-created event and lower
 * it on each component-deleted event. The count starts at zero when the listener is built, so it
 * reflects only events received after that.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.storage.ComponentCreatedEvent;
import org.sonatype.nexus.repository.storage.ComponentDeletedEvent;
import org.springframework.beans.factory.annotation.Qualifier;

@Singleton
@Named("orientContentUsageMetricListener")
public class ContentUsageMetricListener
    implements EventAware
{
  private final MetricRegistry metricRegistry;

  @Inject
  public ContentUsageMetricListener(final @Qualifier("usage") MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    // inc(0) creates the counter if it is absent without changing its value, so the metric reads
    // zero before any event arrives.
    metricRegistry.counter("component_total_count").inc(0);
  }

  /**
   * AllowConcurrentEvents lets the bus call these handlers from several threads at once, which
   * relies on the counter's own increments being atomic.
   */
  @Subscribe
  @AllowConcurrentEvents
  void on(final ComponentCreatedEvent event){
    metricRegistry.counter("component_total_count").inc();
  }

  @Subscribe
  @AllowConcurrentEvents
  void on(final ComponentDeletedEvent event){
    metricRegistry.counter("component_total_count").dec();
  }

}
