/*
 * Reads the circuit breaker switch once, at construction, from a property that defaults to true.
 */
package com.telralix.analytics.internal.circuit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.springframework.beans.factory.annotation.Value;

@Named
@Singleton
public class ContentUsageCircuitBreakerFeatureFlag
{
  private final boolean enabled;

  @Inject
  public ContentUsageCircuitBreakerFeatureFlag(
      final @Value("${nexus.circuitb.enabled:true}") Boolean enabled)
  {
    // A null value counts as disabled instead of failing on unboxing.
    this.enabled = Boolean.TRUE.equals(enabled);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getFeatureFlagName(){
    return "nexus.circuitb.enabled";
  }
}
