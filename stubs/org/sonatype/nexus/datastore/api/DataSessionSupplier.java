// Stand-in for the host (the repository manager that loads this plug-in): its data store: here MyBatis over an in-memory H2
// database, one for each instance. A store registers its data access interface: the mapper XML
// beside it loads and its "createSchema" statement runs once. The mapper answered runs each call
// in a session of its own and commits it.
package org.sonatype.nexus.datastore.api;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.session.SqlSessionManager;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class DataSessionSupplier
    implements AutoCloseable
{
  private final PooledDataSource dataSource =
      new PooledDataSource("org.h2.Driver", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1", "sa", "");

  private final Configuration configuration =
      new Configuration(new Environment("nexus", new JdbcTransactionFactory(), dataSource));

  private final SqlSessionManager sessions =
      SqlSessionManager.newInstance(new SqlSessionFactoryBuilder().build(configuration));

  /**
   * Registers the data access interface of a store and answers its mapper.
   */
  public synchronized <T extends ContentDataAccess> T register(final String storeName, final Class<T> accessType) {
    if (!configuration.hasMapper(accessType)) {
      configuration.addMapper(accessType);
      try (SqlSession session = sessions.openSession(true)) {
        session.update(accessType.getName() + ".createSchema");
      }
    }
    return sessions.getMapper(accessType);
  }

  public String getDatabaseProductName() throws SQLException {
    try (Connection connection = dataSource.getConnection()) {
      return connection.getMetaData().getDatabaseProductName();
    }
  }

  @Override
  public void close() throws SQLException {
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("SHUTDOWN");
    }
    finally {
      dataSource.forceCloseAll();
    }
  }
}
