/*
 * Marker subtype that groups calculators for the Pro edition.
 */
package com.telralix.analytics.internal.evaluator.function;

public interface ProEvaluatorResultCalculator
    extends EvaluatorResultCalculator
{
}
