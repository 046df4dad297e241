/*
 * Reports the peak daily content request count seen over the last 30 days. It asks the aggregated
 * metrics store for the largest "last_24h" aggregate in that window. The utilization is always
 * FULL. Only the pro PostgreSQL key selects it.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.evaluator.TargetLicenseAndDbType;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.limits.ContentUtilization;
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
public class RequestsPerDayCalculator
    implements EvaluatorResultCalculator
{

  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public RequestsPerDayCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {

    // One timestamp is taken so the window's start and end come from the same instant.
    OffsetDateTime now = OffsetDateTime.now();
    // The window spans now minus 30 days to now and only counts records stored with the last_24h
    // aggregation period; the store returns null when none match.
    Long maxMetricValue = aggregatedMetricsStore.getMaxMetricValue(
        "content_request_count",
        now.minusDays(30),
        now,
        AnalyticsConstants.AggregationPeriod.last_24h.toString()
    );
    // Null maps to 0, which also avoids unboxing a null Long into the long.
    long requestsPerDay = (maxMetricValue == null) ? 0L : maxMetricValue;
    // The utilization is FULL whatever the peak is, with an empty limit list.
    return new EvaluatorResult("peak_requests_per_day_30d", requestsPerDay, Collections.emptyList(), ContentUtilization.FULL);
  }

  @Override
  public List<String> getListOfTargetLicenseAndDbType() {
    // Only "PRO_POSTGRESQL" matches, the key that RequestsPerDayWithAggregationCalculator leaves
    // out.
    return Collections.singletonList(TargetLicenseAndDbType.PRO_POSTGRESQL);
  }
}
