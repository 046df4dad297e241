// Stand-in for the host (the repository manager that loads this plug-in): delivers events to the @Subscribe methods of the
// registered components, on the posting thread.
package org.sonatype.nexus.common.event;

import com.google.common.eventbus.EventBus;

public class EventManager
{
  private final EventBus eventBus = new EventBus("host");

  public void register(final Object subscriber) {
    eventBus.register(subscriber);
  }

  public void post(final Object event) {
    eventBus.post(event);
  }
}
