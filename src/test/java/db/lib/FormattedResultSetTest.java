/*
 * Loads the usgs example data once with BuildUSGS, then checks FormattedResultSet output in each
 * of its formats against a PostgreSQL query on the state table. format() opens a connection and
 * formats an ordered query between a first and a last row. It closes the connection only after the
 * string has been read. The tests also cover the class's own main, the escaping of markup and
 * quotes, and that a closed result set raises SQLException.
 */
package db.lib;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormattedResultSetTest {

    @BeforeAll
    static void loadUSGS() throws Exception {
        run(new File(EXAMPLES, "usgs"), List.of(), "db.usgs.BuildUSGS", dbOptions("usgs", "-integrityConstraints"));
    }

    @Test
    void mainPrintsThePlacesOfState78AsHtml() throws Exception {
        Result r = run(EXAMPLES, List.of(), "db.lib.FormattedResultSet");
        // Everything printed before the RESULT IS marker is dropped, so only the table itself is
        // checked.
        String html = r.out().substring(r.out().indexOf("RESULT IS:\n<table>\n"));
        // Splitting on <tr> yields one more piece than there are rows. One header row plus the two
        // places of state 78 gives 3.
        assertEquals(3, html.split("<tr>").length - 1, r.out());
        assertTrue(html.contains("  <tr>\n    <td>Charlotte Amalie</td>\n    <td>ppl</td>\n"), html);
        assertTrue(html.contains("  <tr>\n    <td>Christiansted</td>\n"), html);
        assertTrue(html.contains("    <th>cellname</th>\n    <th>placeid</th>\n  </tr>\n"), html);
        assertTrue(html.endsWith("</table>\n"), html);
        assertFalse(html.contains("Los Angeles"), html);
    }

    private static String format(int format, int first, int last) throws Exception {
        DBConnection dc = new DBConnection(dbOptions("usgs"));
        FormattedResultSet frs = new FormattedResultSet(dc.executeQuery(
                "SELECT abbr, code FROM state ORDER BY code"), format);
        frs.setFirstRow(first);
        frs.setLastRow(last);
        String s = frs.getFormattedResultSet();
        dc.close();
        return s;
    }

    @Test
    void writesEachFormat() throws Exception {
        assertEquals("abbr,code\nCA,6\nNY,36\nVI,78\n", format(FormattedResultSet.FORMAT_COMMA, 1, -1));
        // CSV quotes only the text column, and the integer code stays bare.
        assertEquals("abbr,code\n\"CA\",6\n\"NY\",36\n\"VI\",78\n", format(FormattedResultSet.FORMAT_CSV, 1, -1));
        assertEquals("abbr\tcode\nCA\t6\nNY\t36\nVI\t78\n", format(FormattedResultSet.FORMAT_TSV, 1, -1));
        // LaTeX and HTML end without a newline, unlike the three delimited formats. LaTeX writes
        // one l column for each result column.
        assertEquals("\\begin{tabular}{ll}\nabbr & code \\\\ \nCA & 6 \\\\ \nNY & 36 \\\\ \nVI & 78 \\\\ \n\\end{tabular}",
                format(FormattedResultSet.FORMAT_LATEX, 1, -1));
        // With first 2 and last 3 only NY appears, so rows are counted from 1 and the last row
        // itself is not printed. A last row of -1 runs to the end.
        assertEquals("<table>\n  <tr>\n    <th>abbr</th>\n    <th>code</th>\n  </tr>\n"
                + "  <tr>\n    <td>NY</td>\n    <td>36</td>\n  </tr>\n</table>",
                format(FormattedResultSet.FORMAT_HTML, 2, 3));
        assertEquals("abbr,code\nNY,36\nVI,78\n", format(FormattedResultSet.FORMAT_COMMA, 2, -1));
    }

    @Test
    void escapesMarkupAndQuotesAndThrowsDatabaseErrors() throws Exception {
        DBConnection dc = new DBConnection(dbOptions("usgs"));
        String sql = "SELECT 'a<b> & \"c\"' AS t, CAST('[\"<i>\"]' AS json) AS j";
        FormattedResultSet frs = new FormattedResultSet(dc.executeQuery(sql), FormattedResultSet.FORMAT_HTML);
        // HTML escapes <, > and & in both the text and the json column but leaves double quotes as
        // they are.
        assertTrue(frs.getFormattedResultSet().contains("<td>a&lt;b&gt; &amp; \"c\"</td>\n    <td>[\"&lt;i&gt;\"]</td>"));
        frs.setFormat(FormattedResultSet.FORMAT_CSV);
        // Formatting the same object again as CSV doubles the embedded quotes of the text column,
        // while the json column stays unquoted.
        assertEquals("t,j\n\"a<b> & \"\"c\"\"\",[\"<i>\"]\n", frs.getFormattedResultSet());
        ResultSet closed = dc.executeQuery(sql);
        closed.close();
        // Formatting a closed result set passes the SQLException on instead of returning text.
        assertThrows(SQLException.class, () -> new FormattedResultSet(closed, FormattedResultSet.FORMAT_CSV).getFormattedResultSet());
        dc.close();
    }
}
