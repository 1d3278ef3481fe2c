package db.lib;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Routines for a formatted result set from an SQL database.
 */
public class FormattedResultSet {
    /**
     * Any value above zero makes a failed write print its stack trace to standard output.
     */
    private static int debug = 10;
    private ResultSet rs = null;
    public static final int FORMAT_COMMA = 0;
    public static final int FORMAT_CSV = 1;
    public static final int FORMAT_LATEX = 2;
    public static final int FORMAT_TSV = 3;
    public static final int FORMAT_HTML = 4;
    private int format = FORMAT_COMMA;
    private boolean header = false;
    private int currentRow = -1;
    private int firstRow = 1;
    /**
     * The default -1 never equals currentRow, which starts at firstRow (at least 1) and only
     * grows, so every row to the end is printed.
     */
    private int lastRow = -1;

    public static void main(String[] args) {
        test();
    }

    /**
     * format should be one of the FORMAT_ constants; any other value is written exactly like
     * FORMAT_COMMA.
     */
    public FormattedResultSet(ResultSet rs, int format) {
        setResultSet(rs);
        setFormat(format);
    }

    public FormattedResultSet() {
    }

    /**
     * Set the first row that will get printed.
     */
    public void setFirstRow(int k) {
        // Values of zero or less are ignored and the previous first row is kept, so rows stay
        // 1-based.
        if (k > 0) {
            firstRow = k;
        }
    }

    /**
     * Get the first row that will get printed.
     */
    public int getFirstRow() {
        return firstRow;
    }

    /**
     * Set the last row that will get printed.
     */
    public void setLastRow(int k) {
        // lastRow is exclusive. Equal to firstRow, it prints no rows. Below firstRow, including
        // -1, it never matches and rows print to the end.
        lastRow = k;
    }

    /**
     * Get the last row that will get printed.
     */
    public int getLastRow() {
        return lastRow;
    }

    /**
     * Set the format of the result set.
     */
    public void setFormat(int format) {
        this.format = format;
    }

    /**
     * Get the format of the result set.
     */
    public int getFormat() {
        return format;
    }

    /**
     * Set the result set that is to be formatted.
     */
    public void setResultSet(ResultSet rs) {
        this.rs = rs;
    }

    /**
     * Get the underlying result set
     */
    public ResultSet getResultSet(ResultSet rs) {
        return this.rs;
    }

    /**
     * Get a string containing the formatted result set.
     */
    public String getFormattedResultSet()
            throws SQLException {
        // A database error is thrown from writeFormattedResultSet, so no partial text is returned.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writeFormattedResultSet(pw);
        // Flush so every printed character has reached sw before it is read.
        pw.flush();
        return sw.toString();
    }

    /**
     * Format the result set using the current format and send to output.
     */
    public void writeFormattedResultSet(PrintWriter pw)
            throws SQLException {
        // Every exception is printed below and then thrown on to the caller. Output already
        // written stays in pw.
        try {
            ResultSetMetaData md = rs.getMetaData();
            int nColumns = md.getColumnCount();
            switch (format) {
                case FORMAT_LATEX:
                    pw.print("\\begin{tabular}{");
                    // LaTeX needs one column specifier per column: three columns give {lll}.
                    for (int k = 1; k <= nColumns; k++) {
                        pw.print("l");
                    }
                    pw.print("}\n");
                    break;
                case FORMAT_HTML:
                    pw.print("<table>\n");
                default:
                    break;
            }
            // header must be true only while the column names print, so HTML cells get th there
            // and td everywhere else.
            header = true;
            printSOL(pw);
            for (int k = 1; k <= nColumns; k++) {
                if (k > 1) {
                    printSeparator(pw);
                }
                printPrefix(pw, k);
                pw.print(md.getColumnName(k));
                printSuffix(pw, k);
            }
            printEOL(pw);
            header = false;
            // position just before the first row to print, so next() lands on it
            rs.beforeFirst();
            // beforeFirst and absolute need a scrollable result set. A forward-only one throws
            // here, after only the header was written.
            if (firstRow > 1) {
                rs.absolute(firstRow - 1);
            }
            currentRow = firstRow;
            while (rs.next()) {
                // The post-increment tests the row about to print. With firstRow 2 and lastRow 4,
                // rows 2 and 3 print and the loop stops on row 4 without printing it.
                if (currentRow++ == lastRow) {
                    break;
                }
                printSOL(pw);
                for (int k = 1; k <= nColumns; k++) {
                    if (k > 1) {
                        printSeparator(pw);
                    }
                    printPrefix(pw, k);
                    switch (md.getColumnType(k)) {
                        case Types.CHAR:
                        case Types.VARCHAR: {
                            // Fixed-width CHAR values come back padded, so text columns are
                            // trimmed. A SQL NULL stays null and prints as "null".
                            String str = rs.getString(k);
                            if (str != null) {
                                str = str.trim();
                            }
                            printString(pw, str);
                            break;
                        }
                        case Types.DECIMAL:
                        case Types.INTEGER:
                        case Types.REAL:
                            printNumber(pw, rs.getObject(k));
                            break;
                        default: {
                            // Other types print through toString, or as "null" for a SQL NULL;
                            // HTML escapes its markup characters.
                            Object value = rs.getObject(k);
                            pw.print(format == FORMAT_HTML ? safeHTMLString(value) : value);
                        }
                    }
                    printSuffix(pw, k);
                }
                printEOL(pw);
            }
            switch (format) {
                case FORMAT_LATEX:
                    pw.print("\\end{tabular}");
                    break;
                case FORMAT_HTML:
                    pw.print("</table>");
                default:
                    break;
            }
        } catch (Exception ex) {
            if (debug > 0) {
                System.out.println("SQL Error: ");
                ex.printStackTrace();
            }
            throw ex;
        }
    }

