// Stand-in for the host (the repository manager that loads this plug-in): the installed licence. The stand-in host's licence
// always refuses: no licence is installed and none is valid.
package org.sonatype.nexus.common.app;

public interface ApplicationLicense
{
  boolean isInstalled();

  boolean isValid();
}
