/*
 * Picks the calculators whose target keys include this installation's edition and database key,
 * runs each one and returns their results. The key is worked out once from the database check and
 * the application edition, then kept for every later call. Each call to getEvaluatorResults runs
 * every matching calculator again, so results reflect the stores at call time.
 */
package com.telralix.analytics.internal.evaluator;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.calculator.EvaluatorResultCalculator;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Objects.requireNonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Runs the EvaluatorResultCalculators that target the current edition and database type.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageEvaluatorImpl
    extends ComponentSupport
    implements ContentUsageEvaluator
{
  /**
   * Filled on the first call to dbAndApplicationEdition() and never reset, so a later change of
   * database or edition is not picked up.
   */
  private String dbAndApplicationEdition;
  private final DatabaseCheck dbCheck;
  private final ApplicationVersion applicationVersion;
  private final List<EvaluatorResultCalculator> evaluatorResultCalculators;

  /**
   * Spring injects every EvaluatorResultCalculator bean into the list, so a new calculator takes
   * part as soon as it is a component.
   */
  @Autowired
  public ContentUsageEvaluatorImpl(
      final DatabaseCheck dbCheck,
      final ApplicationVersion applicationVersion,
      final List<EvaluatorResultCalculator> evaluatorResultCalculators)
  {
    this.dbCheck = checkNotNull(dbCheck);
    this.applicationVersion = checkNotNull(applicationVersion);
    this.evaluatorResultCalculators = requireNonNull(evaluatorResultCalculators);
  }

  @Override
  public List<EvaluatorResult> getEvaluatorResults() {
    log.debug("Filtering EvaluatorResultCalculator for {} ", dbAndApplicationEdition());
    // A calculator runs only when its target list holds the exact key. For example, edition "PRO"
    // on PostgreSQL gives "PRO_POSTGRESQL", which selects RequestsPerMinuteCalculator and
    // RequestsPerDayCalculator. Stream.toList() returns an unmodifiable list.
    List<EvaluatorResult> evaluators = evaluatorResultCalculators.stream()
        .filter(calculator -> calculator.getListOfTargetLicenseAndDbType().contains(dbAndApplicationEdition()))
        .map(EvaluatorResultCalculator::calculate)
        .toList();
    // When no calculator targets the key, the call fails rather than returning an empty list, so
    // callers must handle IllegalStateException.
    if (evaluators.isEmpty()) {
      throw new IllegalStateException(
          String.format("No appropriate evaluator found for %s edition", dbAndApplicationEdition()));
    }
    return evaluators;
  }

  /**
   * Determines and returns the target license and database type based on the PostgreSQL check.
   * The result is cached in the instance variable `dbAndApplicationEdition`
   * for subsequent calls.
   *
   * @return The determined target license and database type.
   */
  private String dbAndApplicationEdition() {
    // Only the first call queries the database check and the edition; the null test is what makes
    // later calls reuse the stored key.
    if (dbAndApplicationEdition == null) {
      dbAndApplicationEdition = TargetLicenseAndDbType
          .determineTargetLicenseAndDbType(dbCheck.isPostgresql(), requireNonNull(applicationVersion).getEdition());
    }
    return dbAndApplicationEdition;
  }
}
