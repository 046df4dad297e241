// Stand-in for the host (the repository manager that loads this plug-in): base class of its components.
package org.sonatype.goodies.common;

import org.slf4j.Logger;

public abstract class ComponentSupport
{
  protected final Logger log = Loggers.getLogger(this);
}
