// Stand-in for the host (the repository manager that loads this plug-in): the settings of a blob store: its name, its type and
// its attributes by section (for example "s3").
package org.sonatype.nexus.blobstore.api;

import java.util.Map;

public class BlobStoreConfiguration
{
  private final String name;

  private final String type;

  private final Map<String, Map<String, Object>> attributes;

  public BlobStoreConfiguration(final String name, final String type, final Map<String, Map<String, Object>> attributes) {
    this.name = name;
    this.type = type;
    this.attributes = attributes;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public Map<String, Map<String, Object>> getAttributes() {
    return attributes;
  }
}
