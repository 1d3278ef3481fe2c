package db.usgs;

import db.lib.CSVTokeniser;
import db.lib.DBConnection;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.sql.PreparedStatement;
import java.sql.Types;

/**
 * This class reads three data files and creates three tables in the US
 * database, called State, PopulatedPlace and Feature.
 */
public class BuildUSGS
{
	private static RandomAccessFile	fd		= null;
	private static DBConnection		con		= null;
	private static boolean			removeSingleQuote = true;
	/**
	 * Database user given read access to each table built here.
	 */
	private static String			guest	= "lab";

	/** Converts a USGS latitude or longitude written as degrees, minutes
	 *  and seconds followed by a direction letter into decimal degrees. <br>
	 *  South and West give negative values. <br>
	 *
	 * @param s the string to convert
	 * @return a double latitude/longitude
	 * @throws DBNullValueException the input string is blank or not a number
	 */
	static double addSDPtoUSGSLatLong(String s)
		throws DBNullValueException
	{
		// The last two digits are seconds, the two before them minutes, and the rest degrees. For
		// example, "0403015N" gives 40 + 30/60 + 15/3600 = 40.504167.
		StringBuffer sb = new StringBuffer(s);
		// a W or S makes the whole value negative; the direction is erased
		double sign = 1;
		do
		{
			// Getting an index out of bounds exception means
			// that there was a null string.
			if (!Character.isWhitespace(sb.charAt(0)))
			{
				// The last character is the direction.
				switch (sb.charAt(sb.length() - 1)) {
					case 'S': case 'W':
						sign = -1;
						break;
					default:
						break;
				}
				// The last character is removed whatever it is, direction letter or not.
				sb.deleteCharAt(sb.length() - 1);
				int strlength = sb.length();
				try
				{
					return sign * (
					       Double.parseDouble(sb.substring(0, strlength - 4)) +
					       Double.parseDouble(sb.substring(strlength - 4, strlength - 2)) / 60 +
					       Double.parseDouble(sb.substring(strlength - 2, strlength)) / 3600);
				}
				catch (Exception e)
				{
					// Any parse failure, including a field too short to split, is reported as a
					// null value.
					throw new DBNullValueException();
				}
			}
			// just in case there are several spaces
			sb.deleteCharAt(0);
		}
		while (sb.length() != 0);
		// The whole string was just spaces
		throw new DBNullValueException();
	}

	/**
	 *  Opens the file named as the parameter
	 * @param fName the file to open
	 */
	static void loadFile(String fName)
	{
		try
		{
			// fd is shared by every table load, so the old file is closed first. Errors on close
			// are ignored.
			if (fd != null)
				fd.close();
		}
		catch (Exception ex) {}; // ignore

		System.out.println("Reading data file " + fName);

		try
		{
			fd = new RandomAccessFile(fName, "r");
		}
		catch (FileNotFoundException fnfe)
		{
			System.out.println("File " + fName + " not found");
			// no file: its table is left empty and the later tables still load
			fd = null;
		}
	}

