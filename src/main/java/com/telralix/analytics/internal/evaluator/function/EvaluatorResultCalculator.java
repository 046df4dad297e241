/*
 * Contract for one usage metric calculation that produces an evaluator result.
 */
package com.telralix.analytics.internal.evaluator.function;

import com.telralix.analytics.internal.evaluator.EvaluatorResult;

@FunctionalInterface
public interface EvaluatorResultCalculator
{
  EvaluatorResult calculate();
}
