// Stand-in for the host (the repository manager that loads this plug-in): the host registers every component so marked with its
// EventManager.
package org.sonatype.nexus.common.event;

public interface EventAware
{
}
