/*
 * Reports the current daily content request count together with its configured limits and
 * utilization level. It also attaches the highest daily count of the last 30 days as a periodic
 * entry. Both figures come from "last_24h" aggregates in the aggregated metrics store, read
 * against one shared timestamp. It targets every listed key except pro on PostgreSQL, which
 * RequestsPerDayCalculator covers.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.internal.evaluator.TargetLicenseAndDbType;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.limits.ContentUsageLimits;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.analytics.limits.LimitEntry;
import com.telralix.analytics.limits.LimitType;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Arrays;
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
public class RequestsPerDayWithAggregationCalculator
    implements EvaluatorResultCalculator
{

  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public RequestsPerDayWithAggregationCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {

    // Both the current reading and the 30-day peak are measured from this one instant, so their
    // windows line up.
    OffsetDateTime now = OffsetDateTime.now();
    long requestsPerDay = getMetric(now);
    // The limits and the utilization level both come from ContentUsageLimits for REQUESTS_PER_DAY.
    // The level is judged on the current value, not on the 30-day peak.
    List<LimitEntry> limits = ContentUsageLimits.getLimitsForMetric(LimitType.REQUESTS_PER_DAY);
    ContentUtilization contentUtilization =
        ContentUsageLimits.getContentUtilization(LimitType.REQUESTS_PER_DAY, requestsPerDay);
    // The 30-day peak rides along as a single-element list of periodic entries next to the main
    // value.
    AggregatePeriodicEntry maxAggregate30days = getMaxAggregate30days(now);
    return new EvaluatorResult(
        "peak_requests_per_day",
        requestsPerDay,
        limits,
        contentUtilization,
        Collections.singletonList(maxAggregate30days)
    );
  }

  @Override
  public List<String> getListOfTargetLicenseAndDbType() {
    // "PRO_POSTGRESQL" is absent, so on that key this calculator never runs.
    return Collections.unmodifiableList(
        Arrays.asList(
            TargetLicenseAndDbType.OSS_H2,
            TargetLicenseAndDbType.COMMUNITY_H2,
            TargetLicenseAndDbType.COMMUNITY_POSTGRESQL,
            TargetLicenseAndDbType.PRO_H2,
            TargetLicenseAndDbType.PRO_STARTER_H2,
            TargetLicenseAndDbType.PRO_STARTER_POSTGRESQL));
  }

  private long getMetric(final OffsetDateTime now) {
    // The values of every last_24h record stored within the past hour are added. For example,
    // records of 300 and 200 give 500, and no records give 0.
    return aggregatedMetricsStore.browse(
        "content_request_count",
        now.minusHours(1),
        now,
        AnalyticsConstants.AggregationPeriod.last_24h.toString()
    ).stream().mapToLong(AggregatedMetric::getMetricValue).sum();
  }

  private AggregatePeriodicEntry getMaxAggregate30days(final OffsetDateTime now){
    OffsetDateTime minus30Days = now.minusDays(30);
    Long maxMetricValue = aggregatedMetricsStore.getMaxMetricValue(
        "content_request_count",
        minus30Days,
        now,
        AnalyticsConstants.AggregationPeriod.last_24h.toString()
    );
    // Null, meaning no record in the 30 days, becomes 0 so the entry always holds a number.
    maxMetricValue = (maxMetricValue == null) ? 0L : maxMetricValue;
    // The entry names the metric and labels its period "peak_recorded_count_30d".
    return new AggregatePeriodicEntry("content_request_count",maxMetricValue,"peak_recorded_count_30d");
  }
}
