package db.lib;

import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class reads an XMLSQL configuration file, establishes a database
 * connection, and evaluates the SQL queries and updates contained in the file. <br>
 * The XML tags understood are:<br>
 * 	 <i>xmlsql</i> <br>
 * 	 <i>query</i> <br>
 * 	 <i>update</i> <br>
 * 	 <i>retract</i> <br>
 * 	 <i>sql</i> <br>
 */
 
public class XMLSQLInterpreter {

	private String outFile;
    /** XML input file */
    private String dataFile = null;
	
	/** 
	 * This is the default output stream; standard output unless the
	 * <i>-output</i> option is given.
	 */
	private PrintStream stdout = System.out;

	/** 
	 * Validate the input file against its DTD. Turn off with the <i>novalidation</i> option
	 */
	private boolean validation = true;
	/** Input file does not use namespaces */
	private boolean namespace = false;
	/** Which debug level to use */
	private static int debug = 0;

	/** This contains the database connection */
	private DBConnection dc = null;

	/** This contains the XML document that we are parsing */
	private org.w3c.dom.Document doc;

	/** How many updates have been executed */
	private int update_done = 0; 
	/** How many queries have been executed */
	private int query_done = 0; 
	/** How many updates have failed */
	private int update_failed = 0;
	/** How many queries have failed */
	private int query_failed = 0;

	/** SQL string to submitted at execution point */
	private String sql;
	/** Settings set in the XML file or on the command line like URL, label, etc */
	private HashMap settings = new HashMap();
	/** HashMap of labels that already executed successfully */
	private HashMap completed = new HashMap();

	/** Current label, reset at the start of each query, update or retract */
	private String label;

	public static final int FORMAT_COMMA = 0;
	public static final int FORMAT_CSV = 1;
	public static final int FORMAT_LATEX = 2;
	public static final int FORMAT_TSV = 3;

	private int format = FORMAT_COMMA;

	/** Type of XML tags understood */
	public static final int XMLSQL_OP=0;
	public static final int UPDATE_OP=1;
	public static final int QUERY_OP=2;
	public static final int SQL_OP=3;
	public static final int RETRACT_OP = 4; // retract what was constructed earlier

	private int op = -1;

	public static void main(String [] args)
	{
		XMLSQLInterpreter d = new XMLSQLInterpreter();
		String url = "";
		String user="";
		String password = "";
		String driver="";

		if (args.length == 0) {
			System.out.println("You didn't specify any arguments!");
			printHelp(); System.exit(10);
		}
		int i = 0;
		try { 
			for (i=0; i < args.length; i++) {
				if (args[i].charAt(0) != '-') {
					if (d.dataFile == null)
						d.dataFile = args[i];
					else {
						System.out.println("Error at "+args[i]+"\n"+
										   "You can only specify one XML file!");
						printHelp(); System.exit(10);
					}
				}
				else if (args[i].startsWith("-novalidation") )
					d.validation = false;
				else if (args[i].startsWith("-nonamespace") )
					d.namespace = false;
				else if (args[i].startsWith("-output") )
						d.outFile = args[++i];
				else if (args[i].startsWith("-debug") )
						debug = Integer.parseInt(args[++i]);
				else if (args[i].startsWith("-url") )
					d.settings.put("url",args[++i]);
				else if (args[i].startsWith("-driver") )
					d.settings.put("driver",args[++i]);
				else if (args[i].startsWith("-user") )
					d.settings.put("user",args[++i]);
				else if (args[i].startsWith("-password") )
					d.settings.put("password",args[++i]);
			}
			if (debug >= 5) System.out.println("Finished reading arguments, about to process XML");
		}
		catch (ArrayIndexOutOfBoundsException e) {
			// The failing option read past the last argument, so i was already advanced and
			// args[i-1] is the option itself.
			System.out.println("You didn't supply an argument to the "+args[i-1]+" option!");
			printHelp(); System.exit(10);
		}
		d.execute();

	}

