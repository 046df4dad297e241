// Stand-in for the host (the repository manager that loads this plug-in): contributes entries to the state the user interface reads.
package org.sonatype.nexus.rapture;

import java.util.Map;

import javax.annotation.Nullable;

public interface StateContributor
{
  @Nullable
  Map<String, Object> getState();
}
