// Stand-in for the host (the repository manager that loads this plug-in): a component that the host starts and stops.
package org.sonatype.goodies.lifecycle;

public interface Lifecycle
{
  void start() throws Exception;

  void stop() throws Exception;
}