    public void execute()
	{
		stdout = Utils.redirectOutput(stdout, outFile);

		try {
			javax.xml.parsers.DocumentBuilderFactory dbf = 
				javax.xml.parsers.DocumentBuilderFactory.newInstance();
			dbf.setValidating(validation);
			dbf.setNamespaceAware(namespace);
			javax.xml.parsers.DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			XMLErrorHandler eh = new XMLErrorHandler();
			documentBuilder.setErrorHandler(eh);
			if(documentBuilder.isNamespaceAware() != namespace)
				stdout.println("This parser "
								+ ((documentBuilder.isNamespaceAware()==true)?"is":"is not") 
								+ " namespace aware");
			if(documentBuilder.isValidating() != validation)
				stdout.println("This parser "
								+ ((documentBuilder.isValidating()==true)?"is":"is not")
								+ " validating");
			File f = new File(dataFile);
			if (f == null) {
				stdout.println("Could not open XML file "+dataFile); System.exit(10);
			}
			doc = documentBuilder.parse(f);
			eh.exitIfErrors();
			doc.getDocumentElement().normalize();
			stdout.println("XML parsed correctly");

            execute(doc.getDocumentElement(),  stdout);

			stdout.println("Updates: "+update_done+" done, "+update_failed+" failed");
			stdout.println("Queries: "+query_done+" done, "+query_failed+" failed");
        } catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * This is the core driver, executes and outputs the result for queries,
     * simply executes updates.
	 * @param node	XML tag, attributes and contents (i.e., text)
	 * @param out	Output stream
	 */
    private void execute(Node node, PrintStream out)
    {
        // Local op shadows the field and decides this element's action.
        int op = -1;
		// Outer setting values displaced by this element's attributes, keyed by attribute name.
		java.util.HashMap att_save = new java.util.HashMap();
		PrintStream save_stdout = out;
		// The format, like the attributes, applies only to this element and its descendants.
		int save_format = format;
		boolean skip = false;

        switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
            { 	
				String node_name = node.getNodeName().trim();

				if (node_name.equals("query")) {
					// Reset previous query parts
					label = ""; sql = ""; op = QUERY_OP; }
				else if (node_name.equals("update")) {
					// Reset previous update parts
					label = ""; sql = ""; op = UPDATE_OP; }
				else if (node_name.equals("retract")) {
					// Reset previous update parts
					label = ""; sql = ""; op = RETRACT_OP; }
				else if (node_name.equals("sql")) 
					op = SQL_OP;
				else if (node_name.equals("xmlsql")) 
					op = XMLSQL_OP;
				else {
					stdout.println("Unimplemented XML element "+node_name); op = -1;
				}
				// Get all the attributes at the tag
            	NamedNodeMap attributes = node.getAttributes();
                for (int j = 0; j < attributes.getLength(); j++) {
                    Node attribute = attributes.item(j);
					String att_name = attribute.getNodeName();
					String att_value =attribute.getNodeValue();
					// settings.put returns the value the attribute replaces (null if it had none),
					// so att_save holds the outer values and the putAll at the end restores them.
					// Attributes therefore apply only to this element and its descendants.
					att_save.put(att_name, settings.put(att_name, att_value));
					if (att_name.equals("file"))
						// redirect output stream
						out = Utils.redirectOutput(save_stdout, att_value);
					else if (att_name.equals("format")) {
						// select output format
						if ("default".equals(att_value))
							format = FORMAT_COMMA;
						else if ("csv".equals(att_value))
							format = FORMAT_CSV;
						else if ("tsv".equals(att_value))
							format = FORMAT_TSV;
						else if ("latex".equals(att_value))
							format = FORMAT_LATEX;
						else stdout.println("Unknown format "+att_value+", using default format");
					}
					else if (att_name.equals("depends_on")) {
						// depends_on skips this element's children unless the named label has
						// already completed. A skipped query still counts as failed.
						if (completed.get(att_value) == null)
							skip = true;
					}
					else if (att_name.equals("precluded_by")) {
						// precluded_by skips the children once the named label has completed.
						if (completed.get(att_value) != null)
							skip = true;
					}
                }
                break; 
			}
        case Node.CDATA_SECTION_NODE:
        case Node.TEXT_NODE:
			// simply accumulate the SQL statement
			sql = sql + node.getNodeValue();
            break;
        default:
			stdout.println("Unimplemented XML Node "+node);
            break;
        }

		// open the database connection
		switch (op) {
		// The connection opens before the children are visited, so nested query, update and
		// retract elements use it. If it fails, skip stops all of them from running.
		case XMLSQL_OP:
			dc = new DBConnection(getSettingString("driver"),
								  getSettingString("url"),
								  getSettingString("user"),
								  getSettingString("password"), debug);
			if (!dc.isConnected()) {
				stdout.println("XMLSQL not run since could not connect to database");
				skip = true;
			}
			break;
		}
	
		// Children run before this element's own work, so nested text nodes have built the full
		// sql string before the switch below uses it. When skip is set, no child runs and the sql
		// stays empty.
		Node childNode = node.getFirstChild();
        while (childNode != null) {
			if (!skip) {
				execute(childNode, out);
			}
			childNode = childNode.getNextSibling();
        }

		// this is where the work is done
		int actual_results = -1;
		int expected_results = -1;

		switch (op) {
        case QUERY_OP: 
			{
				// Read before the skip check, and counted down per row below.
				expected_results = getSettingInt("rowcount");
				if (skip) {
					query_failed++; break;
				}
			   	ResultSet rset; 
				try {
					rset = dc.executeQuery(sql);
					ResultSetMetaData rsmd = rset.getMetaData();
					int num_cols = rsmd.getColumnCount();
					for (int i=1; i <= num_cols; i++) 
						{
							// Separator before every column except the first, so no trailing
							// separator.
							if (i > 1) printSeparator(out);
							out.print(rsmd.getColumnName(i));
						}
					printEOL(out);

					while (rset.next()) {
						// rowcount caps the printed rows. With rowcount=2, two rows print and the
						// third next() breaks. With rowcount=0, only the header prints. With no
						// rowcount (-1), the counter only goes further negative, so every row
						// prints.
						if (expected_results-- == 0) break;
						// limit num of rows produced 
						for (int i=1; i <= num_cols; i++) {
							if (i > 1) printSeparator(out);
							// Numeric columns go through printNumber and character columns through
							// printString. In CSV, only the character columns are quoted.
							switch (rsmd.getColumnType(i)) {
							case Types.DECIMAL:
							case Types.INTEGER:
							case Types.REAL:
								printNumber(out, rset.getObject(i));
								break;
							case Types.CHAR:
							case Types.VARCHAR:
								printString(out, rset.getObject(i));
								break;
							default:
								out.print(rset.getObject(i));
								break;
							}
						}
						printEOL(out);
					}
					query_done++;
				} catch (Exception e) {
					// 1-based position of this query among all queries attempted so far.
					stdout.println("Error in query(" + (query_done+query_failed+1) + "):" +getSettingString("label"));
					if (debug > 5) e.printStackTrace();
					else stdout.println(e.getMessage());
					// Keeps a failed query from being recorded as completed below.
					skip = true;
					query_failed++; 
				}
				break;
			}
        case UPDATE_OP: 
			{
				SQLException e = null;
				try {
					// A skipped update sends nothing and counts as failed below.
					if (!skip) actual_results = dc.executeUpdate(sql);
					expected_results = getSettingInt("rowcount");
				} catch (SQLException e1) {
					e = e1;
					skip = true;
				}
				// An update fails if it threw, returned a negative count, or a rowcount was given
				// and differs. For example, rowcount="3" with 2 rows affected fails. Without
				// rowcount, any non-negative count passes.
				if (skip || (actual_results < 0 ||
										(expected_results >= 0 && expected_results != actual_results)))
	            {
					// error in update
					stdout.println("Error in update(" + (update_done+update_failed+1) + "):" +getSettingString("label"));
					if (e != null) 
						if (debug > 5) e.printStackTrace();
						else stdout.println(e.getMessage());
					// Keeps a failed update from being recorded as completed below.
					skip = true;
					update_failed++;
	            }
	            else update_done++;
	            break;
			}
		case RETRACT_OP:
			// A retract skipped by depends_on or precluded_by drops nothing and counts as failed.
			if (skip) {
				update_failed++; break;
			}
			String construct = getSettingString("construct");
			String name = getSettingString("name");
			int expected_values = getSettingInt("rowcount");
			int actual_values = 0;
			if (construct.equals("table") ) {
				try { 
					// DROP runs only if the table exists. If it is absent, actual_values stays 0,
					// which passes unless rowcount expects another number.
					if (dc.getTables(name).next()) {
						actual_values = dc.executeUpdate("DROP TABLE "+name);
					}
				} catch (SQLException e) {
					skip = true;
				}
			} else {
				stdout.println("Do not know how to retract "+construct+" constructs");
				skip = true;
			}
			if (skip)
				update_failed++;
			else if (actual_values < 0 || (expected_values >= 0 && expected_values != actual_values))
            {
				// error in update
				stdout.println("Error in update(" + (update_done+update_failed+1) + "):" +getSettingString("label"));
				skip = true;
				update_failed++;
            }
            else update_done++;
            break;
		case SQL_OP: break;
		default: break;
		}

		// mark this node as having executed correctly; att_save holds a "label" key exactly when
		// this element has a label attribute
		if (!skip && att_save.containsKey("label"))
			// if no label specified in XML file, then nothing else can depend on this one
			completed.put(settings.get("label"), Boolean.TRUE);

		// close the redirected output stream
		if (out != save_stdout)
			out.close();

		// restore the old attribute values and format
		settings.putAll(att_save);
		format = save_format;
	}

