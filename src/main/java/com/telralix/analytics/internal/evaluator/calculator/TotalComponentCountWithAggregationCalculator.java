/*
 * Builds the component_total_count result from the aggregated metrics store. The current count is
 * the first hourly entry of the last hour. Limits and utilization come from ContentUsageLimits for
 * TOTAL_COMPONENT, checked against that count. The peak of the hourly values over the last 30 days
 * is attached as the single periodic entry. Both store queries share one captured timestamp, and
 * six license/database targets are listed.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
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
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Aggregated-metrics variant of "TotalComponentCountCalculator" that also reports the usage limits, the content
 * utilization and the peak component count of the last 30 days.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class TotalComponentCountWithAggregationCalculator implements EvaluatorResultCalculator {
    /**
     * Look-back length, in days, for the peak query in getMaxAggregate30days.
     */
    private static final int METRIC_HISTORY_DAYS = 30;
    private final AggregatedMetricsStore aggregatedMetricsStore;

    @Autowired
    public TotalComponentCountWithAggregationCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
        this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
    }

    @Override
    public EvaluatorResult calculate() {
        // Passed to both getMetric and getMaxAggregate30days so the current-count window and the
        // peak window end at the same instant.
        OffsetDateTime now = OffsetDateTime.now();
        long totalComponentsCount = getMetric(now);
        List<LimitEntry> limits = ContentUsageLimits.getLimitsForMetric(LimitType.TOTAL_COMPONENT);
        // Utilization is computed from the same count that is reported as the value, so the two
        // always agree.
        ContentUtilization contentUtilization = ContentUsageLimits.getContentUtilization(LimitType.TOTAL_COMPONENT, totalComponentsCount);
        AggregatePeriodicEntry maxAggregate30days = getMaxAggregate30days(now);

        // The periodic list always holds exactly one entry, the 30-day peak.
        return new EvaluatorResult("component_total_count", totalComponentsCount, limits, contentUtilization, Collections.singletonList(maxAggregate30days));
    }

    @Override
    public List<String> getListOfTargetLicenseAndDbType() {
        return Collections.unmodifiableList(Arrays.asList("OSS_H2",
                "COMMUNITY_H2",
                "COMMUNITY_POSTGRESQL",
                "PRO_H2",
                "PRO-STARTER_H2",
                "PRO-STARTER_POSTGRESQL"));
    }

    /**
     * Same lookup as the plain TotalComponentCountCalculator: the first hourly row from the last
     * hour.
     */
    private long getMetric(final OffsetDateTime now) {
        List<AggregatedMetric> metrics = aggregatedMetricsStore.browse(
                "component_total_count",
                now.minusHours(1),
                now,
                AnalyticsConstants.AggregationPeriod.hour.toString());
        if (!metrics.isEmpty()) {
            return metrics.get(0).getMetricValue();
        } else {
            // No hourly row in the last hour counts as zero components, which then feeds the
            // utilization lookup as 0.
            return 0L;
        }
    }

    private AggregatePeriodicEntry getMaxAggregate30days(final OffsetDateTime now) {
        OffsetDateTime minus30Days = now.minusDays(METRIC_HISTORY_DAYS);
        // The store returns a boxed Long here, which may be null when the 30-day window has no
        // hourly rows.
        Long maxMetricValue =
                aggregatedMetricsStore.getMaxMetricValue("component_total_count", minus30Days, now, AnalyticsConstants.AggregationPeriod.hour.toString());
        // Null becomes 0 so the entry always carries a number. For example, an empty store reports
        // a 30-day peak of 0.
        maxMetricValue = (maxMetricValue == null ? 0L : maxMetricValue);
        // The entry's name repeats the metric name, and its label is the literal
        // peak_recorded_count_30d rather than an AggregationPeriod value.
        return new AggregatePeriodicEntry(
                "component_total_count",
                maxMetricValue,
                "peak_recorded_count_30d");
    }
}
