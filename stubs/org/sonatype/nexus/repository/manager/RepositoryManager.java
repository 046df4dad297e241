// Stand-in for the host (the repository manager that loads this plug-in): the repositories of the host.
package org.sonatype.nexus.repository.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sonatype.nexus.repository.Repository;

public class RepositoryManager
{
  private final List<Repository> repositories = new CopyOnWriteArrayList<>();

  public Repository create(final Repository repository) {
    repositories.add(repository);
    return repository;
  }

  public Iterable<Repository> browse() {
    return List.copyOf(repositories);
  }
}
