// Stand-in for the host (the repository manager that loads this plug-in): marks a task that can be canceled while it runs.
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
