/*
 * Reports the OSS edition's content usage by running each injected OSS calculator and gathering
 * its result. The evaluator holds no state besides the calculator list, which is fixed at
 * construction. Each call to getEvaluatorResults recomputes every metric from scratch, so no
 * result is cached between calls.
 */
package com.telralix.analytics.internal.evaluator.oss;

import com.telralix.analytics.internal.evaluator.ContentUsageEvaluator;
import com.telralix.analytics.internal.evaluator.EvaluatorResult;
import com.telralix.analytics.internal.evaluator.function.EvaluatorResultCalculator;
import com.telralix.analytics.internal.evaluator.function.OssEvaluatorResultCalculator;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class OssContentUsageEvaluator
    extends ComponentSupport
    implements ContentUsageEvaluator
{
  private static final String OSS_EDITION = "OSS";

  private final List<OssEvaluatorResultCalculator> evaluatorResultCalculators;

  @Inject
  public OssContentUsageEvaluator(final List<OssEvaluatorResultCalculator> evaluatorResultCalculators) {
    this.evaluatorResultCalculators = Objects.requireNonNull(evaluatorResultCalculators);
  }

  @Override
  public String getEdition() {
    return OSS_EDITION;
  }

  @Override
  public List<EvaluatorResult> getEvaluatorResults() {
    // One result per calculator, in list order; an empty list yields an empty result list, and a
    // calculator that throws aborts the whole call.
    return evaluatorResultCalculators.stream()
        .map(EvaluatorResultCalculator::calculate)
        .collect(Collectors.toList());
  }
}
