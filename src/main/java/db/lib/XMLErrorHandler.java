/*
 * SAX handler that prints each parse event and each reported problem to one stream, while counting
 * errors and warnings. Problems go through reportProblem, which shares the uri field so that a
 * file name is printed only when the location changes. After parsing, a caller uses exitIfErrors
 * to print the counts and end the program if any error was counted.
 */
package db.lib;

import java.io.PrintStream;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX handler that reports XML parse problems and events.
 */
class XMLErrorHandler extends HandlerBase {
    private int errorCount = 0;
    private int warningCount = 0;
    private String uri = null;
    /**
     * Set by the one-argument constructor; the no-argument constructor keeps System.out.
     */
    private PrintStream output = System.out;

    /**
     * Constructor that allows us to redirect output.
     */
    XMLErrorHandler(PrintStream output) {
        this.output = output;
    }

    /**
     * Constructor with no arguments uses System.out.
     */
    XMLErrorHandler() {
    }

    /**
     * Utility routine to generate prefix for messages.
     */
    private String sax(String str) {
        return "XML " + str + ": ";
    }

    /**
     * Report a problem
     */
    private void reportProblem(SAXParseException ex, String type) {
        String u = ex.getSystemId();
        // The comparison handles null on both sides. A "File:" line is printed for the first
        // problem with a non-null system id and again whenever the id changes, so three problems
        // in one file print it once.
        if (u == null ? uri != null : !u.equals(uri)) {
            output.println("File: " + u);
            uri = u;
        }
        output.println("XML " + type + " on line " + ex.getLineNumber() + ": " + ex.getMessage());
    }

    /**
     * Call System.exit if there are any errors.
     */
    public void exitIfErrors() {
        // The summary uses plural forms, so 1 error and 2 warnings print as "1 error and 2
        // warnings".
        if (errorCount > 0 || warningCount > 0) {
            output.println("XML file contained " + errorCount + " error" + (errorCount == 1 ? "" : "s") +
                    " and " + warningCount + " warning" + (warningCount == 1 ? "" : "s"));
        }
        // Warnings alone never end the program. Fatal errors are not counted either, so they alone
        // do not cause the exit.
        if (errorCount > 0) {
            System.exit(1);
        }
    }

    /**
     * Report a SAXParseException as an error and increment errorCount.
     */
    public void error(SAXParseException ex) {
        reportProblem(ex, "Error");
        errorCount++;
    }

    /**
     * Report a SAXParseException as an fatal error.
     * Currently we do not exit the program or disconnect.
     */
    public void fatalError(SAXParseException ex) {
        // Unlike error and warning, no counter is increased here.
        reportProblem(ex, "Fatal Error");
    }

    /**
     * Report a SAXParseException as an warning and increment warningCount.
     */
    public void warning(SAXParseException ex) {
        reportProblem(ex, "Warning");
        warningCount++;
    }

    public void characters(char[] ch, int start, int length) {
        // Only the slice of ch from start, length characters long, is turned into text.
        String str = sax("Characters") + "ch=" + new String(ch, start, length) +
                " start=" + start + ", length=" + length;
        output.println(str);
    }

    public void endDocument() {
        output.println(sax("End Document"));
    }

    public void endElement(String name) {
        output.println(sax("End Element") + name);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        output.println(sax("Ignorable White Space") +
                "start=" + start + ", length=" + length);
    }

    public void notationDecl(String name, String publicId, String systemId) {
        output.println(sax("Notation Declaration") + "name=" + name +
                ", publicId=" + publicId + ", systemId=" + systemId);
    }

    public void processingInstruction(String target, String data) {
        output.println(sax("Processing Intrstruction") +
                "target=" + target + ", data=" + data);
    }

    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException {
        output.println(sax("Processing Intrstruction") +
                "publicId=" + publicId + ", systemId=" + systemId);
        // The base class result is returned, so entity resolution itself is unchanged; only the
        // printed line is added.
        return super.resolveEntity(publicId, systemId);
    }

    public void setDocumentLocator(Locator locator) {
        output.println(sax("Locator") + locator);
    }

    public void startDocument() {
        output.println(sax("Start Document"));
    }

    public void startElement(String name, AttributeList atts) {
        output.println(sax("Start Element") + name);
        // Each attribute is printed with its index, name, type and value.
        for (int i = 0; i < atts.getLength(); i++) {
            output.println("   Attribute[" + i + "]: " +
                    "name=" + atts.getName(i) +
                    ", type=" + atts.getType(i) +
                    ", value=" + atts.getValue(i));
        }
    }

    /**
     * Unparsed entity declarations are accepted without printing anything.
     */
    public void unparsedEntityDecl(String name, String publicId,
                                   String systemId, String notationName) {
    }
}
