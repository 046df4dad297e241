// Stand-in for the host (the repository manager that loads this plug-in): the host creates a component so marked only while the
// named property is true (unset: enabledByDefault).
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureFlag
{
  String name();

  boolean enabledByDefault() default false;
}
