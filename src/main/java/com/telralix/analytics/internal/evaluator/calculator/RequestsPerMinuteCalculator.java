/*
 * Reports the highest per-minute content request count over the last 24 hours, read from the raw
 * MetricStore rather than the aggregated one. It returns no limits and no utilization. Only the
 * pro PostgreSQL key selects it.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.TargetLicenseAndDbType;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RequestsPerMinuteCalculator
    implements EvaluatorResultCalculator
{
  private final MetricStore metricStore;

  @Autowired
  public RequestsPerMinuteCalculator(final MetricStore metricStore) {
    this.metricStore = requireNonNull(metricStore);
  }

  @Override
  public EvaluatorResult calculate() {
    OffsetDateTime now = OffsetDateTime.now();
    // The store is asked for the maximum "content_request_count" value between now minus 24 hours
    // and now.
    long peakRequestsPerMinute24hours =
        metricStore.getMaxMetricValue("content_request_count", now.minusHours(24), now);
    return buildEvaluatorResult(peakRequestsPerMinute24hours);
  }

  @Override
  public List<String> getListOfTargetLicenseAndDbType() {
    return Collections.singletonList(TargetLicenseAndDbType.PRO_POSTGRESQL);
  }

  private EvaluatorResult buildEvaluatorResult(long peakRequestsPerMinute24hours) {
    // Limits and utilization are both passed as null, not as an empty list like the other
    // calculators use, so readers of this result must allow null limits.
    return new EvaluatorResult("requests_per_minute", peakRequestsPerMinute24hours, null, null);
  }
}
