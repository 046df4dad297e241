// Stand-in for the host (the repository manager that loads this plug-in): the content of a request or response.
package org.sonatype.nexus.repository.view;

public interface Payload
{
  /**
   * The size in bytes, or -1 when it is unknown.
   */
  long getSize();
}
