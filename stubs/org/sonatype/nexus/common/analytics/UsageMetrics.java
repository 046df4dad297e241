// Stand-in for the host (the repository manager that loads this plug-in): usage metrics the host reads.
package org.sonatype.nexus.common.analytics;

import java.util.Map;

public interface UsageMetrics
{
  Map<String, Object> getMetrics();
}
