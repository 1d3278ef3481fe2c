/*
 * Runs BuildUSCensus1990 against the local uscensus database from the examples folder and checks
 * its messages and the five tables it fills. The first test drops all five tables beforehand, so
 * the program must create them anew under -integrityConstraints. A second test runs the program
 * from a folder lacking places.txt.
 */
package db.uscensus1990;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildUSCensus1990Test {

    @Test
    void loadsTheFiveTablesIntoAnEmptyDatabase() throws Exception {
        // DROP TABLE IF EXISTS lets this run on a fresh database as well as after an earlier run
        // of either census program.
        update("uscensus", "DROP TABLE IF EXISTS mcd, zip, place, county, state");
        Result r = run(new File(EXAMPLES, "uscensus"), List.of(), "db.uscensus1990.BuildUSCensus1990",
                dbOptions("uscensus", "-integrityConstraints"));
        assertTrue(r.out().contains("Import to zip took "), r.out());
        // A bad row is reported with its text and the load goes on. Some messages give a row
        // number and some do not.
        assertTrue(r.out().contains("Error reading row:\n01 00999 Broken city"), r.out());
        assertTrue(r.out().contains("Error reading row 4:\n01 00093 Broken division"), r.out());
        assertTrue(r.out().contains("Error reading row 2:\n\"01\",\"3600X\""), r.out());
        assertEquals(List.of("1|AL|ALABAMA", "2|AK|ALASKA"), rows("uscensus", "SELECT * FROM state ORDER BY code"));
        // Codes come back without leading zeros, for example state 01 as 1.
        assertEquals(List.of("1|124|Abbeville city|3173|31.567345|-85.256413", "2|3000|Anchorage municipality|226338|61.174250|-149.284329"),
                rows("uscensus", "SELECT stateCode, countyCode, name, population, latitude, longitude FROM place ORDER BY stateCode"));
        assertEquals(List.of("1|1|Autauga County|1545003000", "2|20|Anchorage Borough|1697000000"),
                rows("uscensus", "SELECT stateCode, countyCode, name, landArea FROM county ORDER BY stateCode"));
        assertEquals(List.of("1|1|90|Autaugaville|division|3520", "1|1|91|District 7|district|1200",
                        "1|1|92|Prattville CCD|null|24260", "2|20|95|Anchorage census subarea|census subarea|226338"),
                rows("uscensus", "SELECT stateCode, countyCode, countySubdivisionCode, name, type, population"
                        + " FROM mcd ORDER BY countySubdivisionCode"));
        // Zip longitudes are stored positive, unlike the negative longitudes of place.
        assertEquals(List.of("1|35004|ACMAR|86.51557000|33.58413200|6055", "2|99501|ANCHORAGE|149.87607700|61.21157100|14436"),
                rows("uscensus", "SELECT stateCode, zipCode, zipName, longitude, latitude, population FROM zip ORDER BY zipCode"));
    }

    @Test
    void aMissingFileLeavesItsTableEmptyAndTheOthersLoad(@TempDir Path dir) throws Exception {
        // Only four of the five input files are copied, leaving places.txt out.
        for (String f : List.of("states.txt", "counties.txt", "mcds.txt", "zips.txt")) {
            Files.copy(new File(EXAMPLES, "uscensus/" + f).toPath(), dir.resolve(f));
        }
        Result r = run(dir.toFile(), List.of(), "db.uscensus1990.BuildUSCensus1990", dbOptions("uscensus"));
        // The missing file is reported and its table gets no rows, while the zip table still
        // loads.
        assertTrue(r.out().contains("File places.txt not found\nInserted 0 records into place"), r.out());
        assertEquals(List.of("35004", "99501"), rows("uscensus", "SELECT zipCode FROM zip ORDER BY zipCode"));
    }
}
