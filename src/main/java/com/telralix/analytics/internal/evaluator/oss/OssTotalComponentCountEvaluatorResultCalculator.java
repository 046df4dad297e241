/*
 * Computes the OSS total component count usage result from hourly aggregates. calculate takes one
 * timestamp for both lookups. The latest hourly count is graded against the "totalComponent"
 * limits. The highest daily aggregate over the past 30 days is attached as the result's single
 * aggregate entry.
 */
package com.telralix.analytics.internal.evaluator.oss;

import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.internal.evaluator.ContentUsageLimits;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.OssEvaluatorResultCalculator;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class OssTotalComponentCountEvaluatorResultCalculator implements OssEvaluatorResultCalculator {
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Inject
  public OssTotalComponentCountEvaluatorResultCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    var now = OffsetDateTime.now();
    var totalComponentsCount = getMetric(now);
    // The same key is used for the limits and the level, keeping the two consistent.
    var limits = ContentUsageLimits.getLimitsForMetric("totalComponent");
    var contentUsageLevel = ContentUsageLimits.getContentUsageLevel("totalComponent", totalComponentsCount);
    var maxAggregate30days = getMaxAggregate30days(now);
    return new EvaluatorResult(
        "component_total_count",
        totalComponentsCount,
        limits,
        contentUsageLevel,
        Collections.singletonList(maxAggregate30days));
  }

  private long getMetric(final OffsetDateTime now) {
    // Looks only at hour-period aggregates from the last hour and takes the first one the store
    // returns.
    var metrics = aggregatedMetricsStore.browse("component_total_count", now.minusHours(1), now, AnalyticsConstants.AggregationPeriod.hour.toString());
    if (!metrics.isEmpty()) {
      return metrics.get(0).getMetricValue();
    }
    // An hour with no aggregate yet reports zero components.
    return 0;
  }

  private AggregatePeriodicEntry getMaxAggregate30days(final OffsetDateTime now) {
    // The peak uses day-period aggregates over 30 days, so its granularity differs from the hourly
    // current value.
    var minus30Days = now.minusDays(30);
    var maxMetricValue = aggregatedMetricsStore
        .getMaxMetricValue("component_total_count", minus30Days, now, AnalyticsConstants.AggregationPeriod.day.toString());

    // A null maximum is replaced with 0 so the entry always holds a number.
    maxMetricValue = maxMetricValue == null ? Long.valueOf(0) : maxMetricValue;
    return new AggregatePeriodicEntry("component_total_count", maxMetricValue, "peak_recorded_count_30d");
  }
}
