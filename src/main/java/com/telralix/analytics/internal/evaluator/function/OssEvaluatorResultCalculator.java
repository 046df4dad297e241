/*
 * Marker subtype that groups calculators for the OSS edition.
 */
package com.telralix.analytics.internal.evaluator.function;

public interface OssEvaluatorResultCalculator
    extends EvaluatorResultCalculator
{
}
