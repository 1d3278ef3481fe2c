/*
 * Feeds SAX parse problems to XMLErrorHandler and checks its count and text lines, and describes a
 * URILineError of an unknown type. The problems are listed in the order reported, with the summary
 * last.
 */
package db.tools;

import static org.junit.jupiter.api.Assertions.*;

import db.lib.URILineError;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class XMLErrorHandlerTest {

    static SAXParseException problem(String message, int line) {
        return new SAXParseException(message, null, "a.xml", line, 1);
    }

    @Test
    void listsEachProblemThenTheSummary() {
        XMLErrorHandler eh = new XMLErrorHandler();
        // With no problems the list holds only the summary line.
        assertArrayEquals(new String[]{"XML file contained 0 errors and 0 warnings"}, eh.getProblemListText());
        eh.warning(problem("odd", 1));
        eh.error(problem("wrong", 2));
        eh.fatalError(problem("broken", 3));
        assertEquals(3, eh.getProblemCount());
        // The fatal error counts among the errors, and warning has no s for a count of one.
        assertArrayEquals(new String[]{"File(a.xml)warning on line 1:odd", "File(a.xml)error on line 2:wrong",
                "File(a.xml)fatal error on line 3:broken", "XML file contained 2 errors and 1 warning"},
                eh.getProblemListText());
    }

    @Test
    void describesAnUnknownProblemType() {
        // A type code outside the known ones, here 7, is described as unknown problem.
        assertEquals("File(null)unknown problem on line 0:x", new URILineError(null, 0, 7, "x").getDescription());
    }
}
