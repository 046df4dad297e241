package com.telralix.analytics.internal.evaluator.calculator;

import com.telralix.analytics.EvaluatorResult;

import java.util.List;

/**
 * A calculator runs only when its target list contains the current edition and database key.
 */
public interface EvaluatorResultCalculator {
    EvaluatorResult calculate();

    /**
     * Entries must come from TargetLicenseAndDbType so they match exactly.
     */
    List<String> getListOfTargetLicenseAndDbType();
}
