/*
 * Holds one JDBC connection with one scrollable statement, plus helpers for creating tables,
 * adding constraints and batch inserts. Every constructor stores its settings and then calls
 * makeConnection; the argument-array constructor parses them from command-line options first. A
 * batch insert uses the methods in this order: prepareInsert, the setInsert methods and
 * executeInsert for each row, then finishInsert. These methods share the prepared statement and
 * the good and bad row counters.
 */
package db.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** 
 * Class to make easier connection to database and to generate reasonable debuggin output;
 */

public class DBConnection {
  private String driver=null;
  private String url = null;
  private String user = null;
  private String password = null;

  /**
   * Only the argument-array constructor can set these true, so with the other constructors both
   * constraint methods do nothing.
   */
  private boolean integrityConstraints = false;
  private boolean extraConstraints = false;

  private int debug = 0;

  private Connection con = null;
  private Statement stmt = null;

  /**
   * True only once the connection and the statement both exist; close resets it.
   */
  private boolean connected = false;

  public boolean isConnected() { return connected; }

  public int getDebugLevel() { return debug; };
  public void setDebugLevel(int debug) { this.debug = debug; } 

  /**
   * If the connection never opened, stmt is null, and the exception is caught and printed only
   * when debug is above zero.
   */
  public void close() {
    try {
      stmt.close ();
      con.close ();
      connected = false;
    } catch (Exception e) {
      if (debug > 0 ) { e.printStackTrace(); }
    }
  }
  
