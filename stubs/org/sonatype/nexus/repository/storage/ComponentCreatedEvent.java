// Stand-in for the host (the repository manager that loads this plug-in): a component was created (OrientDB storage).
package org.sonatype.nexus.repository.storage;

public class ComponentCreatedEvent
{
}
