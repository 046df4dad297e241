/*
 * Builds a metrics map that describes the email settings held by the EmailManager without exposing
 * their values. Switches are reported as they are, while host, password, port, subject prefix and
 * username are reduced to whether they are set. The map is built fresh from the manager's current
 * configuration each time the gauge is read.
 */
package com.telralix.analytics.internal.email;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Email configuration analytics implementation.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(value = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class EmailConfigurationAnalytics
    implements AnalyticsMarker
{
  private final EmailManager emailManager;

  @Autowired
  public EmailConfigurationAnalytics(final EmailManager emailManager) {
    this.emailManager = emailManager;
  }

  /**
   * The annotation asks for the map to be cached for six hours under this exact name, with no
   * class prefix, so a change to the email settings can take up to that long to show in the
   * metrics.
   */
  @CachedGauge(name = "nexus.analytics.email_configuration", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Map<String, Object> emailConfiguration() {
    return convert(emailManager.getConfiguration());
  }

  /**
   * Build the metrics map for the given email configuration.
   */
  protected Map<String, Object> convert(final EmailConfiguration emailConfiguration) {
    final Map<String, Object> config = new HashMap<>();

    config.put("enabled", emailConfiguration.isEnabled());
    config.put("nexusTrustStoreEnabled", emailConfiguration.isNexusTrustStoreEnabled());
    config.put("sslCheckServerIdentityEnabled", emailConfiguration.isSslCheckServerIdentityEnabled());
    config.put("sslOnConnectEnabled", emailConfiguration.isSslOnConnectEnabled());
    config.put("startTlsEnabled", emailConfiguration.isStartTlsEnabled());
    config.put("startTlsRequired", emailConfiguration.isStartTlsRequired());

    // StringUtils.isNotBlank treats null, empty and whitespace-only text as not configured, so a
    // host of "  " reports false.
    config.put("hostConfigured", StringUtils.isNotBlank(emailConfiguration.getHost()));
    // The password is only checked for null, so an empty password string still counts as
    // configured, unlike the text fields around it.
    config.put("passwordConfigured", Objects.nonNull(emailConfiguration.getPassword()));
    // A port of 0 is read as unset; any other number, including a negative one, counts as
    // configured.
    config.put("portConfigured", emailConfiguration.getPort() != 0);
    config.put("subjectPrefixConfigured", StringUtils.isNotBlank(emailConfiguration.getSubjectPrefix()));
    config.put("usernameConfigured", StringUtils.isNotBlank(emailConfiguration.getUsername()));

    return config;
  }
}
