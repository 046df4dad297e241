// Stand-in for the host (the repository manager that loads this plug-in): components were purged, by id.
package org.sonatype.nexus.repository.content.event.component;

public class ComponentPurgedEvent
{
  private final int[] componentIds;

  public ComponentPurgedEvent(final int... componentIds) {
    this.componentIds = componentIds.clone();
  }

  public int[] getComponentIds() {
    return componentIds.clone();
  }
}
