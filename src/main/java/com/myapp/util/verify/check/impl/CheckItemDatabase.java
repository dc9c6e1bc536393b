/*
 * Connects to a database over JDBC with the stored username and password, reads the product name
 * and version from the connection metadata, and can run a test query and count its rows, logging
 * the outcome at debug level. A failed connection or query throws, and BackgroundChecker records
 * that exception as the item's error.
 */
package com.myapp.util.verify.check.impl;

import com.myapp.util.verify.check.CheckItem;
import com.myapp.util.verify.model.ItemType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class CheckItemDatabase extends CheckItem {

	private String username;
	private String password;
	private Class<?> jdbcdriver;
	private String testQuery;

	public CheckItemDatabase(String id, ItemType type, String url) {
		super(id, type, url);
	}

	@Override
	public void check() throws Exception {

		try (Connection c = DriverManager.getConnection(getUrl(), username, password)) {

			String version = c.getMetaData().getDatabaseProductVersion();
			String databaseProductName = c.getMetaData().getDatabaseProductName();

			String message = "Connected to '" + databaseProductName + "', version: '" + version + "'.";

			// With no test query set, a successful connection and metadata read are enough to
			// pass.
			if (testQuery != null) {
				// The keyword test matches substrings of the lowercased, trimmed text, so a query
				// like "select updated_at from t" is skipped too.
				String lowerCase = testQuery.trim().toLowerCase();

				// only run the test query if it does not look like it modifies data
				if (lowerCase.contains("insert") || lowerCase.contains("update") || lowerCase.contains("delete")) {
					/* no-op */
				} else {
					Statement statement = c.createStatement();
					ResultSet resultSet = statement.executeQuery(testQuery);
					// Every returned row is counted, and an empty result still passes with 0 rows.
					int rows = 0;
					while (resultSet.next()) {
						rows++;
					}
					message += " Query '" + testQuery.trim() + "' returned " + rows + " rows.";
				}
			}

			log.debug(message);
		}
	}

	// getters / setters ------------
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Class<?> getJdbcdriver() {
		return jdbcdriver;
	}

	public void setJdbcdriver(Class<?> jdbcdriver) {
		this.jdbcdriver = jdbcdriver;
	}

	public String getTestQuery() {
		return testQuery;
	}

	public void setTestQuery(String testQuery) {
		this.testQuery = testQuery;
	}

}