    // ---------------------------------------------------------------------
    // The following methods know about the formatting procedure
    // ---------------------------------------------------------------------

    /**
     * Print numbers according to the current format
     */
    private void printNumber(PrintWriter pw, Object number) {
        switch (format) {
            default:
                pw.print(number);
                break;
        }
    }

    /**
     * Print strings according to the current format
     */
    private void printString(PrintWriter pw, Object str) {
        // In CSV every text value is wrapped in double quotes, with quotes inside it doubled, so a
        // null prints as "null" inside quotes. HTML escapes markup characters. Other formats print
        // the value bare.
        switch (format) {
            case FORMAT_CSV:
                pw.print("\"" + String.valueOf(str).replace("\"", "\"\"") + "\"");
                break;
            case FORMAT_HTML:
                pw.print(safeHTMLString(str));
                break;
            default:
                pw.print(str);
                break;
        }
    }

    /**
     * The value's text with the characters that are markup in HTML written as entities.
     */
    private static String safeHTMLString(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Print prefixes according to the current format
     */
    private void printPrefix(PrintWriter pw, int k) {
        switch (format) {
            case FORMAT_HTML:
                if (header) {
                    pw.print("    <th>");
                } else {
                    pw.print("    <td>");
                }
                break;
            case FORMAT_COMMA:
            case FORMAT_CSV:
            case FORMAT_TSV:
            case FORMAT_LATEX:
            default:
                break;
        }
    }

    /**
     * Print suffixes according to the current format
     */
    private void printSuffix(PrintWriter pw, int k) {
        switch (format) {
            case FORMAT_HTML:
                if (header) {
                    pw.print("</th>\n");
                } else {
                    pw.print("</td>\n");
                }
                break;
            case FORMAT_COMMA:
            case FORMAT_CSV:
            case FORMAT_TSV:
            case FORMAT_LATEX:
            default:
                break;
        }
    }

    /**
     * Print inter-field separater according to the current format
     */
    private void printSeparator(PrintWriter pw) {
        // Comma serves FORMAT_COMMA, FORMAT_CSV and unknown formats. HTML needs no separator
        // because each cell is its own element.
        switch (format) {
            case FORMAT_LATEX:
                pw.print(" & ");
                break;
            case FORMAT_TSV:
                pw.print("\t");
                break;
            case FORMAT_HTML:
                break;
            default:
                pw.print(",");
        }
    }

    /**
     * Print start-of-line according to the current format
     */
    private void printSOL(PrintWriter pw) {
        // Only HTML opens a row; the other formats start a line with nothing.
        switch (format) {
            case FORMAT_HTML:
                pw.print("  <tr>\n");
                break;
            default:
                break;
        }
    }

    /**
     * Print end-of-line according to the current format
     */
    private void printEOL(PrintWriter pw) {
        switch (format) {
            case FORMAT_LATEX:
                pw.println(" \\\\ ");
                break;
            case FORMAT_HTML:
                pw.print("  </tr>\n");
                break;
            default:
                pw.println("");
        }
    }

    /**
     * Queries one table and prints the result as HTML. Failures are printed, not thrown.
     */
    public static void test() {
        try {
            DBConnection mdbc = new DBConnection("org.postgresql.Driver",
                    "jdbc:postgresql://localhost/usgs",
                    "dbuser", "", debug);
            FormattedResultSet frs = new FormattedResultSet();
            String sql = "SELECT * FROM populatedPlace WHERE stateCode=78";
            ResultSet rs = mdbc.executeQuery(sql);
            frs.setResultSet(rs);
            frs.setFormat(FORMAT_HTML);
            System.out.println("RESULT IS:\n" + frs.getFormattedResultSet());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
