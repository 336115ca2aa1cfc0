package com.valsalia.sql;

import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.access.AccessDatabaseMetaData;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.remote.RemoteConnection;
import com.valsalia.sql.remote.RemoteConnection2;
import com.valsalia.sql.remote.RemoteConnectionService;

import java.rmi.Naming;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the JDBC drivers. A driver is known by its index in SQLState.Driver_Infos, which gives
 * its URL prefix, e.g. "jdbc:access:". The URL goes on in one of two forms:
 * <ul>
 * <li><code>//host[:port]/database</code> connects to a server, which opens the database on its
 * side;</li>
 * <li><code>database</code>, or <code>///database</code> with an empty host, opens the database
 * in this VM.</li>
 * </ul>
 */
public abstract class HxttDriver implements Driver {

  /**
   * Hears of the events of every connection the drivers open; null when nobody listens.
   */
  private static TransactionHandler transactionWatcher = null;

  /**
   * Properties that the settings of a connection read.
   */
  private static final String[] PROPERTY_NAMES = { "user", "password", "charSet", "lockType", "lockTimeout",
      "maxIdleTime", "serverType", "timezone", "readOnlyMode", "deletesAreVisible", "tmpdir", "delayedClose",
      "J2ME", "maxCacheSize", "maxFileSize", "maxFileSizeInMemory", "cryptType", "cryptKey", "storeCryptKey",
      "ODBCTrimBehavior", "caseInsensitive", "otherExtension", "socketType" };

  /**
   * Index of this driver in SQLState.Driver_Infos and SQLState.Version_Infos.
   */
  protected final int driverIndex;

  protected HxttDriver(int driverIndex) {
    this.driverIndex = driverIndex;
  }

  /**
   * Registers the driver with the DriverManager.
   */
  public static void register(HxttDriver driver) {
    try {
      DriverManager.registerDriver(driver);
    } catch (SQLException e) {
      // A failed registration is printed, not thrown, so the caller goes on with the driver
      // unregistered.
      System.err.println(e);
    }
  }

  /**
   * The watcher replaces any earlier one; connections opened afterwards report to it.
   */
  public static void setTransactionWatcher(TransactionHandler watcher) {
    transactionWatcher = watcher;
  }

  public static TransactionHandler getTransactionWatcher() {
    return transactionWatcher;
  }

  /**
   * The driver whose URL prefix starts the url, or -1. Rows n - 1 and n of Driver_Infos both
   * describe driver n, so the table is searched from its end.
   */
  private static int findDriverIndex(String url) {
    if (url == null)
      return -1;
    for (int i = SQLState.Driver_Infos.length - 1; i >= 0; i--) {
      String prefix = SQLState.Driver_Infos[i][1];
      // A row without a prefix matches no URL.
      if (prefix != null && url.startsWith(prefix))
        return i;
    }
    return -1;
  }

  /**
   * Splits what follows the URL prefix. A host and port, and with a host the name=value pairs of
   * a "?a=1&b=2" after the database path, go into the properties, where the settings read them;
   * the database path is returned.
   */
  private static String parseDatabase(String url, int index, Properties props) {
    String rest = url.substring(SQLState.Driver_Infos[index][1].length());
    // Without "//" the whole rest is the database path and no host or port is set; any '?' stays
    // in the path.
    if (!rest.startsWith("//"))
      return rest;
    // The first '/' after the "//" ends the host. Example: "//srv:8080/db?a=1" gives host "srv",
    // port "8080", database "db" and property a=1.
    int slash = rest.indexOf('/', 2);
    String host = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
    // No '/' after the host gives an empty database.
    String database = slash < 0 ? "" : rest.substring(slash + 1);
    // "///database" has an empty host and names a local database.
    if (host.length() > 0) {
      int query = database.indexOf('?');
      if (query >= 0) {
        for (String pair : database.substring(query + 1).split("&")) {
          int eq = pair.indexOf('=');
          // Pairs without '=' or with an empty name are dropped; a later pair of the same name
          // wins.
          if (eq > 0)
            props.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
        }
        database = database.substring(0, query);
      }
      int colon = host.indexOf(':');
      if (colon >= 0) {
        // The port is kept as text here; the settings convert it.
        props.setProperty("port", host.substring(colon + 1));
        host = host.substring(0, colon);
      }
      props.setProperty("host", host);
    }
    return database;
  }

