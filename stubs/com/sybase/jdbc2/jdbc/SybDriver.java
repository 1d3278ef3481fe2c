// Stand-in for the Sybase JDBC driver and its server, which cannot be had here: it accepts
// jdbc:sybase: URLs and hands each connection, with its user and password, on to the
// PostgreSQL JDBC driver at the URL given by the system property sybase.url.
package com.sybase.jdbc2.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new SybDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public SybDriver() {
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:sybase:");
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String target = System.getProperty("sybase.url");
        if (target == null) {
            throw new SQLException("Set the system property sybase.url to the PostgreSQL URL that "
                    + "stands in for " + url + ", e.g. -Dsybase.url=jdbc:postgresql://localhost/uscensus");
        }
        return DriverManager.getConnection(target, info);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
