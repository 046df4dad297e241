/*
 * Counts components or assets across the given repositories, each method returning one long total.
 */
package com.telralix.analytics.internal.service;

import org.sonatype.nexus.repository.Repository;

/**
 * Counts the content of repositories.
 */
public interface CommonQueryDataService
{
  long getComponentCount(Iterable<Repository> repositories);

  long getAssetCount(Iterable<Repository> repositories);
}
