// Stand-in for the host (the repository manager that loads this plug-in): posted once content usage metrics are aggregated.
package org.sonatype.nexus.common.event;

public class UsageMetricsAggregatedEvent
{
}
