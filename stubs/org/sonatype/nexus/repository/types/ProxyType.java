// Stand-in for the host (the repository manager that loads this plug-in): the type of proxy repositories.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class ProxyType
    extends Type
{
  public static final String NAME = "proxy";

  public ProxyType() {
    super(NAME);
  }
}
