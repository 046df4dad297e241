// Stand-in for the host (the repository manager that loads this plug-in): where a task's log goes.
package org.sonatype.nexus.logging.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskLogging
{
  TaskLogType value();
}
