/*
 * Reports the component_total_count metric with usage level UNLIMITED. The value comes from the
 * hour-aggregated entries that the metrics store returns for the hour before the call.
 */
package com.telralix.analytics.internal.evaluator.pro;

import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.circuit.ContentUsageLevel;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.ProEvaluatorResultCalculator;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Pro implementation of {@link ProEvaluatorResultCalculator} which returns latest total components count value.
 */
@Named
@Singleton
public class ProTotalComponentCountEvaluatorResultCalculator
    implements ProEvaluatorResultCalculator
{
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Inject
  public ProTotalComponentCountEvaluatorResultCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = aggregatedMetricsStore;
  }

  @Override
  public EvaluatorResult calculate() {
    // Both bounds come from one clock read, so the window is exactly one hour. For example, a call
    // at 11:15 browses 10:15 through 11:15.
    OffsetDateTime now = OffsetDateTime.now();
    List<AggregatedMetric> metrics =
        aggregatedMetricsStore.browse("component_total_count", now.minusHours(1), now,
            AnalyticsConstants.AggregationPeriod.hour.toString());

    // When the store returns no entries for the window, the count falls back to 0. Otherwise only
    // the first entry is used, so the reported value depends on the order browse returns entries
    // in, and any later entries are ignored.
    long totalComponentsCount = metrics.isEmpty() ?
        0L :
        metrics.get(0).getMetricValue();

    return new EvaluatorResult("component_total_count",
        totalComponentsCount,
        Collections.emptyList(),
        ContentUsageLevel.UNLIMITED);
  }
}
