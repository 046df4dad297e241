/*
 * Reports the largest monthly content request count among the last 12 month records in the
 * aggregated metrics store. It applies to the community and pro edition keys on H2 and PostgreSQL.
 * The result carries no limits and a null utilization.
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
public class HighestMonthlyRequestMetricsCalculator
    implements EvaluatorResultCalculator
{
  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public HighestMonthlyRequestMetricsCalculator(final AggregatedMetricsStore aggregatedMetricsStore) {
    this.aggregatedMetricsStore = requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public EvaluatorResult calculate() {
    List<AggregatedMetric> metrics =
        aggregatedMetricsStore.getLastNRecords("content_request_count", "month", 12);
    // Stays 0 when the store has no month records, so an empty history reports 0 rather than
    // Long.MIN_VALUE.
    long highest = 0L;
    if (!metrics.isEmpty()) {
      // Starting from Long.MIN_VALUE lets the first record always replace it, even a negative one.
      // For example, values 5, 9 and 7 give 9.
      highest = Long.MIN_VALUE;
      for (AggregatedMetric metric : metrics) {
        long value = metric.getMetricValue();
        if (value > highest) {
          highest = value;
        }
      }
    }
    return new EvaluatorResult("highestMonthlyRequestMetrics", highest, Collections.emptyList(), null);
  }

  @Override
  public List<String> getListOfTargetLicenseAndDbType() {
    // Four keys are listed, so either community or pro on either database runs this calculator.
    return Collections.unmodifiableList(
        Arrays.asList(
            TargetLicenseAndDbType.COMMUNITY_H2,
            TargetLicenseAndDbType.COMMUNITY_POSTGRESQL,
            TargetLicenseAndDbType.PRO_H2,
            TargetLicenseAndDbType.PRO_POSTGRESQL));
  }
}
