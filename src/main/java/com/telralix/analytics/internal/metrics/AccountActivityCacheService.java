package com.telralix.analytics.internal.metrics;

import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.security.authc.NexusAuthenticationEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Service that caches successful account login activity.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class AccountActivityCacheService
    implements EventAware
{
  private final Map<String, Long> successfulLogins = new ConcurrentHashMap<>();

  @Subscribe
  public void on(final NexusAuthenticationEvent event) {
    String userName = event.getClientInfo().getUserid();
    if (event.isSuccessful()) {
      // Only successful logins are kept, one entry per user id, holding the time of the latest
      // event; a later login overwrites the earlier timestamp.
      successfulLogins.put(userName, event.getEventDate().getTime());
    }
  }

  /**
   * @return the immutable map of successful login activity
   */
  public Map<String, Long> getSuccessfulLogins() {
    // A read-only view over the live map, so callers see entries added or cleared after the call.
    return Collections.unmodifiableMap(successfulLogins);
  }

  /**
   * Clears successful login activity cache.
   */
  public void clearCache() {
    // Empties the map in place, so views returned earlier also become empty.
    successfulLogins.clear();
  }
}
