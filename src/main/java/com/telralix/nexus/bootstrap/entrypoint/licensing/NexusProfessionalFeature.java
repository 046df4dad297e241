/*
 * Collects sub-features under their id in a synchronized list multimap, so registrations from
 * several threads are serialized. A repeated id keeps every entry, in registration order.
 * getSubFeatures hands out a read-only view, so callers see later registrations but cannot add or
 * remove through it.
 */
package com.telralix.nexus.bootstrap.entrypoint.licensing;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The professional feature, which keeps its sub-features by id. It checks no licence and grants nothing.
 */
@Component
@Scope("singleton")
public class NexusProfessionalFeature
{
  private final ListMultimap<String, AbstractNexusFeature> subFeatures =
      Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

  public void registerSubFeature(final AbstractNexusFeature subFeature) {
    subFeatures.put(checkNotNull(subFeature).getId(), subFeature);
  }

  public ListMultimap<String, AbstractNexusFeature> getSubFeatures() {
    return Multimaps.unmodifiableListMultimap(subFeatures);
  }
}
