/*
 * Computes the OSS requests-per-minute usage result from a live gauge in the "usage" metric
 * registry. It reads the gauge's one-day peak-per-minute figure and grades it against the
 * "requestsPerMinute" limits. Unlike the aggregate-based calculators, it attaches no 30-day peak
 * entry.
 */
package com.telralix.analytics.internal.evaluator.oss;

import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.evaluator.ContentUsageLimits;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.OssEvaluatorResultCalculator;
import com.telralix.analytics.internal.metrics.ThroughputRequestMeterGauge;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class OssRequestsPerMinuteEvaluatorResultCalculator
    implements OssEvaluatorResultCalculator
{
  private final MetricRegistry usageRegistry;

  @Inject
  public OssRequestsPerMinuteEvaluatorResultCalculator(
      @Named("usage") final MetricRegistry usageRegistry) {
    this.usageRegistry = Objects.requireNonNull(usageRegistry);
  }

  @Override
  public EvaluatorResult calculate() {
    // Stays 0 when the gauge or its value is absent.
    long requestsPerMinute = 0;
    // The cast throws if something other than a ThroughputRequestMeterGauge is registered under
    // this name; a missing gauge just gives null.
    ThroughputRequestMeterGauge gauge = (ThroughputRequestMeterGauge) usageRegistry.
        getGauges().get("content_requests");

    if (gauge != null) {
      Object requestsPerDayObj = gauge.getValue().get("peak_requests_per_minute_1d");
      // The cast to long works only if the stored object is a Long; a missing key keeps the zero
      // default.
      requestsPerMinute = requestsPerDayObj != null ? (long) requestsPerDayObj : requestsPerMinute;
    }

    var limits = ContentUsageLimits.getLimitsForMetric("requestsPerMinute");
    var contentUsageLevel = ContentUsageLimits.getContentUsageLevel("requestsPerMinute", requestsPerMinute);
    return new EvaluatorResult(
        "peak_requests_per_minute_1d",
        requestsPerMinute,
        limits,
        contentUsageLevel);
  }
}
