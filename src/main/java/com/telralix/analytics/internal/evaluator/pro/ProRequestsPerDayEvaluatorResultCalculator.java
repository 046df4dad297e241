/*
 * Reports the highest content_request_count value over the 30 days before the call as
 * peak_requests_per_day_30d, with usage level UNLIMITED. calculate reads the clock once and asks
 * the metrics store for the maximum value with the day aggregation period in that window.
 */
package com.telralix.analytics.internal.evaluator.pro;

import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.circuit.ContentUsageLevel;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.ProEvaluatorResultCalculator;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Pro implementation of {@link ProEvaluatorResultCalculator} which returns 30 days peak requests metric information.
 */
@Named
@Singleton
public class ProRequestsPerDayEvaluatorResultCalculator
    implements ProEvaluatorResultCalculator
{
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Inject
  public ProRequestsPerDayEvaluatorResultCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    // Both window bounds come from this single clock read, so the window is exactly 30 days long.
    // For example, a call at noon on the 31st covers noon on the 1st through noon on the 31st.
    OffsetDateTime now = OffsetDateTime.now();
    long requestsPerDay = aggregatedMetricsStore.getMaxMetricValue("content_request_count",
        now.minusDays(30L),
        now,
        AnalyticsConstants.AggregationPeriod.day.toString());
    return new EvaluatorResult("peak_requests_per_day_30d",
        requestsPerDay,
        Collections.emptyList(),
        ContentUsageLevel.UNLIMITED);
  }
}
