/*
 * Checks DBConnection against a local PostgreSQL usgs database. It covers which constraints its
 * options let be added, how a debug level that is not a number stops a program, and that finishing
 * an insert closes the prepared statement. The helper added() builds a one-column table and asks
 * for both a key and a check constraint. It then probes which ones were applied by attempting
 * inserts that only a constraint would reject.
 */
package db.lib;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBConnectionTest {

    /**
     * Returns true when inserting id into option_check throws, so a rejected row marks a
     * constraint that was really added.
     */
    private static boolean rejects(DBConnection dc, String id) {
        try {
            dc.prepareInsert("option_check", "(?)");
            dc.setInsertInt(1, id);
            dc.executeInsert();
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Which of a key ("key") and an extra constraint ("extra") the options let be added. */
    private static String added(String... flags) throws Exception {
        DBConnection dc = new DBConnection(dbOptions("usgs", flags));
        assertTrue(dc.isConnected());
        dc.createTable("option_check", "id INT");
        dc.addConstraint("option_check", "option_check_PK PRIMARY KEY (id)");
        dc.addExtraConstraint("option_check", "option_check_positive CHECK (id > 0)");
        assertFalse(rejects(dc, "1"));
        // A second insert of 1 fails only if the primary key exists, and an insert of -1 fails
        // only if the check exists. With both added the result is "key extra", and trim() removes
        // the trailing space when only the key was added.
        String added = (rejects(dc, "1") ? "key " : "") + (rejects(dc, "-1") ? "extra" : "");
        dc.executeUpdate("DROP TABLE option_check");
        dc.close();
        return added.trim();
    }

    @Test
    void constraintsAreAddedOnlyWithTheirOptions() throws Exception {
        assertEquals("", added());
        assertEquals("", added("-extraConstraints"));
        // A numeric -debug level mixed in among the flags does not change which constraints are
        // added.
        assertEquals("key", added("-integrityConstraints", "-debug", "0"));
        assertEquals("key extra", added("-integrityConstraints", "-extraConstraints"));
    }

    @Test
    void aDebugLevelThatIsNoNumberStopsTheProgram(@TempDir Path dir) throws Exception {
        Result r = run(dir.toFile(), List.of(), "db.usgs.BuildUSGS", dbOptions("usgs", "-debug", "x"));
        // Exit status 10, followed by the options listing, shows that the program stops on the bad
        // level instead of building anything.
        assertEquals(10, r.status());
        assertTrue(r.out().startsWith("Must supply an integer as the debug level\nOptions:\n"), r.out());
    }

    @Test
    void finishInsertClosesItsStatement() throws Exception {
        DBConnection dc = new DBConnection(dbOptions("usgs"));
        PreparedStatement ps = dc.prepareInsert("state", "(?,?,?)");
        dc.finishInsert();
        assertTrue(ps.isClosed());
        dc.close();
    }
}
