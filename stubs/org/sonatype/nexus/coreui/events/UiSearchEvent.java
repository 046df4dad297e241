// Stand-in for the host (the repository manager that loads this plug-in): a search made in the user interface.
package org.sonatype.nexus.coreui.events;

public class UiSearchEvent
{
}
