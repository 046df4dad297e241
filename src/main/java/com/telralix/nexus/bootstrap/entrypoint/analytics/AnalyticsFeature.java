/*
 * Declares the "analytics" licensing feature as a Spring singleton that attaches itself to the
 * professional feature when constructed. Its name, short name and description come from a message
 * bundle read once at class load.
 */
package com.telralix.nexus.bootstrap.entrypoint.analytics;

import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;

import org.sonatype.goodies.i18n.I18N;
import org.sonatype.goodies.i18n.MessageBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(AnalyticsFeature.ID)
@Scope("singleton")
public class AnalyticsFeature
    extends AbstractNexusFeature
{
  public static final String ID = "analytics";

  @Autowired
  public AnalyticsFeature(final NexusProfessionalFeature nexusProfessionalFeature)
  {
    // Runs once, when Spring builds the singleton, so the professional feature knows this
    // sub-feature as soon as the bean exists.
    nexusProfessionalFeature.registerSubFeature(this);
  }

  /**
   * Static fields initialise in textual order, so this must stay above the constants below; moved
   * after them, messages would still be null and class loading would fail with a
   * NullPointerException.
   */
  private static final Messages messages = I18N.create(Messages.class);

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
