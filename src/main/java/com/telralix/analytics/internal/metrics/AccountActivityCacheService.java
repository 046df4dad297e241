/*
 * Keeps, in memory, the time of each user's most recent successful authentication, taken from
 * authentication events on the event bus. It reports how many users logged in successfully in the
 * last 30 days. Entries do not expire on their own; only clearCache empties them.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.eventbus.Subscribe;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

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
  /**
   * Keyed by user id, with the login time in epoch milliseconds. A later success for the same user
   * overwrites the earlier time, so each user is counted once.
   */
  private final Map<String, Long> successfulLogins = new ConcurrentHashMap<>();

  @Subscribe
  public void on(final NexusAuthenticationEvent event) {
    String userName = event.getClientInfo().getUserid();
    // Failed authentications are ignored, so they neither add a user nor refresh an existing time.
    if (event.isSuccessful()) {
      successfulLogins.put(userName, event.getEventDate().getTime());
    }
  }

  /**
   * @return the immutable map of successful login activity
   */
  public Map<String, Long> getSuccessfulLogins() {
    return Collections.unmodifiableMap(successfulLogins);
  }

  /**
   * @return the number of cached users whose latest successful login lies within the last 30 days
   */
  @CachedGauge(name = "nexus.analytics.unique_user_authentications_count", absolute = true, timeout = 6,
      timeoutUnit = TimeUnit.HOURS)
  public Map<String, Long> getUniqueUserAuthenticationsCount() {
    // Cutoff in epoch milliseconds. For example, with now at 3,000,000,000 the cutoff is
    // 3,000,000,000 - 2,592,000,000 = 408,000,000. A login exactly at the cutoff still counts.
    long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
    return Collections.singletonMap("successful_last_30d",
        successfulLogins.values().stream().filter(time -> time >= since).count());
  }

  /**
   * Clears successful login activity cache.
   */
  public void clearCache() {
    successfulLogins.clear();
  }
}
