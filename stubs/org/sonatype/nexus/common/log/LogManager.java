// Stand-in for the host (the repository manager that loads this plug-in): the host's logging configuration.
package org.sonatype.nexus.common.log;

public class LogManager
{
  private volatile boolean remoteTimeBasedRollingPolicyEnabled;

  public boolean isRemoteTimeBasedRollingPolicyEnabled() {
    return remoteTimeBasedRollingPolicyEnabled;
  }

  public void setRemoteTimeBasedRollingPolicyEnabled(final boolean enabled) {
    this.remoteTimeBasedRollingPolicyEnabled = enabled;
  }
}
