/*
 * Keeps the usage registry's component_total_count counter in step with component events delivered
 * by the event bus. A creation adds one and a single deletion subtracts one. Purges and
 * repository-wide deletions subtract the number of components they report. Handlers may run
 * concurrently, so every update goes through the counter's own increment and decrement and no
 * state is kept in this class.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.content.event.component.ComponentCreatedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent;
import org.sonatype.nexus.repository.content.event.component.RepositoryDeletedComponentEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageMetricListener
    implements EventAware
{
  private static final String COMPONENT_TOTAL_COUNT = "component_total_count";

  private final MetricRegistry metricRegistry;

  @Autowired
  public ContentUsageMetricListener(@Qualifier("usage") final MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    // Adding 0 creates and registers the counter if it is absent, so it is reported as 0 before
    // any event arrives. An existing count is left unchanged.
    this.metricRegistry.counter(COMPONENT_TOTAL_COUNT).inc(0);
  }

  @Subscribe
  @AllowConcurrentEvents
  void on(final ComponentCreatedEvent ignored) {
    metricRegistry.counter(COMPONENT_TOTAL_COUNT).inc();
  }

  @Subscribe
  @AllowConcurrentEvents
  void on(final ComponentDeletedEvent ignored) {
    metricRegistry.counter(COMPONENT_TOTAL_COUNT).dec();
  }

  @Subscribe
  @AllowConcurrentEvents
  void on(final ComponentPurgedEvent event) {
    // A purge of three components carries three ids and lowers the count by 3.
    metricRegistry.counter(COMPONENT_TOTAL_COUNT).dec(event.getComponentIds().length);
  }

  @Subscribe
  @AllowConcurrentEvents
  void on(final RepositoryDeletedComponentEvent event) {
    metricRegistry.counter(COMPONENT_TOTAL_COUNT).dec(event.getDeletedComponentsAmount());
  }
}
