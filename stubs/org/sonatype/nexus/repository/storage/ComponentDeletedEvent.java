// Stand-in for the host (the repository manager that loads this plug-in): a component was deleted (OrientDB storage).
package org.sonatype.nexus.repository.storage;

public class ComponentDeletedEvent
{
}
