package com.telralix.nexus.licensing.ext;

/**
 * A feature of the program, known by its id.
 */
public abstract class AbstractNexusFeature
{
  /**
   * The key NexusProfessionalFeature files its sub-features under.
   */
  public abstract String getId();

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getShortName();
}
