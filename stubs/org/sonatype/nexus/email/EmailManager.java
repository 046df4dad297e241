// Stand-in for the host (the repository manager that loads this plug-in): holds the email settings.
package org.sonatype.nexus.email;

public class EmailManager
{
  private final EmailConfiguration configuration = new EmailConfiguration();

  public EmailConfiguration getConfiguration() {
    return configuration;
  }
}
