/*
 * Runs a content usage evaluation and passes one result list to three consumers: the cached copy
 * read by getEvaluatorResults, the circuit breaker's usage level, and the usage tracker. When the
 * circuit breaker flag is off, evaluateUsage first rewrites the raw results so limits are empty
 * and utilization depends only on edition. The edition also decides the breaker level: PRO gets
 * FULL, and any other edition gets the most severe threshold found.
 */
package com.telralix.analytics;

import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreakerFeatureFlag;
import com.telralix.analytics.internal.community.UsageTracker;
import com.telralix.analytics.internal.evaluator.ContentUsageEvaluator;
import com.telralix.analytics.limits.ContentUtilization;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;

@Named
@Singleton
public class ContentUsageEvaluatorManager
    extends ComponentSupport
{
  private static final String PRO_EDITION = "PRO";

  private final ContentUsageEvaluator evaluator;
  private final ContentUsageCircuitBreaker circuitBreaker;
  private final ApplicationVersion applicationVersion;
  private final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag;

  /**
   * Starts empty, so a call to getEvaluatorResults before the first evaluateUsage returns an empty
   * list, not null; replacing the whole reference lets other threads see either the old list or
   * the new one.
   */
  private final AtomicReference<List<EvaluatorResult>> evaluatorResults = new AtomicReference<>(
      Collections.emptyList());

  private final UsageTracker usageTracker;

  @Inject
  public ContentUsageEvaluatorManager(final ApplicationVersion applicationVersion,
                                      final ContentUsageCircuitBreaker circuitBreaker,
                                      final ContentUsageEvaluator evaluator,
                                      final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag,
                                      final UsageTracker usageTracker)
  {
    this.applicationVersion = Objects.requireNonNull(applicationVersion);
    this.circuitBreaker = Objects.requireNonNull(circuitBreaker);
    this.circuitBreakerFeatureFlag = Objects.requireNonNull(circuitBreakerFeatureFlag);
    this.evaluator = Objects.requireNonNull(evaluator);
    this.usageTracker = Objects.requireNonNull(usageTracker);
  }

  public List<EvaluatorResult> getEvaluatorResults() {
    return evaluatorResults.get();
  }

  /**
   * Results are stored before the breaker and tracker are updated, and all three receive the same
   * list instance.
   */
  public void evaluateUsage() {
    List<EvaluatorResult> evaluationResults = calculateEvaluatorResults();
    evaluatorResults.set(evaluationResults);
    ContentUtilization contentUtilization = extractContentUtilization(evaluationResults);
    circuitBreaker.setUsageLevel(contentUtilization);

    // Track exceeded usage limits
    usageTracker.trackUsageLimitsExceeded(evaluationResults);

  }

  private List<EvaluatorResult> calculateEvaluatorResults() {
    List<EvaluatorResult> evaluationResults = evaluator.getEvaluatorResults();
    if (circuitBreakerFeatureFlag.isEnabled()) {
      return evaluationResults;
    }

    // With the flag off, each result keeps its name, value and aggregates, but its limits become
    // empty and its utilization becomes FULL on PRO or FREE_TIER otherwise; e.g. a non-PRO result
    // at SOFT_THRESHOLD becomes FREE_TIER.
    return evaluationResults.stream()
        .map(it -> new EvaluatorResult(it.getMetricName(),
            it.getMetricValue(),
            Collections.emptyList(),
            applicationVersion.getEdition().equals(PRO_EDITION)
                ? ContentUtilization.FULL : ContentUtilization.FREE_TIER,
            it.getAggregates())
        ).collect(Collectors.toList());
  }

  /**
   * Precedence is PRO edition, then any STARTER_THRESHOLD, then any SOFT_THRESHOLD, then
   * FREE_TIER; results holding both thresholds yield STARTER_THRESHOLD, and an empty list on
   * non-PRO yields FREE_TIER.
   */
  private ContentUtilization extractContentUtilization(List<EvaluatorResult> evaluatorResults) {
    if (applicationVersion.getEdition().equals(PRO_EDITION)) {
      return ContentUtilization.FULL;
    }

    if (evaluatorResults.stream()
        .anyMatch(it -> it.getUtilization() == ContentUtilization.STARTER_THRESHOLD)) {
      return ContentUtilization.STARTER_THRESHOLD;
    }

    if (evaluatorResults.stream()
        .anyMatch(it -> it.getUtilization() == ContentUtilization.SOFT_THRESHOLD)) {
      return ContentUtilization.SOFT_THRESHOLD;
    }
    return ContentUtilization.FREE_TIER;
  }
}
