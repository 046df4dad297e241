/*
 * Publishes the circuit breaker flag to the UI state as a single entry that maps the flag's
 * property name to its current value.
 */
package com.telralix.analytics.internal;

import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreakerFeatureFlag;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.rapture.StateContributor;

@Named
@Singleton
public class ContentUsageCircuitBreakerFeatureFlagStateContributor
    implements StateContributor
{
  private final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag;

  @Inject
  public ContentUsageCircuitBreakerFeatureFlagStateContributor(
      final ContentUsageCircuitBreakerFeatureFlag circuitBreakerFeatureFlag)
  {
    this.circuitBreakerFeatureFlag = Objects.requireNonNull(circuitBreakerFeatureFlag);
  }

  @Nullable
  @Override
  public Map<String, Object> getState() {
    // Always returns a one-entry map, never null despite the annotation, and the map cannot be
    // modified.
    return Collections.singletonMap(circuitBreakerFeatureFlag.getFeatureFlagName(),
        circuitBreakerFeatureFlag.isEnabled());
  }
}
