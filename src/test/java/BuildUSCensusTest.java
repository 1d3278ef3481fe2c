/*
 * Runs the BuildUSCensus program in its own JVM from the examples/uscensus folder, then reads back
 * each of its five tables over JDBC. It checks both the printed insert and reject counts and the
 * stored rows. The sybase.url system property goes before the class name and points the program at
 * the local uscensus PostgreSQL database.
 */
import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;

class BuildUSCensusTest {

    @Test
    void loadsTheFiveTablesThroughTheSybaseStandIn() throws Exception {
        // The JVM argument list carries -Dsybase.url and no DBConnection options follow the class
        // name, so the database URL reaches the program only as that system property.
        Result r = run(new File(EXAMPLES, "uscensus"), List.of("-Dsybase.url=jdbc:postgresql://localhost/uscensus"),
                "BuildUSCensus");
        // an empty zip field keeps its column, a short zip line is rejected, and mcd still loads
        assertTrue(r.out().contains("Inserted 3 records into zip, and rejected 2 records"), r.out());
        assertTrue(r.out().contains("Inserted 4 records into mcd, and rejected 1 records"), r.out());
        assertEquals(List.of("1|AL|ALABAMA", "2|AK|ALASKA"), rows("uscensus", "SELECT * FROM state ORDER BY stateCode"));
        assertEquals(List.of("1|1|Autauga County|AL", "2|20|Anchorage Borough|AK"),
                rows("uscensus", "SELECT stateCode, countyCode, name, stateAbbr FROM county ORDER BY stateCode"));
        assertEquals(List.of("1|124|Abbeville city|AL|31.567345", "2|3000|Anchorage municipality|AK|61.174250"),
                rows("uscensus", "SELECT stateCode, placeCode, name, stateAbbr, latitude FROM place ORDER BY stateCode"));
        // rows() trims every value, so the third zip, whose name is empty, ends in a bare trailing
        // bar rather than the word null.
        assertEquals(List.of("35004|AL|ACMAR", "99501|AK|ANCHORAGE", "99502|AK|"),
                rows("uscensus", "SELECT zipCode, stateAbbr, zipName FROM zip ORDER BY zipCode"));
        // rows() appends a null column as the word null, which is why Prattville CCD reads null in
        // the type column.
        assertEquals(List.of("90|Autaugaville|division|AL", "91|District 7|district|AL", "92|Prattville CCD|null|AL",
                        "95|Anchorage census subarea|census subarea|AK"),
                rows("uscensus", "SELECT countySubdivisionCode, name, type, stateAbbr FROM mcd ORDER BY countySubdivisionCode"));
    }
}
