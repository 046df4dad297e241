// Stand-in for the host (the repository manager that loads this plug-in): a search, made in the user interface or through REST.
package org.sonatype.nexus.repository.search.event;

import java.util.List;

import org.sonatype.nexus.repository.search.query.SearchFilter;

public class SearchEvent
{
  public enum SearchEventSource
  {
    UI, REST
  }

  private final SearchEventSource source;

  private final List<SearchFilter> searchFilters;

  public SearchEvent(final SearchEventSource source, final List<SearchFilter> searchFilters) {
    this.source = source;
    this.searchFilters = searchFilters;
  }

  public SearchEventSource getSource() {
    return source;
  }

  public List<SearchFilter> getSearchFilters() {
    return searchFilters;
  }
}
