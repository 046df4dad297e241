/*
 * Reads the hourly component_total_count aggregate for the past hour from the aggregated metrics
 * store. It returns that value in an EvaluatorResult for the PRO_POSTGRESQL target, with no limits
 * and fixed utilization.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Calculator class fetches a single total component count metric value from the {@link AggregatedMetricsStore} and
 * packs this value into an {@link EvaluatorResult} object.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class TotalComponentCountCalculator implements EvaluatorResultCalculator {
    private final AggregatedMetricsStore aggregatedMetricsStore;

    @Autowired
    public TotalComponentCountCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
        this.aggregatedMetricsStore = aggregatedMetricsStore;
    }

    @Override
    public EvaluatorResult calculate() {
        // The one-hour window ends at this instant, so only hourly rows inside the last 60 minutes
        // are considered.
        OffsetDateTime now = OffsetDateTime.now();
        List<AggregatedMetric> metrics = aggregatedMetricsStore.browse(
                "component_total_count",
                now.minusHours(1),
                now,
                AnalyticsConstants.AggregationPeriod.hour.toString());
        // Only the first entry the store returns is used. An empty window yields 0 instead of
        // failing on get(0).
        long totalComponentsCount = metrics.isEmpty() ? 0L : metrics.get(0).getMetricValue();
        // The result has an empty limits list and utilization fixed at FULL, whatever the count
        // is.
        return new EvaluatorResult("component_total_count", totalComponentsCount, Collections.emptyList(), ContentUtilization.FULL);
    }

    @Override
    public List<String> getListOfTargetLicenseAndDbType() {
        return Collections.singletonList("PRO_POSTGRESQL");
    }
}
