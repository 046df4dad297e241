// Stand-in for the host (the repository manager that loads this plug-in): the status of a response: its HTTP code, successful for
// the 2xx codes.
package org.sonatype.nexus.repository.view;

public class Status
{
  private final int code;

  public Status(final int code) {
    this.code = code;
  }

  public boolean isSuccessful() {
    return code >= 200 && code < 300;
  }

  public int getCode() {
    return code;
  }
}
