package com.telralix.nexus.analytics;

import java.io.Closeable;
import java.io.IOException;

/**
 * Logs events.
 */
public interface EventWriter
    extends Closeable
{
  /**
   * Open and (if required) initialise resources.
   *
   * @param header  For initialising resources
   */
  void open(EventHeader header) throws IOException;

  /**
   * Write an event.
   */
  void write(EventData event) throws IOException;
}
