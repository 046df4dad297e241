/*
 * Reports the peak content_request_count value over the last 24 hours and over the last 30 days as
 * the requests_per_minute result. calculate takes one timestamp, asks MetricStore twice for the
 * maximum in each window, and passes both numbers to buildEvaluatorResult. buildEvaluatorResult
 * wraps each number in an AggregatePeriodicEntry labelled with its aggregation period.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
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
public class RequestsPerMinuteWithAggregationCalculator implements EvaluatorResultCalculator {

    private final MetricStore metricStore;

    @Autowired
    public RequestsPerMinuteWithAggregationCalculator(final MetricStore metricStore) {
        // Fails at construction with a NullPointerException rather than on the first calculate
        // call.
        this.metricStore = Objects.requireNonNull(metricStore);
    }

    @Override
    public EvaluatorResult calculate() {
        // A single timestamp is captured so that both windows end at the same instant.
        OffsetDateTime now = OffsetDateTime.now();

        long peakRequestsPerMinute24hours = metricStore.getMaxMetricValue("content_request_count", now.minusHours(24), now);
        long peakRequestsPerMinute30days = metricStore.getMaxMetricValue("content_request_count", now.minusDays(30), now);

        return buildEvaluatorResult(peakRequestsPerMinute24hours, peakRequestsPerMinute30days);
    }

    @Override
    public List<String> getListOfTargetLicenseAndDbType() {
        // Unmodifiable single-element list: only the PRO_H2 target.
        return Collections.unmodifiableList(Arrays.asList("PRO_H2"));
    }

    private EvaluatorResult buildEvaluatorResult(final long peakRequestsPerMinute24hours, final long peakRequestsPerMinute30days) {
        AggregatePeriodicEntry entry24hours = new AggregatePeriodicEntry(
                "peak_recorded_count",
                peakRequestsPerMinute24hours,
                AnalyticsConstants.AggregationPeriod.last_24h.toString());
        AggregatePeriodicEntry entry30days = new AggregatePeriodicEntry(
                "peak_recorded_count",
                peakRequestsPerMinute30days,
                AnalyticsConstants.AggregationPeriod.last_30d.toString());

        // Null is passed for the three middle arguments, so the numbers travel only in the
        // periodic list, which holds the 24-hour entry first and then the 30-day entry.
        return new EvaluatorResult("requests_per_minute", null, null, null, Arrays.asList(entry24hours, entry30days));
    }
}
