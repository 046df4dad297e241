// Stand-in for the host (the repository manager that loads this plug-in): a handler that plug-ins contribute to the chains of
// every format.
package org.sonatype.nexus.repository.view.handlers;

import org.sonatype.nexus.repository.view.Handler;

public interface ContributedHandler
    extends Handler
{
}
