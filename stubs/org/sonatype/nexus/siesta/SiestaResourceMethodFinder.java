// Stand-in for the host (the repository manager that loads this plug-in): resolves a REST request (its path info, below the REST
// root) to the path template of the resource that serves it; an unresolved path throws.
package org.sonatype.nexus.siesta;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiestaResourceMethodFinder
{
  private final List<String> pathTemplates;

  public SiestaResourceMethodFinder(final List<String> pathTemplates) {
    this.pathTemplates = List.copyOf(pathTemplates);
  }

  public String getResourceMethodPath(final HttpServletRequest request, final HttpServletResponse response) {
    String path = String.valueOf(request.getPathInfo());
    return pathTemplates.stream()
        .filter(template -> path.matches(template.replaceAll("\\{[^/}]+}", "[^/]+")))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No resource method for " + path));
  }
}
