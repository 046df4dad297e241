// Stand-in for the host (the repository manager that loads this plug-in): one request passing through a repository's handler
// chain; proceed() runs the next handler of the chain it was built with.
package org.sonatype.nexus.repository.view;

import java.util.Iterator;
import java.util.List;

import org.sonatype.nexus.repository.Repository;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final AttributesMap attributes = new AttributesMap();

  private final Iterator<Handler> handlers;

  public Context(final Repository repository, final Request request, final List<Handler> handlers) {
    this.repository = repository;
    this.request = request;
    this.handlers = List.copyOf(handlers).iterator();
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  public Response proceed() throws Exception {
    if (!handlers.hasNext()) {
      throw new IllegalStateException("No handler left in the chain of " + repository.getName());
    }
    return handlers.next().handle(this);
  }
}
