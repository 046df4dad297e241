/*
 * Collects one EvaluatorResult from each ProEvaluatorResultCalculator in the injected list and
 * reports them under the PRO edition. Each call to getEvaluatorResults runs every calculator's
 * calculate again in list order, so results are recomputed on every call and the output order
 * matches the list order.
 */
package com.telralix.analytics.internal.evaluator.pro;

import com.telralix.analytics.internal.evaluator.ContentUsageEvaluator;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.EvaluatorResultCalculator;
import com.telralix.analytics.internal.evaluator.function.ProEvaluatorResultCalculator;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

/**
 * Pro implementation of {@link ContentUsageEvaluator} which evaluates the content usage based on its result calculators.
 */
@Named
@Singleton
public class ProContentUsageEvaluator
    extends ComponentSupport
    implements ContentUsageEvaluator
{
  private static final String EDITION = "PRO";

  private final List<ProEvaluatorResultCalculator> evaluatorResultCalculators;

  @Inject
  public ProContentUsageEvaluator(final List<ProEvaluatorResultCalculator> evaluatorResultCalculators) {
    // A null list fails here with NullPointerException. An empty list is accepted, and
    // getEvaluatorResults then returns an empty list.
    this.evaluatorResultCalculators = Objects.requireNonNull(evaluatorResultCalculators);
  }

  @Override
  public List<EvaluatorResult> getEvaluatorResults() {
    return evaluatorResultCalculators.stream().map(EvaluatorResultCalculator::calculate).collect(Collectors.toList());
  }

  @Override
  public String getEdition() {
    return EDITION;
  }
}
