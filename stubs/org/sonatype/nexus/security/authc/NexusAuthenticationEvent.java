// Stand-in for the host (the repository manager that loads this plug-in): a login attempt, successful or not.
package org.sonatype.nexus.security.authc;

import java.util.Date;

import org.sonatype.nexus.security.ClientInfo;

public class NexusAuthenticationEvent
{
  private final ClientInfo clientInfo;

  private final boolean successful;

  private final Date eventDate;

  public NexusAuthenticationEvent(final ClientInfo clientInfo, final boolean successful, final Date eventDate) {
    this.clientInfo = clientInfo;
    this.successful = successful;
    this.eventDate = eventDate;
  }

  public ClientInfo getClientInfo() {
    return clientInfo;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public Date getEventDate() {
    return eventDate;
  }
}
