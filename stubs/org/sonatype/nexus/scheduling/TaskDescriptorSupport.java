// Stand-in for the host (the repository manager that loads this plug-in): describes a kind of task (its name is for users): its type id, the task class the
// scheduler creates for each run, and whether users see it (visible) and may run it (exposed).
package org.sonatype.nexus.scheduling;

public abstract class TaskDescriptorSupport
{
  private final String id;

  private final Class<? extends TaskSupport> type;

  private final boolean visible;

  private final boolean exposed;

  /**
   * This stub drops name, which the host's descriptor keeps.
   */
  public TaskDescriptorSupport(
      final String id,
      final Class<? extends TaskSupport> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final boolean requestRecovery)
  {
    this.id = id;
    this.type = type;
    this.visible = visible;
    this.exposed = exposed;
  }

  public String getId() {
    return id;
  }

  public Class<? extends TaskSupport> getType() {
    return type;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isExposed() {
    return exposed;
  }
}
