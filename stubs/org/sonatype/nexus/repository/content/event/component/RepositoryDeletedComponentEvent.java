// Stand-in for the host (the repository manager that loads this plug-in): a repository was deleted with its components.
package org.sonatype.nexus.repository.content.event.component;

public class RepositoryDeletedComponentEvent
{
  private final int deletedComponentsAmount;

  public RepositoryDeletedComponentEvent(final int deletedComponentsAmount) {
    this.deletedComponentsAmount = deletedComponentsAmount;
  }

  public int getDeletedComponentsAmount() {
    return deletedComponentsAmount;
  }
}
