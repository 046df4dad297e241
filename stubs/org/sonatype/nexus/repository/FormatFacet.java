// Stand-in for the host (the repository manager that loads this plug-in): the facet of a repository's format.
package org.sonatype.nexus.repository;

public interface FormatFacet
{
  /**
   * Records that a request used the repository's sub-format.
   */
  void markSubFormat();
}
