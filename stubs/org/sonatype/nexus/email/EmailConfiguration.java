// Stand-in for the host (the repository manager that loads this plug-in): the email (SMTP) settings.
package org.sonatype.nexus.email;

public class EmailConfiguration
{
  private boolean enabled;

  private boolean nexusTrustStoreEnabled;

  private boolean sslCheckServerIdentityEnabled;

  private boolean sslOnConnectEnabled;

  private boolean startTlsEnabled;

  private boolean startTlsRequired;

  private String host;

  /**
   * This stub has no setter for the password, username, subject prefix, trust-store or SSL fields,
   * so they keep their defaults; the host's class lets each be set.
   */
  private String password;

  private int port;

  private String subjectPrefix;

  private String username;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isNexusTrustStoreEnabled() {
    return nexusTrustStoreEnabled;
  }

  public boolean isSslCheckServerIdentityEnabled() {
    return sslCheckServerIdentityEnabled;
  }

  public boolean isSslOnConnectEnabled() {
    return sslOnConnectEnabled;
  }

  public boolean isStartTlsEnabled() {
    return startTlsEnabled;
  }

  public void setStartTlsEnabled(final boolean startTlsEnabled) {
    this.startTlsEnabled = startTlsEnabled;
  }

  public boolean isStartTlsRequired() {
    return startTlsRequired;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  public String getPassword() {
    return password;
  }

  public int getPort() {
    return port;
  }

  public void setPort(final int port) {
    this.port = port;
  }

  public String getSubjectPrefix() {
    return subjectPrefix;
  }

  public String getUsername() {
    return username;
  }
}
