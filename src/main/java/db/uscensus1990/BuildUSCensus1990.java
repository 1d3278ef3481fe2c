/*
 * Loads census reference data from text files into five tables: state, place, county, mcd and zip.
 * main drops the old tables, then for each table calls loadFile to point the shared fd at its
 * file, creates the table and its keys through con, prepares one insert and fills its parameters
 * line by line before calling finishInsert. State loads first because every other table references
 * it, and county loads before mcd because mcd also references county. Bad lines in place, county,
 * mcd and zip are printed and skipped, while a bad state line ends the whole run.
 */
package db.uscensus1990;

import db.lib.CSVTokeniser;
import db.lib.DBConnection;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class BuildUSCensus1990
{
	/**
	 * Shared reader for the current file, set by loadFile and read by main and readPlaceFormat;
	 * null means the file was missing, so each read loop stops before its first line.
	 */
	private static RandomAccessFile	fd		= null;
	private static DBConnection		con		= null;
	private static boolean			removeSingleQuote = true;
	/**
	 * Start time for the current table, set by resetTimer before each import and read by
	 * printTimer after it.
	 */
	private static long				timer = System.currentTimeMillis();

	/**
	 * Puts a decimal point before the last six characters, so "+40123456" becomes "+40.123456" and
	 * parses as 40.123456; a string shorter than six characters throws, and the row catch reports
	 * that line.
	 */
	static double addDPtoFIPSLatLong(String s)
	{
		int n = s.length();
		return Double.parseDouble(s.substring(0, n - 6) + "." +
		                          s.substring(n - 6, n));
	}

	/**
	 * Closes the previous file and opens the next one in fd. A missing file is reported on the
	 * console and leaves fd null, so its table is read as empty.
	 */
	static void loadFile(String fName)
	{
		try
		{
			if (fd != null)
				fd.close();
		}
		catch (Exception e) {}; // ignore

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
	 * Place and county files share one fixed-column layout, so both tables are built here. The
	 * state table must already be filled because of the foreign key. Any line that fails to parse
	 * or insert is reported and skipped. The caller runs finishInsert.
	 */
	private static void readPlaceFormat(String tName) throws Exception
	{
		con.createTable(
			tName, "stateCode INT NOT NULL," +
			"countyCode INT NOT NULL," + "name CHAR(70) NOT NULL," +
			"population INT NOT NULL," + "housingUnits INT NOT NULL," +
			"landArea INT NOT NULL," + "waterArea INT NOT NULL," +
			"latitude DECIMAL(12,6) NOT NULL," +
			"longitude DECIMAL(12,6) NOT NULL");
		con.addConstraint(tName, 
						  tName + "_PK PRIMARY KEY (stateCode, countyCode)");
		con.addConstraint(tName, tName + "_stateCode_FK" +
								" FOREIGN KEY (stateCode) " +
								"REFERENCES state(code)");
		
		con.prepareInsert(tName, "(?,?,?,?,?,?,?,?,?)");
		String st;
		while (fd != null && (st = fd.readLine()) != null)
		{
		try
		{
			// Fields are cut from fixed columns, so any line shorter than 141 characters throws at
			// its first out-of-range substring and the row is skipped.
			con.setInsertInt(1, st.substring(0, 2));
			con.setInsertInt(2, st.substring(3, 8));
			con.setInsertString(3, st.substring(9, 75));
			con.setInsertInt(4, st.substring(79, 88));
			con.setInsertInt(5, st.substring(89, 98));
			con.setInsertInt(6, st.substring(99, 109));
			con.setInsertInt(7, st.substring(110, 120));
			con.setInsertDouble(8, BuildUSCensus1990.addDPtoFIPSLatLong(st.substring(121, 130)));
			con.setInsertDouble(9, BuildUSCensus1990.addDPtoFIPSLatLong(st.substring(131, 141)));
			con.executeInsert();
		}
		catch (Exception e)
		{
			System.out.println("Error reading row:\n"+st);
			e.printStackTrace();
		}
		}
	}
	
	private static void resetTimer()
	{
		timer = System.currentTimeMillis();
	}
	
	/**
	 * Elapsed milliseconds are divided by 1000.0, so 1234 ms prints as "1.234s".
	 */
	private static void printTimer(String heading)
	{
		System.out.println(heading+
			(System.currentTimeMillis()-timer)/1000.0+"s");
	}

	public static void main(String[] args)
	{
		try
		{
			String     st;
			int rowCount = 0;
			// Connection settings come straight from the command-line arguments.
			con = new DBConnection(args);

			// State is dropped last because every other table references it. Tables that are not
			// there yet keep none of the others from being dropped.
			try { con.executeUpdate("DROP TABLE mcd"); } // due to foreign keys
			catch (Exception e) {}
			try { con.executeUpdate("DROP TABLE county,place,zip"); }
			catch (Exception e) {}
			try { con.executeUpdate("DROP TABLE state"); }
			catch (Exception e) {}

			System.out.println("Dropped old uscensus1990 database");

			// STATES //////////////////////////////////////////////////////
			loadFile("states.txt");

			String t = "state";
			resetTimer();
			con.createTable(t, "code INT NOT NULL," + "abbr CHAR(2) NOT NULL," +
			                "name CHAR(30) NOT NULL");

			con.addConstraint(t, "state_PK PRIMARY KEY (code)");

			// These unique indexes reject a second state with the same name or abbreviation.
			con.executeUpdate("CREATE UNIQUE INDEX state_name ON state(name)");
			con.executeUpdate("CREATE UNIQUE INDEX state_abbr ON state(abbr)");

			con.prepareInsert(t,"(?,?,?)");
			// No per-row catch here: a short or non-numeric state line throws to the outer catch
			// in main, so no later table is built.
			while (fd != null && (st = fd.readLine()) != null)
			{
				con.setInsertInt(1,st.substring(0, 2));
				con.setInsertString(2,st.substring(11, 13));
				// The name runs from column 21 to the end of the line.
				con.setInsertString(3,st.substring(21));
				con.executeInsert();
			}
			con.finishInsert();
			printTimer("Import to state took ");

			// PLACES /////////////////////////////////////////////////

			loadFile("places.txt");
			resetTimer();
			readPlaceFormat("place");
			con.finishInsert();
			printTimer("Import to places took ");

			// COUNTIES ////////////////////////////////////////////////

			loadFile("counties.txt");
			resetTimer();
			readPlaceFormat("county");
			con.finishInsert();
			printTimer("Import to county took ");

			// MCDS //////////////////////////////////////////////////
			loadFile("mcds.txt");
			resetTimer();
			t = "mcd";

			con.createTable(t,
				"stateCode INT NOT NULL," +
				"countyCode INT NOT NULL," +
				"countySubdivisionCode INT NOT NULL," +
				"name CHAR(60) NOT NULL," +
				"type CHAR(20) NULL," +
				"population INT NOT NULL," +
				"housingUnits INT NOT NULL," +
				"landArea INT NOT NULL," +
				"waterArea INT NOT NULL," +
				"latitude DECIMAL(12,6) NOT NULL," +
				"longitude DECIMAL(12,6) NOT NULL");
			con.addConstraint(t,
				t + "_PK PRIMARY KEY (stateCode, " +
				"countySubdivisionCode, countyCode)");
			con.addConstraint(t,
				t + "_stateCode_FK FOREIGN KEY " +
				"(stateCode) REFERENCES state(code)");
			// This key points into county, which is why the county file must load before this one.
			con.addExtraConstraint(t,
				t + "_stateCode_countyCode_FK FOREIGN KEY " +
				"(stateCode,CountyCode)" +
				"REFERENCES county" +
				"(stateCode,countyCode)");

			con.prepareInsert(t,"(?,?,?,?,?,?,?,?,?,?,?)");
			rowCount = 0;
			while (fd != null && (st = fd.readLine()) != null)
			{
			rowCount++;
			try
			{
				// With no type found, the empty type is stored as SQL NULL.
				String subdivisionType = "";
				// Fails on a line that is too short
				int n = st.substring(76, 78).length();
				// The trimmed name ends in a non-space, so the character after its last space
				// always exists for the lowercase test below.
				String subdivisionName = st.substring(9, 75).trim();
				// Position of the last word of the name
				n = subdivisionName.lastIndexOf(' ');
				// If the first characters are 'District '
				if(subdivisionName.length()>8 && subdivisionName.substring(0,9).equals("District "))
				{
					// Prefix matches keep the whole name, so "District 5" stays the name and only
					// the type is set.
					subdivisionType = "district";
				}
				else if(subdivisionName.length()>8 && subdivisionName.substring(0,9).equals("Precinct "))
				{
					subdivisionType = "precinct";
				}
				else if(subdivisionName.length()>8 && subdivisionName.substring(0,9).equals("Township "))
				{
					subdivisionType = "township";
				}
				else if(subdivisionName.length()>14 &&
						subdivisionName.substring(subdivisionName.length()-14).equals("census subarea"))
				{
					// The suffix is not cut off; the name still ends in "census subarea".
					subdivisionType = "census subarea";
				}
				else if(n>0 && Character.isLowerCase(subdivisionName.charAt(n+1)))
				{
					// otherwise it just follows the name
					subdivisionType = subdivisionName.substring(n+1);
					// For "Smith township" the last space is at index 5 and 't' is lowercase, so
					// the type becomes "township" and the name "Smith"; a name with no space gives
					// -1 and keeps an empty type.
					subdivisionName = subdivisionName.substring(0,n);
				}

				con.setInsertInt(1, st.substring(0, 2));
				// Unlike the place layout, columns 3 to 7 hold the subdivision code here, and the
				// county code sits after the coordinates, so the line needs at least 145
				// characters.
				con.setInsertInt(2, st.substring(142, 145));
				con.setInsertInt(3, st.substring(3, 8)); // Subdivision code
				con.setInsertString(4, subdivisionName);
				con.setInsertString(5, subdivisionType);
				con.setInsertInt(6, st.substring(79, 88));
				con.setInsertInt(7, st.substring(89, 98));
				con.setInsertInt(8, st.substring(99, 109));
				con.setInsertInt(9, st.substring(110, 120));
				con.setInsertDouble(10, BuildUSCensus1990.addDPtoFIPSLatLong(st.substring(121, 130)));
				con.setInsertDouble(11, BuildUSCensus1990.addDPtoFIPSLatLong(st.substring(131, 141)));
				con.executeInsert();
			}
			catch(DBNullValueException dbe)
			{
				System.out.println("Ignoring null value in:\n"+st);
			}
			catch(Exception e)
			{
				// rowCount rises for every line read, failed or not, so it equals the line's
				// 1-based position in the file.
				System.out.println("Error reading row "+rowCount+":\n"+st);
				e.printStackTrace();
			}
			}
			con.finishInsert();
			printTimer("Import to mcd took ");

			// ZIP CODES ////////////////////////////////////////////////////
			loadFile("zips.txt");
			resetTimer();
			t = "zip";

			con.createTable(t,
				"stateCode INT NOT NULL," +
				"zipCode INT NOT NULL," +
				"zipName CHAR(20) NOT NULL," +
				"longitude DECIMAL(18,8) NOT NULL," +
				"latitude DECIMAL(18,8) NOT NULL," +
				"population INT NOT NULL," +
				"allocationFactor DECIMAL(10,8) NOT NULL");

			// The zip code alone is the key, so a code that appears twice is rejected by the
			// database.
			con.addConstraint(t, t + "_PK PRIMARY KEY (zipCode)");
			con.addConstraint(t, t + "_stateCode_FK FOREIGN KEY " +
					"(stateCode)" +
					" REFERENCES state(code)");

			con.prepareInsert(t,"(?,?,?,?,?,?,?)");
			rowCount = 0;
			while (fd != null && (st = fd.readLine()) != null)
			{
			rowCount++;
			try
			{
				// Comma-separated fields in order: state code, zip code, a skipped field, name,
				// longitude, latitude, population and allocation factor.
				CSVTokeniser tk = new CSVTokeniser(st);
				con.setInsertInt(1, tk.getNextToken());
				con.setInsertInt(2, tk.getNextToken());
				// Skip the third token
				tk.getNextToken();
				con.setInsertString(3, tk.getNextToken());
				con.setInsertDouble(4, tk.getNextToken());
				con.setInsertDouble(5, tk.getNextToken());
				con.setInsertInt(6, tk.getNextToken());
				con.setInsertDouble(7, tk.getNextToken());
				con.executeInsert();
			}
			catch(DBNullValueException dbe)
			{
				System.out.println("Ignoring null value in:\n"+st);
			}
			catch(Exception e)
			{
				System.out.println("Error reading row "+rowCount+":\n"+st);
				e.printStackTrace();
			}
			}

			con.finishInsert();
			printTimer("Import to zip took ");

		}
		catch (Exception e)
		{
			// Reached on a connection failure, a failed table or key creation, or a bad state
			// line; whatever tables were already loaded stay in place.
			e.printStackTrace();
		}
	}
}