	private void printNumber(PrintStream out, Object object) 
	{
		switch (format) 
		{
		case FORMAT_CSV:
		case FORMAT_LATEX:
		case FORMAT_TSV:
		default:
			out.print(object);
		}
	}

	private void printString(PrintStream out, Object object) 
	{
		switch (format) 
		{
		case FORMAT_CSV: 
			// CSV wraps the value in double quotes and doubles the quotes inside it.
			out.print('"'+String.valueOf(object).replace("\"", "\"\"")+'"');
			break;
		case FORMAT_LATEX:
		case FORMAT_TSV:
		default:
			out.print(object);
		}
	}

	private void printSeparator(PrintStream out) 
	{
		switch (format) 
		{
		case FORMAT_CSV: 
			out.print(",");
			break;
		case FORMAT_LATEX: 
			out.print(" & ");
			break;
		case FORMAT_TSV: 
			out.print("\t");
			break;
		default:
			out.print(",");
		}
	}

	private void printEOL(PrintStream out) 
	{
		switch (format) 
		{
		case FORMAT_LATEX: 
			// A LaTeX tabular row ends with a double backslash.
			out.println(" \\\\ ");
			break;
		default:
			out.println("");
		}
	}

	/* returns an integer setting corresponding to the key. If none found,
	 * returns -1 
	 */ 
	private int getSettingInt(String key)
	{
		int retval = -1;
		// A missing or non-numeric value makes parseInt throw, which leaves -1. Callers treat -1
		// as "no limit / no check".
		try {retval = Integer.parseInt((String) settings.get(key)); 
		} catch (Exception e) {}
		return retval;
	}

	/* returns a String setting corresponding to the key. If none found,
	 * returns an empty string 
	 */ 
	private String getSettingString(String key)
	{
		String retval = null;
		try { retval = (String) settings.get(key); } 
		catch (Exception e) {}
		// A missing key, or one restored to null, reads as "".
		return retval==null ? "" : retval;
	}
	
	static void printHelp() {
		System.out.println("Usage: XMLSQLInterpreter [ options ] <xml file>\n"+
						   "  -debug <0-10>   set debug level\n"+
						   "  -output < file>  send all output to file\n"+
						   "  -novalidation   do not verify the XML using DTD\n"+
						   "  -nonamespace    do not use namespaces\n"+
						   "  -url <dbURL>    URL where DB located\n"+
						   "  -driver <jdbcDriverClass>\n"+
						   "  -user <user>\n"+
						   "  -password <password>");
	}

}
