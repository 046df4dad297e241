// Stand-in for the host (the repository manager that loads this plug-in): kinds of task logging.
package org.sonatype.nexus.logging.task;

public enum TaskLogType
{
  NEXUS_LOG_ONLY
}
