// Stand-in for the host (the repository manager that loads this plug-in): the host starts a Lifecycle component so marked in its
// phase, earlier phases first, and stops them in reverse.
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  enum Phase
  {
    SCHEMAS, TASKS
  }
}
