// Stand-in for the host (the repository manager that loads this plug-in): the search properties a format contributes.
package org.sonatype.nexus.repository.rest;

public interface SearchMappings
{
}
