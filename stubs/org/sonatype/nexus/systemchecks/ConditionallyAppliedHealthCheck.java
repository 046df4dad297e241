// Stand-in for the host (the repository manager that loads this plug-in): a health check that the host runs only where it applies.
package org.sonatype.nexus.systemchecks;

import com.codahale.metrics.health.HealthCheck;

public abstract class ConditionallyAppliedHealthCheck
    extends HealthCheck
{
  public abstract boolean shouldApply();
}
