// Stand-in for the host (the repository manager that loads this plug-in): marks a REST resource; its @Path is where it is served.
package org.sonatype.nexus.rest;

public interface Resource
{
}
