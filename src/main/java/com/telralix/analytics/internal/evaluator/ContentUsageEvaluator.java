/*
 * Contract for producing the list of evaluator results for this installation.
 */
package com.telralix.analytics.internal.evaluator;

import com.telralix.analytics.EvaluatorResult;

import java.util.List;

public interface ContentUsageEvaluator {
    List<EvaluatorResult> getEvaluatorResults();
}
