// Stand-in for the host (the repository manager that loads this plug-in): a MyBatis data access interface of a content store.
package org.sonatype.nexus.datastore.api;

public interface ContentDataAccess
{
}