	/**
	 * Builds 3 tables in database called state, feature and populatedPlace
	 * based on flat files .
	 * @param args the database connection arguments
	 */
	public static void main(String[] args)
	{
		String     st; // a line read from the file
		int count = 0;
		try
		{
			con = new DBConnection(args);

			// Remove the tables from any previous run
			try
			{
				con.executeUpdate("DROP TABLE state,feature,populatedPlace");

				System.out.println("Dropped old usgs database");
			}
			catch (Exception e)
			{
				// the tables are not there yet
			}

			// STATES //////////////////////////////////////////////////////
			loadFile("states.txt");

			String t = "state";
			con.createTable(t, "code INT NOT NULL," + "abbr CHAR(2) NOT NULL," +
			                "name CHAR(30) NOT NULL");
			con.allowUserToReadTable(t,guest);
			con.addConstraint(t, "state_PK PRIMARY KEY (code)");

			con.executeUpdate("CREATE UNIQUE INDEX state_name ON state(name)");
			con.executeUpdate("CREATE UNIQUE INDEX state_abbr ON state(abbr)");

			PreparedStatement ps = con.prepareInsert(t,"(?,?,?)");
			while (fd != null && (st = fd.readLine()) != null)
			{
				// No per-line catch here, so one bad state line ends the build.
				ps.setInt(1,Integer.parseInt(st.substring(0, 2)));
				ps.setString(2,st.substring(11, 13));
				ps.setString(3,st.substring(21));
				con.executeInsert();
			}
			con.finishInsert();

			// FEATURES /////////////////////////////////////////////////
			loadFile("features.txt");

			t = "feature";
			// count restarts at zero for each table and becomes its key.
			count = 0;
			con.createTable(t,
			                "name VARCHAR(50) NOT NULL," +
			                "type VARCHAR(9) NOT NULL," +
			                "county VARCHAR(40) NULL," +
			                "stateName VARCHAR(30) NULL," +
			                "latitude DECIMAL(7,4) NULL," +
			                "longitude DECIMAL(7,4) NULL," +
			                "elevation INT NULL," +
			                "featureID INT NOT NULL");

			con.allowUserToReadTable(t,guest);
			con.addConstraint(t, "feature_PK PRIMARY KEY (featureID)");

			ps = con.prepareInsert(t,"(?,?,?,?,?,?,?,?)");
			while (fd != null && (st = fd.readLine()) != null)
			{
			  // Counted before the try, so a skipped line still uses its number and featureID
			  // equals the line number in the file.
			  count++;
			  try
			  {
				// Only the name is trimmed. Type and county are passed as read.
				String name = st.substring(0, 51).trim();
				con.setInsertString(1, name);

				con.setInsertString(2, st.substring(51, 61));
				con.setInsertString(3, st.substring(61, 93));
				String stateName = st.substring(93, 109).trim();
				
				// Without a state name, guess it from the feature name.
				if(stateName.length()==0)
				{
					int commaIndex = name.indexOf(',');
					// A comma at index 0, or no comma, keeps the whole name.
					if(commaIndex>0)
						stateName = name.substring(0,commaIndex);
					else
						stateName = name;
				}
				con.setInsertString(4,stateName);

				// If either coordinate fails, both become NULL, so a row never holds just one.
				try
				{
					ps.setDouble(5, addSDPtoUSGSLatLong(st.substring(109, 117)));
					ps.setDouble(6, addSDPtoUSGSLatLong(st.substring(117, 125)));
				}
				catch (DBNullValueException e)
				{
					ps.setNull(5,Types.DOUBLE);
					ps.setNull(6,Types.DOUBLE);
				}
				// Elevation runs from column 126 to the end of the line; column 125 is skipped.
				con.setInsertInt(7,st.substring(126));

				ps.setInt(8,count);
				con.executeInsert();
			  }
			  catch(Exception e)
			  {
				System.out.println("Error reading row "+count+":\n"+st);
				// Debug level 0 prints only the exception text; any other level prints the full
				// stack trace.
				if(con.getDebugLevel()==0)
					System.out.println(e);
				else
					e.printStackTrace();
			  }

			}
			con.finishInsert();

			// POPULATED_PLACES //////////////////////////////////////////
			loadFile("populated_places.txt");

			t = "populatedPlace";
			count = 0;
			con.createTable(t, "name VARCHAR(65) NOT NULL," +
			                "type VARCHAR(9) NOT NULL," +
			                "county VARCHAR(40) NOT NULL," +
			                "stateCode INT NOT NULL," +
			                "countyCode INT NOT NULL," +
			                "latitude DECIMAL(7,4) NULL," +
			                "longitude DECIMAL(7,4) NULL," +
			                "elevation INT NULL," +
			                "population INT NULL," +
			                "federalStatus VARCHAR(22) NULL," +
			                "cellName VARCHAR(40) NOT NULL," +
			                "placeID INT NOT NULL");

			con.allowUserToReadTable(t,guest);
			con.addConstraint(t, "populatedPlace_PK PRIMARY KEY (placeID)");
			con.addConstraint(t, "feature_stateCode_FK FOREIGN KEY " +
			                  "(stateCode)" + " REFERENCES state(code)");
			
			ps = con.prepareInsert(t,"(?,?,?,?,?,?,?,?,?,?,?,?)");
			while (fd != null && (st = fd.readLine()) != null)
			{
			try
			{
				// Counted first, so placeID equals the line number even for skipped lines.
				count++;
				// Tokens in order: unused, name, type, county, state code, county code, two
				// unused, latitude, longitude, elevation, population, federal status, cell name.
				CSVTokeniser tk = new CSVTokeniser(st);
				tk.getNextToken();
				con.setInsertString(1, tk.getNextToken());
				con.setInsertString(2, tk.getNextToken());
				con.setInsertString(3,tk.getNextToken());
				con.setInsertInt(4,tk.getNextToken());
				con.setInsertInt(5,tk.getNextToken());
				
				tk.getNextToken();
				tk.getNextToken();
				
				con.setInsertDouble(6,tk.getNextToken());
				con.setInsertDouble(7,tk.getNextToken());
				con.setInsertInt(8,tk.getNextToken());
				con.setInsertInt(9,tk.getNextToken());
				con.setInsertString(10,tk.getNextToken());
				con.setInsertString(11,tk.getNextToken());
				ps.setInt(12,count);
				con.executeInsert();
			}
			catch(DBNullValueException dbe)
			{
				System.out.println("Ignoring null value in:\n"+st);
			}
			catch(Exception e)
			{
				System.out.println("Error reading row "+count+":\n"+st);
				e.printStackTrace();
			}
			}
			con.finishInsert();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
