// Stand-in for the host (the repository manager that loads this plug-in): the answer of a handler chain.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public class Response
{
  private final Status status;

  private final Payload payload;

  public Response(final Status status, @Nullable final Payload payload) {
    this.status = status;
    this.payload = payload;
  }

  public Status getStatus() {
    return status;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }
}
