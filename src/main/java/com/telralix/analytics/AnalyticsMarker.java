package com.telralix.analytics;

/**
 * Marks a component whose collected analytics values are reported; {@link #reset()} clears what it collected.
 */
public interface AnalyticsMarker
{
  /**
   * Clears the collected values; components that keep nothing to clear leave this as it is.
   */
  default void reset() {
  }
}
