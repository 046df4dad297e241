// Stand-in for the host (the repository manager that loads this plug-in): one step of a repository's request handling chain.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nonnull;

public interface Handler
{
  @Nonnull
  Response handle(@Nonnull Context context) throws Exception;
}
