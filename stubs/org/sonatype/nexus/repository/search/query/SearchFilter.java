// Stand-in for the host (the repository manager that loads this plug-in): one criterion of a search: a property and its value.
package org.sonatype.nexus.repository.search.query;

public class SearchFilter
{
  private final String property;

  private final String value;

  public SearchFilter(final String property, final String value) {
    this.property = property;
    this.value = value;
  }

  public String getProperty() {
    return property;
  }

  public String getValue() {
    return value;
  }
}
