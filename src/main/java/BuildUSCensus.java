/*
 * Builds a census database by reading text files and loading their rows into five tables over
 * JDBC. The main method loads the driver, opens one connection and one statement, and drops the
 * old tables. Then, for each table in turn, it calls loadFile, createTable, addConstraint and
 * insertRecords. These methods share the static file handle and statement, so insertRecords always
 * reads whichever file loadFile opened last. The state table is built first because every other
 * table's foreign key refers to it, and county comes before mcd for the same reason.
 */
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class BuildUSCensus {

  private static RandomAccessFile fd = null;

  private static Connection con = null;
  private static Statement stmt = null;

  private static String url = "jdbc:sybase:Tds:dbhost.example:7100/USCensus";
  private static String user = "uscensusadmin";
  private static String passwd = "CHANGE_ME";
  private static int debug = 0;
  private static boolean removeSingleQuote = true;

  /**
   * Unlike removeSingleQuote, this flag is checked only in addConstraint; when false, tables are
   * made without keys.
   */
  private static boolean integrityConstraints = true;

  /**
   * Puts a decimal point six digits from the end of a coordinate, e.g. "+40123456" has length 9,
   * so it becomes "+40" + "." + "123456" = "+40.123456". Input shorter than six characters throws,
   * which insertRecords counts as a rejected row.
   */
  static String addDPtoFIPSLatLong(String fips) {
    int place = fips.length();
    return fips.substring(0, place-6) + "." + fips.substring(place-6, place);
  }

  /**
   * Closes the previous file first, ignoring any error, so each table's load starts from a fresh
   * handle; a missing file is only reported, not thrown.
   */
  static void loadFile(String file) {
    try {
      if (fd != null) { fd.close(); }
    } catch (Exception e2) { }
    System.out.println("Reading data file " + file);    
    try {
      fd = new RandomAccessFile(file, "r");
    }
    catch (FileNotFoundException nfe) {
	System.out.println("File " + file + " not found");
    }
  }


  static void loadDriver() {
    try {
      Class.forName("com.sybase.jdbc2.jdbc.SybDriver").newInstance();
    }
    catch (java.lang.InstantiationException ie) { ie.printStackTrace(); }
    catch (IllegalAccessException iae) { iae.printStackTrace(); }

    catch (java.lang.ClassNotFoundException e) {
      System.err.println("I could not find the driver classes.");
      e.printStackTrace();
    }
  }

  /**
   * The drop may fail on a first run, so its error is ignored; a failed CREATE propagates to the
   * caller, while a failed GRANT is printed and the table is kept.
   */
  static void createTable(String tableName, String values) throws SQLException {

    try {
      stmt.executeUpdate("DROP TABLE " + tableName);
      System.out.println("Dropped old " + tableName);
    } catch (Exception e) { }

    stmt.executeUpdate("CREATE TABLE "+tableName+" (" + values + ")");
    try {
      stmt.executeUpdate ("GRANT SELECT ON "+tableName+" TO guest");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * A failed ALTER is printed and loading continues, so rows may go into a table that lacks the
   * constraint.
   */
  static void addConstraint(String tableName, String constraint) {

    if (!integrityConstraints) { return; }

    try {
      stmt.executeUpdate("ALTER TABLE "+tableName+" "+
			 "ADD CONSTRAINT " + constraint);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Reads every remaining line of the open file, builds one INSERT per line for the named table
   * and runs it. Each line has its own try, so a malformed line or a rejected insert only raises
   * rowsFailed and the loop goes on.
   */
  static void insertRecords(String tableName) throws SQLException {
    String line;
    String sql = null;
    int rowsFailed = 0;
    int rowsSucceeded = 0;
    try {

      while ((line = fd.readLine()) != null) {
	String q = "'";		/* a single quote */
	// Names are wrapped in single quotes in the SQL, so an apostrophe inside a name is turned into
	// a space to keep the literal closed.
	if (removeSingleQuote && line.indexOf("'")!= -1) {
	  line = line.replace('\'', ' ');
	}
	/* A line too short for its table's fields is rejected like a failed insert */
	try {
	if (tableName.equals("county") || tableName.equals("place")) {
	  // Fixed-width columns in the order of the CREATE TABLE: state code 0-2, code 3-8, name 9-75
	  // trimmed and quoted, state abbreviation 76-78, then population, housing units, land and
	  // water area, and the two coordinates given a decimal point.
	  sql = "INSERT INTO " + tableName + " VALUES(" + 
	    line.substring(0,2) + ", " + line.substring(3,8) + "," + q +
	    line.substring(9, 75).trim() + q + " , '" +
	    line.substring(76,78) +"', " + line.substring(79,88) + ", " +
	    line.substring(89,98) +" , "+ line.substring(99, 109) +
	    ", " + line.substring(110,120) + "," + 
	    addDPtoFIPSLatLong(line.substring(121,130)) + "," + 
	    addDPtoFIPSLatLong(line.substring(131,141)) + ")";
	} else if (tableName.equals("zip")) {
	  /* Quotes dropped and split at each comma, so an empty field keeps its place */
	  String theFields[] = line.replace("\"", "").split(",", -1);
	  // Needs at least eight fields; a shorter line throws ArrayIndexOutOfBoundsException and is
	  // counted as rejected.
	  sql = "INSERT INTO " + tableName + " VALUES( " + 
	    theFields[0] + ", " + theFields[1] + ", '" + theFields[2] +
	    "' , '" + theFields[3] + "', " + theFields[4] + ", " + theFields[5] +
	    " , " + theFields[6]+ " , " + theFields[7] + ")";
	} else if (tableName.equals("state")) {
	  // State code from columns 0-2, abbreviation from 11-13, and the name from column 21 to the
	  // end of the line.
	  sql = "INSERT INTO " + tableName + " VALUES( " + 
	    line.substring(0,2) +", '" + line.substring(11, 13) + 
	    "', '" +
	    line.substring(21) + "')";
	} else if (tableName.equals("mcd")) {
	  if (removeSingleQuote && line.indexOf("'")!= -1) {
	    line = line.replace('\'', ' ');
	  }
	  // The mcd layout matches county's up to column 141 and adds the county code at columns
	  // 142-145.
	  String stateAbbr = line.substring(76,78);
	  String name = line.substring(9, 75).trim();
	  /* See if we can parse off a type */
	  String type = "NULL";
	  // A name ending in a lowercase word is split at its last space, e.g. "Adams town":
	  // spaceIndex is 5 and 't' is lowercase, so type becomes 'town' and name becomes "Adams".
	  int spaceIndex = name.lastIndexOf(' ');

	  /* For known names, recognize the name specifically */
	  if (name.length() > 8 && name.substring(0,9).equals("District ")) {
	    // The length checks before substring(0,9) keep names shorter than nine characters from
	    // throwing.
	    type = "'district'";
	  } else if (name.length() > 8 && name.substring(0,9).equals("Precinct ")) {
	    type = "'precinct'";
	  } else if (name.length() > 8 && name.substring(0,9).equals("Township ")) {
	    type = "'township'";
	  } else if (name.length() > 14 && name.substring(name.length()-14).equals("census subarea")) {
	    type = "'census subarea'";
	  } else if ((spaceIndex > 0) && (java.lang.Character.isLowerCase(name.charAt(spaceIndex+1)))) {
	    /* Assume this is word: county, town, etc.  */
	    type = "'"+name.substring(spaceIndex + 1) + "'";
	    // The type word is removed from the stored name only in this case; the prefix cases keep
	    // the full name.
	    name = name.substring(0, spaceIndex);
	  }
	  name = "'" + name + "'";
	  // The county code goes before the subdivision code so the values follow the column order of
	  // the mcd table.
	  sql = "INSERT INTO " + tableName + " VALUES(" + 
	    line.substring(0,2) + ", " + 
	    line.substring(142,145) +"," + line.substring(3,8) + 
	    ", " + name + "," + type + ",'" +
	    stateAbbr + "', " + line.substring(79,88) +
	    ", " + line.substring(89,98) +" , "+ line.substring(99, 109) 
	    + ", " + line.substring(110,120) + "," + 
	    addDPtoFIPSLatLong(line.substring(121,130)) + 
	    "," + addDPtoFIPSLatLong(line.substring(131,141)) + ")";
	} else {
	  // Returns before the log truncation and the summary line, leaving the file open.
	  System.out.println("Do not know how to read " + tableName);
	  return;
	}
	  stmt.executeUpdate(sql);
	  rowsSucceeded++;
	} catch (Exception e) {
	  if (debug > 0) {
	    System.out.println("Failed to execute "+sql);
	    e.printStackTrace();
	  }
	  rowsFailed++;
	}
      }
      /* Close the file */
      fd.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      // Truncates the transaction log and forces a checkpoint after the bulk load; a failure is
      // only printed.
      stmt.executeUpdate("DUMP TRANSACTION uscensus WITH TRUNCATE_ONLY");
      stmt.executeUpdate("CHECKPOINT");
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.out.println("Inserted " + rowsSucceeded + " records into " + tableName+ ", and rejected " + rowsFailed + " records");
  }

  public static void main(String[] argv) {

    try {
      /* First load the class.forName class driver for jdbc */
      loadDriver();
      /* Make a connection to the U S Census database  */
      con = DriverManager.getConnection(url, user, passwd);
      stmt = con.createStatement();
      try {
	/* If the database already exists, remove it */
	stmt.executeUpdate("DROP TABLE zip, state, place, county, mcd");
	System.out.println("Dropped old uscensus database");
      } catch (Exception e) { 
	if (debug>5) {
	  e.printStackTrace();
	}
      }

      /* Parms: (table name, then names of fields */
      /*        (fieldName type, ...) */
      /* For the state table */

      loadFile("states.txt");
      String tableName = "state";
      // Each table name is set before the calls below, which use it to build their SQL and choose
      // the parser.
      createTable(tableName, "stateCode INT,stateAbbr CHAR(2),name CHAR(30)"); 
      addConstraint(tableName, "state_PK PRIMARY KEY (stateCode)");

      insertRecords(tableName);

      loadFile("counties.txt");
      tableName = "county";
      createTable(tableName, "stateCode INT,countyCode INT,name CHAR(70),stateAbbr CHAR(2),population INT,housingUnits INT,landArea INT,waterArea INT,latitude DECIMAL(12,6),longitude DECIMAL(12,6)");
      addConstraint(tableName, "county_PK PRIMARY KEY (stateCode, countyCode)");
      addConstraint(tableName, "county_stateCode_FK FOREIGN KEY (stateCode) REFERENCES state(statecode)");

      insertRecords(tableName);

      loadFile("places.txt");
      tableName = "place";
      createTable(tableName, "stateCode INT,placeCode INT,name CHAR(70),stateAbbr CHAR(2),population INT,housingUnits INT,landArea INT,waterArea INT,latitude DECIMAL(12,6),longitude DECIMAL(12,6)");
      addConstraint(tableName, "place_PK PRIMARY KEY (stateCode, placeCode)");
      addConstraint(tableName, "place_stateCode_FK FOREIGN KEY (stateCode) REFERENCES state(stateCode)");

      insertRecords(tableName);

      loadFile("zips.txt");
      tableName = "zip";
      createTable(tableName, "stateCode INT,zipCode INT,stateAbbr CHAR(2),zipName CHAR(20),longitude DECIMAL(18,8),latitude DECIMAL(18,8),population INT,allocationFactor DECIMAL(10,8)");
      addConstraint(tableName, "zip_PK PRIMARY KEY (zipCode)");
      addConstraint(tableName, "zip_stateCode_FK FOREIGN KEY (stateCode) REFERENCES state(stateCode)");

      insertRecords(tableName);

      loadFile("mcds.txt");
      tableName = "mcd";
      createTable(tableName, "stateCode INT,countyCode INT,countySubdivisionCode INT,name CHAR(60),type CHAR(20) NULL,stateAbbr CHAR(2),population INT,housingUnits INT,landArea INT,waterArea INT,latitude DECIMAL(12,6),longitude DECIMAL(12,6)");
      addConstraint(tableName, "mcd_PK PRIMARY KEY (stateCode, countySubdivisionCode, countyCode)");
      addConstraint(tableName, "mcd_stateCode_FK FOREIGN KEY (stateCode) REFERENCES state(stateCode)");
      addConstraint(tableName, "mcd_stateCode_countyCode_FK FOREIGN KEY (stateCode,CountyCode)REFERENCES county(stateCode,countyCode)");

      insertRecords(tableName);

      // Repeats the log truncation once all tables are loaded, before the statement and connection
      // close.
      try {
	stmt.executeUpdate("DUMP TRANSACTION uscensus WITH TRUNCATE_ONLY");
	stmt.executeUpdate("CHECKPOINT");
      } catch (Exception e) {
	e.printStackTrace();
      }

      stmt.close();
      con.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
