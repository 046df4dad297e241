/*
 * Sums the daily content_request_count aggregates for the current calendar month, from the first
 * day at 00:00 UTC to the last day at 23:59 UTC. It reports the total as
 * totalMonthlyRequestMetrics for the two COMMUNITY targets.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class TotalMonthlyRequestMetricsCalculator implements EvaluatorResultCalculator {
    private final AggregatedMetricsStore aggregatedMetricsStore;

    @Autowired
    public TotalMonthlyRequestMetricsCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
        this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
    }

    @Override
    public EvaluatorResult calculate() {
        // Year and month are read from this local date-time. The month bounds below are then
        // pinned to UTC.
        OffsetDateTime now = OffsetDateTime.now();
        OffsetDateTime startOfMonth = OffsetDateTime.of(
                LocalDateTime.of(now.getYear(), now.getMonth(), 1, 0, 0), ZoneOffset.UTC);

        // The last day is the month's length for this year. For February this is 29 in a leap year
        // and 28 otherwise.
        OffsetDateTime endOfMonth = OffsetDateTime.of(
                LocalDateTime.of(now.getYear(), now.getMonth(),
                        now.getMonth().length(now.toLocalDate().isLeapYear()), 23, 59), ZoneOffset.UTC);

        // The store result is a boxed Long and may be null when the month has no daily rows.
        Long total = aggregatedMetricsStore.getSumMetricValue("content_request_count",
                startOfMonth, endOfMonth, AnalyticsConstants.AggregationPeriod.day.toString());
        // Null maps to 0. No limits are attached and utilization is passed as null.
        return new EvaluatorResult("totalMonthlyRequestMetrics", total != null ? total : 0, Collections.emptyList(), null);
    }

    @Override
    public List<String> getListOfTargetLicenseAndDbType() {
        return Collections.unmodifiableList(Arrays.asList("COMMUNITY_H2", "COMMUNITY_POSTGRESQL"));
    }
}
