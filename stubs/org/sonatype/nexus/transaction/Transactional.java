// Stand-in for the host (the repository manager that loads this plug-in): marks a method run in a transaction. The stand-in's data
// sessions commit each call, so the mark changes nothing here.
package org.sonatype.nexus.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Transactional
{
}
