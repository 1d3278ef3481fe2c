/*
 * Runs db.usgs.BuildUSGS as a separate program on example text files, then checks its printed load
 * summary and reads the loaded tables back through rows, which joins each row's columns with "|".
 * The usgs database is shared by the load tests, so what one run leaves behind can show up in the
 * next. The last two tests call the coordinate converter and CSVTokeniser directly.
 */
package db.usgs;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import db.lib.CSVTokeniser;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildUSGSTest {

    @Test
    void loadsTheThreeTablesIntoAnEmptyDatabase() throws Exception {
        // Removes tables left by earlier runs, so the counts and rows checked below come only from
        // this load.
        update("usgs", "DROP TABLE IF EXISTS populatedPlace, feature, state");
        Result r = run(new File(EXAMPLES, "usgs"), List.of(), "db.usgs.BuildUSGS",
                dbOptions("usgs", "-integrityConstraints"));
        assertTrue(r.out().contains("Inserted 3 records into state, and rejected 0 records"), r.out());
        // A malformed row is reported with its row number and text, and loading goes on.
        assertTrue(r.out().contains("Error reading row 5:\nBroken line"), r.out());
        // Of five populated places, Brooklyn and the one in state 99 are rejected, leaving 3.
        assertTrue(r.out().contains("Inserted 3 records into populatedPlace, and rejected 2 records"), r.out());
        assertEquals(List.of("6|CA|CALIFORNIA", "36|NY|NEW YORK", "78|VI|VIRGIN ISLANDS"),
                rows("usgs", "SELECT * FROM state ORDER BY code"));
        // Crown Mountain's coordinates load as null rather than failing the row.
        assertEquals(List.of("Mount Whitney|summit|Inyo|36.5786|-118.2922|14495|1",
                        "Los Angeles Plaza|locale|Los Angeles|34.0569|-118.2925|289|2",
                        "Bowling Green|park|New York|40.7042|-74.0133|10|3",
                        "Crown Mountain|summit|St. Thomas|null|null|1556|4"),
                rows("usgs", "SELECT name, type, county, latitude, longitude, elevation, featureID"
                        + " FROM feature ORDER BY featureID"));
        // Brooklyn's population is not a number and state 99 is unknown: both are rejected
        assertEquals(List.of("1|Charlotte Amalie|78|30|30|null|Charlotte Amalie",
                        "2|Christiansted|78|10|null|null|Christiansted",
                        "3|Los Angeles|6|37|89|incorporated|Los Angeles, Hollywood"),
                rows("usgs", "SELECT placeID, name, stateCode, countyCode, elevation, federalStatus,"
                        + " cellName FROM populatedPlace ORDER BY placeID"));
    }

    @Test
    void aMissingFileLeavesItsTableEmptyAndTheOthersLoad(@TempDir Path dir) throws Exception {
        // features.txt is left out on purpose, so only its table should stay empty.
        for (String f : List.of("states.txt", "populated_places.txt")) {
            Files.copy(new File(EXAMPLES, "usgs/" + f).toPath(), dir.resolve(f));
        }
        Result r = run(dir.toFile(), List.of(), "db.usgs.BuildUSGS", dbOptions("usgs"));
        assertTrue(r.out().contains("File features.txt not found\nInserted 0 records into feature"), r.out());
        // Without -integrityConstraints only Brooklyn is rejected, so the state 99 place loads
        // too: 4 inserted, 1 rejected.
        assertTrue(r.out().contains("Inserted 4 records into populatedPlace, and rejected 1 records"), r.out());
    }

    @Test
    void latLongTakesTheSignOfItsDirection() throws Exception {
        // DDDMMSS plus direction: 040°30'15" gives 40 + 30/60 + 15/3600 = 40.504167.
        assertEquals(40.504167, BuildUSGS.addSDPtoUSGSLatLong("0403015N"), 1e-6);
        assertEquals(-40.504167, BuildUSGS.addSDPtoUSGSLatLong("0403015S"), 1e-6);
        // 118 + 17/60 + 33/3600 = 118.2925, made negative for W.
        assertEquals(-118.2925, BuildUSGS.addSDPtoUSGSLatLong("1181733W"), 1e-6);
        assertEquals(118.2925, BuildUSGS.addSDPtoUSGSLatLong(" 1181733E"), 1e-6);
        // Blank and too-short fields both throw instead of yielding a number.
        assertThrows(DBNullValueException.class, () -> BuildUSGS.addSDPtoUSGSLatLong("        "));
        assertThrows(DBNullValueException.class, () -> BuildUSGS.addSDPtoUSGSLatLong("12W"));
    }

    private static List<String> tokens(String line) {
        CSVTokeniser tk = new CSVTokeniser(line);
        List<String> tokens = new ArrayList<>();
        // getNextToken returns null once the line is used up.
        for (String t; (t = tk.getNextToken()) != null; ) {
            tokens.add(t);
        }
        return tokens;
    }

    @Test
    void csvTokeniserKeepsQuotedCommasAndEmptyFields() {
        // Quotes are stripped and a comma inside them stays in the token; "" and an empty gap each
        // give an empty token.
        assertEquals(List.of("a", "c,d", "", "", "g"), tokens("a,\"c,d\",\"\",,g"));
        assertEquals(List.of("", "a"), tokens(",a"));
        assertEquals(List.of("a", "", "b"), tokens("a,,b"));
        assertEquals(List.of("last"), tokens("\"last\""));
        // An empty line yields no tokens at all, while ",a" yields a leading empty one.
        assertEquals(List.of(), tokens(""));
    }
}
