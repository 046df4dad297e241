// Stand-in for the host (the repository manager that loads this plug-in): tells which database the host runs on.
package org.sonatype.nexus.common.db;

public interface DatabaseCheck
{
  boolean isPostgresql();
}
