/*
 * Stores and probes a MySQL database through a new JDBC connection opened on each call, with a URL
 * that the mysql.url system property can replace and a fixed user and password. Errors are printed
 * and never thrown, so callers learn of failure only through mysqlconn's boolean.
 */
package pritebex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Stores each request in MySQL (schema in src/main/resources/schema.sql).
 */
public class MySqlConnector {

	Connection getConnection() throws Exception {
		return DriverManager.getConnection(System.getProperty("mysql.url", "jdbc:mysql://localhost:3306/haven"),
				"haven", "haven");
	}

	/**
	 * Returns true only if a connection opens; try-with-resources closes it at once, and any
	 * exception is printed and becomes false.
	 */
	public boolean mysqlconn() {
		try (Connection conn = getConnection()) {
			return true;
		} catch (Exception e) {
			System.out.println(" Error while creating MYSQL connection: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A failed insert is printed as a stack trace and swallowed, so the caller cannot tell whether
	 * the row was stored.
	 */
	public void insert(String RequestNumber, String message, int RMQcount) {
		try (Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO ClientEnquiryRequest (RequestNumber, message, RMQcount) VALUES (?, ?, ?)")) {
			ps.setString(1, RequestNumber);
			ps.setString(2, message);
			ps.setInt(3, RMQcount);
			ps.executeUpdate();
			System.out.println("MYSQL INSERT Done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
