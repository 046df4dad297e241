// Stand-in for the host (the repository manager that loads this plug-in): the running edition ("PRO" only with a valid licence,
// else "COMMUNITY").
package org.sonatype.nexus.common.app;

public interface ApplicationVersion
{
  String getEdition();
}
