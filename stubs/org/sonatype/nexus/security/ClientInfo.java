// Stand-in for the host (the repository manager that loads this plug-in): who made a request.
package org.sonatype.nexus.security;

public class ClientInfo
{
  private final String userid;

  public ClientInfo(final String userid) {
    this.userid = userid;
  }

  public String getUserid() {
    return userid;
  }
}
