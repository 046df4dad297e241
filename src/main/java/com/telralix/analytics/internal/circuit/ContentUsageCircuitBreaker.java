/*
 * Keeps the latest content usage level in a volatile field, so a level set on one thread is seen
 * by readers on others. The setter rejects null through requireNonNull and logs at info only when
 * the level actually changes.
 */
package com.telralix.analytics.internal.circuit;

import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static java.util.Objects.requireNonNull;

/**
 * Holds the content usage level last evaluated, for the host that enforces it; FREE_TIER until one is set.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageCircuitBreaker
    extends ComponentSupport
{
  private volatile ContentUtilization usageLevel = ContentUtilization.FREE_TIER;

  public ContentUtilization getUsageLevel() {
    return usageLevel;
  }

  public void setUsageLevel(final ContentUtilization usageLevel) {
    ContentUtilization previous = this.usageLevel;
    this.usageLevel = requireNonNull(usageLevel);
    // Enum constants are compared by identity, so setting the level it already holds logs nothing.
    if (previous != usageLevel) {
      log.info("Content usage level changed from {} to {}", previous, usageLevel);
    }
  }
}
