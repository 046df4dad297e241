// Stand-in for the host (the repository manager that loads this plug-in): the schema version a task is available from.
package org.sonatype.nexus.common.upgrade;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailabilityVersion
{
  String from();
}
