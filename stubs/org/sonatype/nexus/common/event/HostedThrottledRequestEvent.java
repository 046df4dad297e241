// Stand-in for the host (the repository manager that loads this plug-in): a request to a hosted repository was throttled.
package org.sonatype.nexus.common.event;

public class HostedThrottledRequestEvent
{
  private final boolean blocked;

  public HostedThrottledRequestEvent(final boolean blocked) {
    this.blocked = blocked;
  }

  /**
   * False when the request was let through only because of the grace period.
   */
  public boolean isBlocked() {
    return blocked;
  }
}
