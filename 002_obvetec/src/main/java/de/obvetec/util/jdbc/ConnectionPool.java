package de.obvetec.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

import javax.sql.DataSource;

/**
 * Keeps the connections handed back by its users open and hands them out again instead of opening new ones.
 */
public class ConnectionPool {

	/** opens new connections */
	private final DataSource dataSource;

	/** released connections ready for reuse */
	private final LinkedList<Connection> idle = new LinkedList<Connection>();

	/**
	 * @param dataSource opens the connections of this pool
	 */
	public ConnectionPool(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return a released connection that is still open, or a new one
	 * @throws SQLException if a new connection cannot be opened
	 */
	public Connection getConnection() throws SQLException {
		synchronized (idle) {
			while (!idle.isEmpty()) {
				Connection connection = idle.removeFirst();
				if (!connection.isClosed())
					return connection;
			}
		}
		return dataSource.getConnection();
	}

	/**
	 * Hands a connection back for reuse; open transactions are rolled back.
	 *
	 * @param connection a connection from {@link #getConnection()}
	 * @throws SQLException if the connection state cannot be checked or reset
	 */
	public void releaseConnection(Connection connection) throws SQLException {
		if (connection.isClosed())
			return;
		if (!connection.getAutoCommit())
			connection.rollback();
		synchronized (idle) {
			idle.addLast(connection);
		}
	}
}
