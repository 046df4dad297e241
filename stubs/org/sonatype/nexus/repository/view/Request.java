// Stand-in for the host (the repository manager that loads this plug-in): a request to a repository: its HTTP method (action),
// headers and payload.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public class Request
{
  private final String action;

  private final Headers headers;

  private final Payload payload;

  public Request(final String action, final Headers headers, @Nullable final Payload payload) {
    this.action = action;
    this.headers = headers;
    this.payload = payload;
  }

  public String getAction() {
    return action;
  }

  public Headers getHeaders() {
    return headers;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }
}
