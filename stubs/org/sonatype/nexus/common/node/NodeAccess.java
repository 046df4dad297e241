// Stand-in for the host (the repository manager that loads this plug-in): identifies this node of the host.
package org.sonatype.nexus.common.node;

public interface NodeAccess
{
  String getId();
}
