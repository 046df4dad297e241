/*
 * An immutable pair of a utilization level and the metric value at which that level starts. Its
 * value-based equals and hashCode make two entries with the same level and threshold
 * interchangeable in lists and hashed collections.
 */
package com.telralix.analytics.limits;

import java.util.Objects;

/**
 * A threshold: the utilization a metric reaches at the given value.
 */
public class LimitEntry
{
  private final ContentUtilization utilization;

  private final long value;

  public LimitEntry(final ContentUtilization utilization, final long value) {
    this.utilization = utilization;
    this.value = value;
  }

  public ContentUtilization getUtilization() {
    return utilization;
  }

  public long getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    LimitEntry that = (LimitEntry) object;
    // equals and hashCode use the same two fields, so equal entries hash alike.
    return value == that.value && utilization == that.utilization;
  }

  @Override
  public int hashCode() {
    return Objects.hash(utilization, value);
  }

  @Override
  public String toString() {
    return "LimitEntry{" +
        "utilization=" + utilization +
        ", value=" + value +
        '}';
  }
}
