/*
 * Runs XMLSQLInterpreter as a separate program on XML scripts. It checks the printed output, the
 * error line for each failing element and the closing tallies of done and failed updates and
 * queries. The example script runs after BuildUSGS has reloaded the usgs database. The other
 * scripts are written into a temporary folder and refer to the examples' xmlsql.dtd by its file
 * URI.
 */
package db.lib;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLSQLInterpreterTest {

    /**
     * Each test gets a fresh folder, which is also the interpreter's working directory, so files
     * it writes, such as visits.tex, land there.
     */
    @TempDir
    Path dir;

    @Test
    void runsTheExampleScript() throws Exception {
        run(new File(EXAMPLES, "usgs"), List.of(), "db.usgs.BuildUSGS", dbOptions("usgs", "-integrityConstraints"));
        Result r = run(dir.toFile(), List.of(), "db.lib.XMLSQLInterpreter",
                new File(EXAMPLES, "usgs.xml").getPath());
        assertEquals(0, r.status());
        // Updates and queries are numbered separately, each kind counting from 1, so update(4) and
        // query(4) name the fourth of each kind.
        assertEquals("XML parsed correctly\n"
                + "Error in update(4):\n"          // depends_on a label that never ran
                + "Error in update(5):\n"          // precluded_by a label that ran
                + "place,statecode\n\"Charlotte Amalie\",78\n\"Christiansted\",78\n"
                + "place\tabbr\nCharlotte Amalie\tVI\nChristiansted\tVI\nLos Angeles\tCA\n"
                + "Error in query(4):broken\n"
                + "Cannot invoke \"java.sql.ResultSet.getMetaData()\" because \"rset\" is null\n"
                + "Updates: 4 done, 3 failed\n"
                + "Queries: 3 done, 2 failed\n", r.out());    // and one that depends on the broken one
        // The file holds only the rows, with no begin or end of a tabular environment around them.
        assertEquals("place & statecode \\\\ \nCharlotte Amalie & 78 \\\\ \nChristiansted & 78 \\\\ \n"
                + "Los Angeles & 6 \\\\ \n", Files.readString(dir.resolve("visits.tex")));
        DBConnection dc = new DBConnection(dbOptions("usgs"));
        // getTables finding no visit table shows that the script leaves no such table behind.
        assertFalse(dc.getTables("visit").next());
        dc.close();
    }

    @Test
    void formatsHoldForTheirElementAndSkippedUpdatesSendNothing() throws Exception {
        Path script = dir.resolve("formats.xml");
        // The script sets driver, url and user as attributes of the root element instead of on the
        // command line.
        Files.writeString(script, "<!DOCTYPE xmlsql SYSTEM \"" + new File(EXAMPLES, "xmlsql.dtd").toURI() + "\">\n"
                + "<xmlsql driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://localhost/usgs\" user=\"dbuser\">\n"
                + "<query format=\"tsv\" rowcount=\"1\">SELECT 'CA' AS abbr, 6 AS code</query>\n"
                + "<query><![CDATA[SELECT 'CA' AS abbr, 6 AS code WHERE 1 < 2]]></query>\n"
                + "<query format=\"csv\">SELECT 'say \"hi\"' AS q</query>\n"
                + "<update depends_on=\"never\">DELETE FROM nowhere</update>\n</xmlsql>\n");
        // At -debug 10 each update sent is echoed. The missing "Executing SQL Update" line
        // therefore shows that the update skipped by its depends_on sent nothing.
        Result r = run(dir.toFile(), List.of(), "db.lib.XMLSQLInterpreter", "-debug", "10", script.toString());
        assertTrue(r.out().contains("abbr\tcode\nCA\t6\n"), r.out());
        // The second query has no format attribute and falls back to comma output, not the tsv of
        // the query before it. Its echoed SQL is the CDATA text.
        assertTrue(r.out().contains("WHERE 1 < 2\nabbr,code\nCA,6\n"), r.out());
        assertTrue(r.out().contains("q\n\"say \"\"hi\"\"\"\n"), r.out());
        assertFalse(r.out().contains("Executing SQL Update"), r.out());
        // The skipped update counts as failed, giving 0 done and 1 failed.
        assertTrue(r.out().endsWith("Error in update(1):\nUpdates: 0 done, 1 failed\nQueries: 3 done, 0 failed\n"), r.out());
    }

    @Test
    void aScriptThatBreaksTheDtdEndsWithTheErrorSummary() throws Exception {
        Path script = dir.resolve("bad.xml");
        Files.writeString(script, "<!DOCTYPE xmlsql SYSTEM \"" + new File(EXAMPLES, "xmlsql.dtd").toURI()
                + "\">\n<xmlsql><select/></xmlsql>\n");
        Result r = run(dir.toFile(), List.of(), "db.lib.XMLSQLInterpreter", script.toString());
        // Status 1 and the summary as the last line show that a DTD violation ends the run.
        assertEquals(1, r.status());
        assertTrue(r.out().contains("Element type \"select\" must be declared."), r.out());
        assertTrue(r.out().endsWith("XML file contained 2 errors and 0 warnings\n"), r.out());
    }
}