  /**
   * Parses a URL of any of the drivers into its settings: driver index, host, port and database.
   * Returns null for a URL that no driver accepts or that can't be parsed.
   */
  public static ConnectionSettings parseConnectionInfo(String url) {
    int index = findDriverIndex(url);
    if (index < 0)
      return null;
    Properties props = new Properties();
    try {
      String database = parseDatabase(url, index, props);
      return new ConnectionSettings(index, url, props, database);
    } catch (SQLException e) {
      return null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public boolean acceptsURL(String url) throws SQLException {
    String prefix = SQLState.Driver_Infos[driverIndex][1];
    // A driver without a prefix accepts no URL.
    return url != null && prefix != null && url.startsWith(prefix);
  }

  /**
   * Opens a connection, or returns null for the URL of another driver. With a host the
   * connection goes to the server, through the RMI object the server binds under the normalised
   * URL when the serverType is RMI; otherwise the database is opened here. The connection reports
   * to the transaction watcher set at this moment.
   */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Properties props = new Properties();
    // info is copied, so URL values never write into the caller's properties; a URL pair set after
    // the copy replaces an info value of the same name.
    if (info != null)
      props.putAll(info);
    String database = parseDatabase(url, driverIndex, props);
    FileOptions settings;
    try {
      settings = new FileOptions(driverIndex, url, props, database);
    } catch (NumberFormatException e) {
      // A bad number in the URL or the properties is reported as an invalid URL.
      throw SQLState.SQLException(url + " is not a valid jdbc url!", 32771);
    }
    // Read once, so a watcher set meanwhile does not reach this connection.
    TransactionHandler watcher = transactionWatcher;
    // serverType 3 goes through RMI; any other server type through RemoteConnection with the
    // socketType property.
    if (settings.hostConfigured && settings.serverType == 3)
      return new RemoteConnection2(lookup(settings.url), settings, watcher);
    if (settings.hostConfigured)
      return RemoteConnection.createConnection(settings, watcher, props.getProperty("socketType"));

    // The Access connection is the only embedded connection of this build.
    BaseConnection connection = new AccessDatabaseMetaData(settings, props, watcher);
    // Telling the watcher may fail; the connection is returned all the same.
    try {
      connection.doTransaction(200, connection);
    } catch (Throwable e) {
    }
    return connection;
  }

  /**
   * The RMI object bound under the name, e.g. //host:1099/accessRMI/path.
   */
  private static RemoteConnectionService lookup(String name) throws SQLException {
    try {
      return (RemoteConnectionService) Naming.lookup(name);
    } catch (Exception e) {
      // Any lookup failure, remote or naming, becomes an SQLException.
      throw SQLState.SQLException(null, e, 655616);
    }
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTY_NAMES.length];
    for (int i = 0; i < PROPERTY_NAMES.length; i++) {
      // Values come from info only; the URL is not parsed here, and a missing property gets a null
      // value.
      String value = info == null ? null : info.getProperty(PROPERTY_NAMES[i]);
      result[i] = new DriverPropertyInfo(PROPERTY_NAMES[i], value);
    }
    return result;
  }

  public int getMajorVersion() {
    // Column 0 of this driver's row is the major version, column 1 the minor.
    return SQLState.Version_Infos[driverIndex][0];
  }

  public int getMinorVersion() {
    return SQLState.Version_Infos[driverIndex][1];
  }

  /**
   * The SQL engine of the drivers does not offer full SQL 92 Entry Level.
   */
  public boolean jdbcCompliant() {
    return false;
  }

  /**
   * The drivers write no java.util.logging output.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Driver.getParentLogger() isn't supported now.",
        SQLState.getSQLState(40960), 40960);
  }
}
