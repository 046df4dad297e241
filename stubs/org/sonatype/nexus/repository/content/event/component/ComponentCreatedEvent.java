// Stand-in for the host (the repository manager that loads this plug-in): a component was created (data store content).
package org.sonatype.nexus.repository.content.event.component;

public class ComponentCreatedEvent
{
}
