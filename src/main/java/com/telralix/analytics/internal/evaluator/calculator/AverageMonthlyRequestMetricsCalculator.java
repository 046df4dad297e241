/*
 * Reports the mean of the monthly content request counts kept in the aggregated metrics store. It
 * reads up to the last 12 month records and returns their integer average without limits or a
 * utilization level. It applies only to the community edition keys, on H2 or PostgreSQL.
 */
package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.TargetLicenseAndDbType;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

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
public class AverageMonthlyRequestMetricsCalculator
    implements EvaluatorResultCalculator
{
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public AverageMonthlyRequestMetricsCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    // The store is asked for at most 12 records of the "content_request_count" metric with period
    // "month"; fewer are averaged as they come.
    List<AggregatedMetric> metrics =
        aggregatedMetricsStore.getLastNRecords("content_request_count", "month", 12);
    long average = 0L;

    // The empty check avoids dividing by zero, so a store with no month records reports an average
    // of 0.
    if (!metrics.isEmpty()) {
      long sum = 0L;
      for (AggregatedMetric metric : metrics) {
        sum += metric.getMetricValue();
      }
      // Long division truncates: months of 10 and 11 give 21 / 2 = 10.
      average = sum / metrics.size();
    }

    // The result carries an empty limit list and a null utilization, since no limits are checked
    // for this metric.
    return new EvaluatorResult("averageMonthlyRequestMetrics", average, Collections.emptyList(), null);
  }

  @Override
  public List<String> getListOfTargetLicenseAndDbType() {
    return Collections.unmodifiableList(
        Arrays.asList(TargetLicenseAndDbType.COMMUNITY_H2, TargetLicenseAndDbType.COMMUNITY_POSTGRESQL));
  }

}
