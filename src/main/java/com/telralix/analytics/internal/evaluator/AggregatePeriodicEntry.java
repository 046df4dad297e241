/*
 * Immutable value that pairs a metric name and a count with a label for the period the count
 * covers. Calculators attach it to their results as extra periodic detail.
 */
package com.telralix.analytics.internal.evaluator;

import java.util.Objects;

public class AggregatePeriodicEntry {
    private final String name;
    private final long value;
    private final String period;

    public AggregatePeriodicEntry(String name, long value, String period) {
        this.name = name;
        this.value = value;
        this.period = period;
    }

    public String getName() {
        return name;
    }

    public long getValue() {
        return value;
    }

    public String getPeriod() {
        return period;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        AggregatePeriodicEntry that = (AggregatePeriodicEntry) object;
        // Equality compares all three fields, and hashCode hashes the same three, so equal entries
        // always share a hash code.
        return value == that.value && Objects.equals(name, that.name) && Objects.equals(period, that.period);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, period);
    }
}
