/*
 * Runs a usage evaluation every 60 seconds and turns the results into one usage level for the
 * circuit breaker. The constructor picks the single evaluator for the running edition. doStart
 * registers with the periodic job service and schedules evaluateUsage, and doStop cancels that job
 * and releases the service. Each run publishes the per-metric results for readers before reducing
 * them to the most severe level. The PRO edition always ends up UNLIMITED.
 */
package com.telralix.analytics.internal.evaluator;

import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreakerFeatureFlag;
import com.telralix.analytics.internal.circuit.ContentUsageLevel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.scheduling.PeriodicJobService;

import static java.util.Objects.requireNonNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Scheduled task that evaluates the usage of the instance. Based on the results sets the usage level of the circuit
 * breaker.
 */
@ManagedLifecycle(phase = TASKS)
@Named
@Singleton
public class ContentUsageEvaluatorTask
    extends StateGuardLifecycleSupport
{
  private static final String PRO_EDITION = "PRO";

  /**
   * Time in seconds the check task should be triggered.
   */
  private static final int EVALUATION_PERIOD_SECONDS = 60;

  private final PeriodicJobService jobService;

  private final ContentUsageEvaluator evaluator;

  private final ContentUsageCircuitBreaker circuitBreaker;

  private final ApplicationVersion applicationVersion;

  private final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag;

  /**
   * Starts as an empty list, so getEvaluatorResults returns an empty list before the first run.
   * The atomic reference lets readers on other threads see one complete list swapped in at a time.
   */
  private final AtomicReference<List<EvaluatorResult>> evaluatorResults = new AtomicReference<>(Collections.emptyList());

  private PeriodicJobService.PeriodicJob metricEvaluationJob;

  @Inject
  public ContentUsageEvaluatorTask(
      final PeriodicJobService jobService,
      final ApplicationVersion applicationVersion,
      final ContentUsageCircuitBreaker circuitBreaker,
      final List<ContentUsageEvaluator> evaluators,
      final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag) {
    this.applicationVersion = requireNonNull(applicationVersion);
    this.jobService = requireNonNull(jobService);
    this.circuitBreaker = requireNonNull(circuitBreaker);
    this.circuitBreakerFeatureFlag = requireNonNull(circuitBreakerFeatureFlag);
    // Construction fails with IllegalStateException unless exactly one evaluator reports the
    // current edition.
    this.evaluator = findEvaluator(requireNonNull(evaluators), requireNonNull(applicationVersion).getEdition());
  }

  @Override
  protected void doStart() throws Exception {
    // The service is taken into use before the job is scheduled; doStop releases it with stopUsing
    // after cancelling.
    jobService.startUsing();
    // Wrapping each run in invokeSafety means a failing evaluation is logged as a warning and does
    // not escape into the scheduled job.
    metricEvaluationJob = jobService.schedule(() -> invokeSafety(this::evaluateUsage), EVALUATION_PERIOD_SECONDS);
  }

  @Override
  protected void doStop() {
    // continue with stopping, even if cancel or jobService.stopUsing() throws an exception
    invokeSafety(() -> {
      if (metricEvaluationJob != null) {
        metricEvaluationJob.cancel();
      }
    });
    // Cleared even if cancel threw, so a later start always schedules a fresh job.
    metricEvaluationJob = null;
    invokeSafety(jobService::stopUsing);
  }

  public List<EvaluatorResult> getEvaluatorResults() {
    return evaluatorResults.get();
  }

  /**
   * The state guard permits this call only while the component is in the STARTED state.
   */
  @Guarded(by = STARTED)
  public void evaluateUsage() {
    List<EvaluatorResult> evaluatorResults = calculateEvaluatorResults();
    // Results are published before the level is derived, so readers see the same list the level
    // came from.
    this.evaluatorResults.set(evaluatorResults);
    ContentUsageLevel contentUsageLevel = extractContentUsageLevel(evaluatorResults);
    circuitBreaker.setUsageLevel(contentUsageLevel);
  }

  /**
   * Returns the evaluator results.
   * If the {@link ContentUsageCircuitBreakerFeatureFlag} is disabled, the metric values are reported but the usage levels are forcedly displayed as FREE_TIER.
   * In PRO edition, FREE_TIER levels are set to UNLIMITED
   */
  private List<EvaluatorResult> calculateEvaluatorResults() {
    List<EvaluatorResult> evaluatorResults = evaluator.getEvaluatorResults();
    // With the flag off, values are kept but each level is replaced. For example, a non-PRO metric
    // at HARD_LIMIT becomes FREE_TIER, so the breaker receives FREE_TIER.
    return circuitBreakerFeatureFlag.isEnabled() ?
        evaluatorResults :
        evaluatorResults.stream()
            .map(it -> new EvaluatorResult(
                it.getMetricName(),
                it.getMetricValue(),
                Collections.emptyList(),
                applicationVersion.getEdition().equals(PRO_EDITION) ? ContentUsageLevel.UNLIMITED : ContentUsageLevel.FREE_TIER)
            ).collect(Collectors.toList());
  }

  private ContentUsageLevel extractContentUsageLevel(List<EvaluatorResult> evaluatorResults) {
    // PRO short-circuits, whatever the results or the flag say.
    if (this.applicationVersion.getEdition().equals(PRO_EDITION)) {
      return ContentUsageLevel.UNLIMITED;
    }

    // Checks run from most to least severe. Results [SOFT_LIMIT, HARD_LIMIT] give HARD_LIMIT, and
    // an empty list gives FREE_TIER.
    if (evaluatorResults.stream().anyMatch(it -> it.getLimitLevel() == ContentUsageLevel.HARD_LIMIT)) {
      return ContentUsageLevel.HARD_LIMIT;
    }

    if (evaluatorResults.stream().anyMatch(it -> it.getLimitLevel() == ContentUsageLevel.SOFT_LIMIT)) {
      return ContentUsageLevel.SOFT_LIMIT;
    }

    return ContentUsageLevel.FREE_TIER;
  }

  private void invokeSafety(ThrowingRunnable callable) {
    try {
      callable.run();
    }
    catch (Exception e) {
      // A trailing Throwable argument makes the logger print the stack trace, so it appears only
      // at debug level; otherwise null is passed and only the message is shown.
      log.warn("Failed to start or stop using the PeriodicJobService for content usage metric evaluation {}",
          e.getMessage(),
          log.isDebugEnabled() ? e : null);
    }
  }

  private ContentUsageEvaluator findEvaluator(List<ContentUsageEvaluator> evaluators, String edition) {
    // Calling equals on the edition means an evaluator whose edition is null is skipped rather
    // than throwing.
    List<ContentUsageEvaluator> foundEvaluators =
        evaluators.stream().filter(e -> edition.equals(e.getEdition())).collect(Collectors.toList());
    if (foundEvaluators.isEmpty()) {
      throw new IllegalStateException(String.format("No appropriate evaluator found for %s edition", edition));
    }

    if (foundEvaluators.size() > 1) {
      // The message lists the classes of every match, formatted as {classA; classB}.
      throw new IllegalStateException(String.format(
          "Non-unique evaluators found for %s edition: %s",
          edition,
          foundEvaluators.stream().map(e -> e.getClass().toString()).collect(Collectors.joining("; ", "{", "}"))));
    }

    return foundEvaluators.get(0);
  }

  /**
   * Lets lambdas and method references that may throw checked exceptions be passed to
   * invokeSafety.
   */
  @FunctionalInterface
  private interface ThrowingRunnable {
    void run() throws Exception;
  }
}
