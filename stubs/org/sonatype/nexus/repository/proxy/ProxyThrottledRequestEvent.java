// Stand-in for the host (the repository manager that loads this plug-in): a request to a proxy repository was throttled.
package org.sonatype.nexus.repository.proxy;

public class ProxyThrottledRequestEvent
{
  private final boolean blocked;

  public ProxyThrottledRequestEvent(final boolean blocked) {
    this.blocked = blocked;
  }

  /**
   * False when the request was let through only because of the grace period.
   */
  public boolean isBlocked() {
    return blocked;
  }
}