  /**
   * Runs on the shared statement, so a new query closes any result set returned earlier; returns
   * null instead of throwing.
   */
  public ResultSet executeQuery(String query) {
    try {
      if (debug > 9) { System.out.println("Executing SQL Insert:\n" + query); }
      stmt.executeQuery(query);
      return stmt.getResultSet();
    } catch (Exception err) {
      if (debug > 1) {
	if (debug < 10) { System.out.println("Error caused by SQL Query:\n" + query); }
	err.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Unlike executeQuery, errors reach the caller.
   */
  public int executeUpdate(String query) throws SQLException  {
    
    if (debug > 9) { System.out.println("Executing SQL Update:\n" + query); }
    return stmt.executeUpdate(query);
      }

  public DBConnection(String driver, String url, String user, 
		      String password, int debug) {
    this.driver = driver;
    this.url = url;
    this.user = user;
    this.password = password;
    this.debug = debug;
    makeConnection();
  }

  public DBConnection(String driver, String url, String user, 
		      String password) {
    this(driver, url, user, password, 0);
  }


  /**
   * Options match by prefix, and the value options take the next argument, e.g. "-debug 3 -url x"
   * sets debug to 3 at i=0, jumps to i=1, then reads -url at i=2. Dash options it does not know
   * are skipped.
   */
  public DBConnection(String[] argv) {

    /* We can use this with the command line option */
    if ((argv.length == 0)) {
      System.out.println("You didn't specify any arguments!");
      printHelp();
      System.exit(10);
    }
    int i=0;
    try {
      for(i=0; i<argv.length; i++) {
	if (argv[i].charAt(0) !='-') {
	  System.out.println("You did not supply a valid option"); printHelp();
	  System.exit(10);
	} else if (argv[i].startsWith("-integrityConstraints")) { integrityConstraints=true; }
	else if (argv[i].startsWith("-extraConstraints")) { extraConstraints=true; }
	else if (argv[i].startsWith("-debug")) { i = i + 1; debug = Integer.parseInt(argv[i]); }
	else if (argv[i].startsWith("-url"))  { i = i + 1; url = argv[i]; }
	else if (argv[i].startsWith("-driver"))  { i = i + 1; driver = argv[i]; }
	else if (argv[i].startsWith("-user"))  { i = i + 1; user = argv[i]; }
	else if (argv[i].startsWith("-password"))  { i = i + 1; password = argv[i]; }
      }
    } catch(NumberFormatException n) {
      System.out.println("Must supply an integer as the debug level"); 
      printHelp(); System.exit(10);
    } catch (ArrayIndexOutOfBoundsException ae) {
      // The index went past the end while reading an option's value, so argv[i-1] is that option.
      System.out.println("You didn't supply an argument to the " + argv[i-1] + " option");
      printHelp(); System.exit(10);
    }
    makeConnection();
  }

  /**
   * Errors are printed and not thrown; after a failure connected stays false and stmt may be null.
   */
  private void makeConnection() {

    try {
      /* Load the driver */
      Class.forName(this.driver).newInstance();

      /* Make a connection to my work database  */
      if (debug>=5) { System.out.println("Connecting to " + url + " as " + user); } 
      con = DriverManager.getConnection(url, user, password);
      /* Scrollable, so that FormattedResultSet can position its results */
      stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      connected = true;
    } catch (java.lang.InstantiationException ie) { ie.printStackTrace(); }
    catch (IllegalAccessException iae) { iae.printStackTrace(); }
    catch (SQLException sqle) { sqle.printStackTrace(); }
    catch (java.lang.ClassNotFoundException e) {
      System.err.println("JDBC driver not in CLASSPATH");
      e.printStackTrace();
    }
  }

  /**
   * A failed drop is ignored so a new table can be made; a failed create throws.
   */
  public void createTable(String tableName, String values) throws SQLException {

    try {
      stmt.executeUpdate("DROP TABLE " + tableName);
      System.out.println("Dropped old " + tableName);
    } catch (Exception e) { }

    stmt.executeUpdate("CREATE TABLE "+tableName+" (" + values + ")");
  }

  public void allowUserToReadTable(String tableName, String user) {
    try {
      stmt.executeUpdate ("GRANT SELECT ON "+tableName+" TO "+user);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Needs both flags, because addConstraint also checks integrityConstraints.
   */
  public void addExtraConstraint(String tableName, String constraint) {
    if (!extraConstraints) return;
    addConstraint(tableName, constraint);
  }

  public void addConstraint(String tableName, String constraint) {
    if (!integrityConstraints) { return; }

    try {
      stmt.executeUpdate("ALTER TABLE "+tableName+" "+
			 "ADD CONSTRAINT " + constraint);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void printHelp() {
    System.out.println("Options:\n"+
		       "  -debug <0-10>           set debug level\n" +
		       "  -url <dbURL>            URL where DB located\n" +
		       "  -driver <jdbcDriverClass>\n" +
		       "  -user <user>\n"+
		       "  -password <password>\n" +
		       "  -integrityConstraints   add integrity Constraints\n" +
		       "  -extraConstraints       add more integrity Constraints");
  }

  /**
   * Only one batch insert is active at a time; prepareInsert replaces the statement and resets the
   * counters.
   */
  private PreparedStatement insertStatement = null;
  private int goodInsertRows;
  private int badInsertRows;
  private String insertTable;

  /* These routines are used for values that have been determined
     elsewhere for batch insertion 
     Preparing an insert statement */
  public PreparedStatement prepareInsert(String table, String valueStr) {
    try {
      // valueStr is the text after VALUES, holding one ? placeholder per field that the setInsert
      // methods fill by index.
      insertStatement = con.prepareStatement("INSERT INTO " + table 
					     + " VALUES " + valueStr);
    } catch (SQLException sqle) { 
      if (debug>5) {
	sqle.printStackTrace();
      } else if (debug>1) {
	System.out.println(sqle);
      }
    }
    this.goodInsertRows = 0;
    this.badInsertRows = 0;
    this.insertTable = table;
    return insertStatement;
  }

  /* Execute prepared insert statement */
  public void executeInsert() throws Exception {
    try {
      this.insertStatement.execute();
      goodInsertRows++;
      if (debug>9) { System.out.println("Inserted row "+goodInsertRows); }
    } catch (Exception e) {
      badInsertRows++;
      if (debug>1) {
	e.printStackTrace();
      }
      throw e;
    }
  }

  /* Finish an insert sequence */
  public void finishInsert() {
    try {
      stmt.executeUpdate("DUMP TRANSACTION usgs WITH TRUNCATE_ONLY"); 
      stmt.executeUpdate("CHECKPOINT");
    } catch (SQLException sql) {
      if (debug>7) { sql.printStackTrace(); }
    }
    // The rejected count also includes failures in the setInsert methods, not only in
    // executeInsert.
    System.out.println("Inserted " + goodInsertRows + " records into " 
		       + insertTable + ", and rejected " 
		       + badInsertRows + " records");
    try {
      this.insertStatement.close();
    } catch (Exception e) { }
    // Cleared so the next batch must call prepareInsert first.
    this.insertStatement = null;
  }

  /* Set various components of the insert query */
  public void setInsertString(int field, String value) throws Exception {
    // Trimming first means a blank or spaces-only value is stored as SQL NULL.
    value = value.trim();
    try {
      if (value.length()==0) {
	this.insertStatement.setNull(field, java.sql.Types.VARCHAR);
      } else {
	insertStatement.setString(field, value);
      }
    } catch (Exception e) {
      badInsertRows++;
      throw e;
	
    }
  }

  public void setInsertInt(int field, String value) throws Exception {
    /* Remove bogus characters */
    value=value.trim();
    try {
      if (value.length()==0) {
	this.insertStatement.setNull(field, java.sql.Types.INTEGER);
      } else { 
	// Text that does not parse, e.g. "4x", throws NumberFormatException, which is counted and
	// rethrown.
	this.insertStatement.setInt(field, Integer.parseInt(value));
      }
    } catch (Exception e) {
      badInsertRows++;
      if (debug>2) {
	System.out.println("Bad integer text: "+value);
      }
      throw e;
    }
  }

  public void setInsertDouble(int field, String value) throws Exception {
    /* Remove bogus characters */
    value=value.trim();
    try {
      if (value.length()==0) {
	this.insertStatement.setNull(field, java.sql.Types.DOUBLE);
      } else {
	this.insertStatement.setDouble(field, Double.parseDouble(value));
      }
    } catch (Exception e) {
      badInsertRows++;
      throw e;
    }
  }

  /**
   * Has no NULL case, unlike the String overload.
   */
  public void setInsertDouble(int field, double value) throws Exception {
      try {
	this.insertStatement.setDouble(field, value);
      } catch (Exception e) {
	badInsertRows++;
	throw e;
      }
  }

  public ResultSet getTables(String table) throws SQLException {
    try {
      String cat= null;
      String schema = null;
      String[] types = {"TABLE"};
      // Null catalog and schema do not narrow the search, and table is a name pattern limited to
      // ordinary tables.
      return con.getMetaData().getTables(cat, schema, table, types);
    } catch (SQLException sql) {
      if (debug>1) {
	sql.printStackTrace();
      }
      throw sql;
    }
  }
}
