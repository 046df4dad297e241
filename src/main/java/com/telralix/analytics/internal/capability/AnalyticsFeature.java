/*
 * Defines the analytics licensing feature, which registers itself as a sub-feature of the injected
 * professional feature when it is constructed. Its id is fixed, while its name, description and
 * short name come from a message bundle whose default texts sit in annotations and are resolved
 * once when the class loads.
 */
package com.telralix.analytics.internal.capability;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;

@Named(AnalyticsFeature.ID)
public class AnalyticsFeature
    extends AbstractNexusFeature
{
  public static final String ID = "analytics";

  @Inject
  public AnalyticsFeature(final NexusProfessionalFeature nexusProfessionalFeature) {
    nexusProfessionalFeature.registerSubFeature(this);
  }


  /**
   * This must stay above the three label constants, because static fields initialise in textual
   * order, and moving it below would leave messages null when they are read.
   */
  private static final AnalyticsFeature.Messages messages = I18N.create(Messages.class);

  public static final String DESCRIPTION = messages.description();

  public static final String NAME = messages.name();

  public static final String SHORT_NAME = messages.shortName();

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String getShortName() {
    return SHORT_NAME;
  }

  private interface Messages
      extends MessageBundle
  {
    @DefaultMessage("Analytics Feature")
    String description();

    @DefaultMessage("Analytics")
    String name();

    @DefaultMessage("Analytics")
    String shortName();
  }
}
