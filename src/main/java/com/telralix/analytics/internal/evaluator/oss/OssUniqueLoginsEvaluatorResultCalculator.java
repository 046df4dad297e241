/*
 * Computes the OSS unique-logins usage result from aggregated unique user counts. calculate passes
 * one timestamp to both helpers. It reads the rolling 30-day unique user figure and grades it
 * against the "uniqueLogins" limits. It then attaches the 30-day peak of daily unique user counts
 * as the single aggregate entry.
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
public class OssUniqueLoginsEvaluatorResultCalculator implements OssEvaluatorResultCalculator {
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Inject
  public OssUniqueLoginsEvaluatorResultCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    var now = OffsetDateTime.now();
    var uniqueLogins = getMetric(now);
    // Limits and level both use "uniqueLogins", so the reported level matches the reported limits.
    var limits = ContentUsageLimits.getLimitsForMetric("uniqueLogins");
    var contentUsageLevel = ContentUsageLimits.getContentUsageLevel("uniqueLogins", uniqueLogins);
    var maxAggregate30days = getMaxAggregate30days(now);
    return new EvaluatorResult(
        "successful_last_30d",
        uniqueLogins,
        limits,
        contentUsageLevel,
        Collections.singletonList(maxAggregate30days));
  }

  private long getMetric(final OffsetDateTime now) {
    // The period is last_30d while the window covers only the last hour, so this picks up a
    // rolling 30-day aggregate only if one was written in the past hour; otherwise zero is
    // returned.
    var metrics = aggregatedMetricsStore.browse("unique_user_count", now.minusHours(1), now, AnalyticsConstants.AggregationPeriod.last_30d.toString());
    if (!metrics.isEmpty()) {
      return metrics.get(0).getMetricValue();
    }
    return 0;
  }

  private AggregatePeriodicEntry getMaxAggregate30days(final OffsetDateTime now) {
    var minus30Days = now.minusDays(30);
    // Unlike the current value, the peak is taken over day-period aggregates from the last 30
    // days.
    var maxMetricValue = aggregatedMetricsStore
        .getMaxMetricValue("unique_user_count", minus30Days, now, AnalyticsConstants.AggregationPeriod.day.toString());

    // A null result, as when there are no daily rows, becomes 0 before building the entry.
    maxMetricValue = maxMetricValue == null ? Long.valueOf(0) : maxMetricValue;
    return new AggregatePeriodicEntry("unique_user_count", maxMetricValue, "peak_recorded_count_30d");
  }
}
