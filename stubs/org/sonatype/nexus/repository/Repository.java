// Stand-in for the host (the repository manager that loads this plug-in): a repository, with its facets.
package org.sonatype.nexus.repository;

import java.util.List;

import org.sonatype.nexus.repository.config.Configuration;

public class Repository
{
  private final String name;

  private final Format format;

  private final Type type;

  private final Configuration configuration;

  private final List<Object> facets;

  public Repository(
      final String name,
      final Format format,
      final Type type,
      final Configuration configuration,
      final Object... facets)
  {
    this.name = name;
    this.format = format;
    this.type = type;
    this.configuration = configuration;
    this.facets = List.of(facets);
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    return format;
  }

  public Type getType() {
    return type;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * Facets are searched in the order given and the first instance of the type wins; here any
   * object can be a facet, while the host's repositories hold only Facet instances.
   */
  public <T> T facet(final Class<T> facetType) {
    return facets.stream()
        .filter(facetType::isInstance)
        .map(facetType::cast)
        .findFirst()
        .orElseThrow(() -> new IllegalStateException("Missing facet " + facetType.getSimpleName() + " on " + name));
  }
}
