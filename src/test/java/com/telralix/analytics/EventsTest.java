/*
 * Posts host events through the EventManager and checks the meters, counters and gauges that
 * subscribers keep in the analytics MetricRegistry and in the "usageRegistry" one. Each test
 * starts its own StandInHost with no properties and closes it afterwards, so most counts start
 * from a fresh host. The component total is the exception: it is compared against a value read
 * before posting.
 */
package com.telralix.analytics;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.community.ThrottledAnalytics;
import com.telralix.analytics.internal.metrics.AccountActivityCacheService;
import com.telralix.analytics.search.SearchMeter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.coreui.events.UiSearchEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentCreatedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentDeletedEvent;
import org.sonatype.nexus.repository.content.event.component.ComponentPurgedEvent;
import org.sonatype.nexus.repository.content.event.component.RepositoryDeletedComponentEvent;
import org.sonatype.nexus.repository.proxy.ProxyThrottledRequestEvent;
import org.sonatype.nexus.repository.search.event.SearchEvent;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.authc.NexusAuthenticationEvent;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.sonatype.nexus.repository.search.event.SearchEvent.SearchEventSource.REST;
import static org.sonatype.nexus.repository.search.event.SearchEvent.SearchEventSource.UI;

/**
 * The subscribers count what the host's events report.
 */
class EventsTest
{
  private StandInHost host;

  private EventManager events;

  private MetricRegistry analytics;

  /**
   * A new host for each test keeps meter and gauge counts from carrying over between tests.
   */
  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    events = host.bean(EventManager.class);
    analytics = host.bean(MetricRegistry.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void searchesMarkTheirMeters() {
    // The UI event's "Format" key, with a capital F, is expected under the lowercase "format" key
    // of the criteria gauge. Its quoted name value holding * and ? marks the star, question-mark
    // and quoted meters once each.
    events.post(new SearchEvent(UI, List.of(new SearchFilter("Format", "maven2"), new SearchFilter("name", "\"a*?\""))));
    // The null-keyed filter still adds to search_criteria_count, since 2 + 2 filters give 4. It is
    // left out of the per-key gauge, which holds format 2 and name 1.
    events.post(new SearchEvent(REST, List.of(new SearchFilter("format", "npm"), new SearchFilter(null, "x"))));
    // A bare UiSearchEvent is expected to mark ui_search_count as well: one from the UI
    // SearchEvent plus this one gives 2.
    events.post(new UiSearchEvent());

    assertEquals(2, meter("ui_search_count"));
    assertEquals(1, meter("rest_search_count"));
    assertEquals(1, meter("format_search_count"));
    assertEquals(1, meter("non_format_search_count"));
    assertEquals(1, meter("wildcard_star_search_count"));
    assertEquals(1, meter("wildcard_question_mark_search_count"));
    assertEquals(1, meter("quoted_search_count"));
    assertEquals(4, meter("search_criteria_count"));
    assertEquals(Map.of("format", 2, "name", 1), analytics.getGauges().get("nexus.analytics.search_criteria").getValue());
    SearchMeter searchMeter = host.bean(SearchMeter.class);
    assertEquals(Map.of(), searchMeter.getSearchFilterProperties());

    // After reset the REST meter is expected to be unregistered, while search_criteria_count stays
    // registered.
    searchMeter.reset();
    assertFalse(analytics.getMeters().containsKey("nexus.analytics.rest_search_count"));
    assertTrue(analytics.getMeters().containsKey("nexus.analytics.search_criteria_count"));
  }

  @Test
  void searchesPostedAtOnceAreAllCounted() throws Exception {
    // Two threads each post 20,000 one-filter searches. The gauge must read exactly 40,000, so any
    // update lost while both threads post shows up as a lower number.
    Runnable searches = () -> {
      for (int i = 0; i < 20_000; i++) {
        events.post(new SearchEvent(REST, List.of(new SearchFilter("format", "npm"))));
      }
    };
    Thread other = new Thread(searches);
    other.start();
    searches.run();
    other.join();

    assertEquals(Map.of("format", 40_000), analytics.getGauges().get("nexus.analytics.search_criteria").getValue());
  }

  @Test
  void throttledRequestsAreCountedApartAndReadOnce() {
    events.post(new HostedThrottledRequestEvent(true));
    events.post(new HostedThrottledRequestEvent(false));
    events.post(new ProxyThrottledRequestEvent(true));

    // Three events give throttled 2 and grace 1, so each event is expected to count toward only
    // one of the two gauges.
    assertEquals(2, analytics.getGauges().get("nexus.analytics.throttled_requests").getValue());
    assertEquals(1, analytics.getGauges().get("nexus.analytics.grace_throttled_requests").getValue());
    ThrottledAnalytics throttled = host.bean(ThrottledAnalytics.class);
    // The getters read 0 after the gauges above were read, which is the "read once" behaviour the
    // test name refers to.
    assertEquals(0, throttled.getThrottledRequests());
    assertEquals(0, throttled.getGraceThrottledRequests());
  }

  @Test
  void onlySuccessfulLoginsAreCachedWithTheLatestTime() {
    events.post(new NexusAuthenticationEvent(new ClientInfo("alice"), true, new Date(1000)));
    // Two successful logins for the same user are expected to keep only the later time, 2000. The
    // failed login for bob is expected not to be cached at all.
    events.post(new NexusAuthenticationEvent(new ClientInfo("alice"), true, new Date(2000)));
    events.post(new NexusAuthenticationEvent(new ClientInfo("bob"), false, new Date(3000)));

    assertEquals(Map.of("alice", 2000L), host.bean(AccountActivityCacheService.class).getSuccessfulLogins());
  }

  @Test
  void componentEventsMoveTheComponentTotal() {
    // The total is read before posting and compared relatively, because the host may start with a
    // nonzero count.
    Counter total = host.context().getBean("usageRegistry", MetricRegistry.class).counter("component_total_count");
    long before = total.getCount();

    events.post(new ComponentCreatedEvent());
    events.post(new ComponentCreatedEvent());
    // Both ComponentCreatedEvent classes count, giving before + 3.
    events.post(new org.sonatype.nexus.repository.storage.ComponentCreatedEvent());
    assertEquals(before + 3, total.getCount());

    events.post(new ComponentDeletedEvent());
    events.post(new org.sonatype.nexus.repository.storage.ComponentDeletedEvent());
    // The two single deletions leave before + 1, so this purge and the repository deletion
    // together must take away 7 to reach before - 6.
    events.post(new ComponentPurgedEvent(11, 12, 13));
    events.post(new RepositoryDeletedComponentEvent(4));
    assertEquals(before - 6, total.getCount());
  }

  private long meter(final String name) {
    // MetricRegistry.meter creates the meter if it is absent, so a name that was never marked
    // reads 0 instead of failing.
    return analytics.meter("nexus.analytics." + name).getCount();
  }
}
