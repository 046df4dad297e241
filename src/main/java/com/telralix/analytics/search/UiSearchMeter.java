/*
 * Counts UI searches: each search event from the event bus marks a meter in the shared metric
 * registry, and reset removes that meter, so counting starts again from zero.
 */
package com.telralix.analytics.search;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.coreui.events.UiSearchEvent;

@Named
@Singleton
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
public class UiSearchMeter
  implements AnalyticsMarker, EventAware
{
  /**
   * Although the constant's name ends in gauge, the metric under this name is registered as a
   * meter.
   */
  public static final String NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.ui_search_count";

  private MetricRegistry metricRegistry;

  @Inject
  public UiSearchMeter(final MetricRegistry metricRegistry) {
    this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
  }

  @Subscribe
  @AllowConcurrentEvents
  public void markSearch(final UiSearchEvent event) {
    // The registry returns the existing meter or registers a new one, so the first search after
    // startup or reset creates it.
    metricRegistry.meter(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME).mark();
  }

  @Override
  public void reset() {
    metricRegistry.remove(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME);
  }
}
