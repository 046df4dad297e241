/*
 * Computes the OSS requests-per-day usage result from aggregated daily request counts. calculate
 * takes a single timestamp and passes it to both lookups, so the current value and the 30-day peak
 * share the same end time. The current count is graded against the "requestsPerDay" limits. The
 * 30-day peak is attached as the result's one aggregate entry.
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
public class OssRequestsPerDayEvaluatorResultCalculator
    implements OssEvaluatorResultCalculator
{
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Inject
  public OssRequestsPerDayEvaluatorResultCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    var now = OffsetDateTime.now();
    var requestsPerDay = getMetric(now);
    // The limits and the usage level are looked up under the same key, so the level is graded
    // against the limits reported alongside it.
    var limits = ContentUsageLimits.getLimitsForMetric("requestsPerDay");
    var contentUsageLevel = ContentUsageLimits.getContentUsageLevel("requestsPerDay", requestsPerDay);
    var maxAggregate30days = getMaxAggregate30days(now);
    return new EvaluatorResult(
        "peak_requests_per_day",
        requestsPerDay,
        limits,
        contentUsageLevel,
        Collections.singletonList(maxAggregate30days));
  }

  private long getMetric(final OffsetDateTime now) {
    // Reads day-period aggregates in the 24 hours before now; with several entries, only the first
    // one returned by the store is used.
    var metrics = aggregatedMetricsStore.browse("content_request_count", now.minusDays(1), now, AnalyticsConstants.AggregationPeriod.day.toString());
    if (!metrics.isEmpty()) {
      return metrics.get(0).getMetricValue();
    }
    // No daily aggregate in the window reads as zero usage rather than failing.
    return 0;
  }

  private AggregatePeriodicEntry getMaxAggregate30days(final OffsetDateTime now) {
    // The window spans 30 days back from the same now used for the current count.
    var minus30Days = now.minusDays(30);
    var maxMetricValue = aggregatedMetricsStore
        .getMaxMetricValue("content_request_count", minus30Days, now, AnalyticsConstants.AggregationPeriod.day.toString());

    // A null maximum, as when no rows exist, becomes 0, so the entry never carries null.
    maxMetricValue = maxMetricValue == null ? Long.valueOf(0) : maxMetricValue;
    return new AggregatePeriodicEntry("content_request_count", maxMetricValue, "peak_recorded_count_30d");
  }
}
