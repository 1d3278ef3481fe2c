/*
 * Drives XMLTool both as a command-line program with -noUI and through its Swing window. It checks
 * XSLT translation, validation by DTD or XML Schema, the formatter exports, saving and starting a
 * new buffer. Command runs happen in a temporary folder, while the XML, XSLT and schema files come
 * from examples. books() writes changed copies of books.xml next to a copy of books.dtd. The
 * window test finds buttons and menu items by their text, clicks them on the event thread and
 * polls the chatter area for the messages the actions write.
 */
package db.tools;

import static db.lib.ProgramRunner.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLToolTest {

    /**
     * The expected translation of books.xml by books.xsl, one line per book.
     */
    static final String BOOKS = "b1: Gazetteer of Places by Census Bureau\nb2: Names & Features by USGS\n";
    static final String XML = new File(EXAMPLES, "books.xml").getPath();
    static final String XSL = new File(EXAMPLES, "books.xsl").getPath();
    static final String XSD = new File(EXAMPLES, "books.xsd").getPath();

    @TempDir
    Path dir;

    /** A copy of books.xml, with one change, beside books.dtd in the temporary folder. */
    String books(String from, String to) throws Exception {
        // The DTD is copied next to the changed file so that a DTD parse of the copy can find it.
        // REPLACE_EXISTING lets books() run twice in one test.
        Files.copy(new File(EXAMPLES, "books.dtd").toPath(), dir.resolve("books.dtd"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path p = dir.resolve("changed.xml");
        Files.writeString(p, Files.readString(Path.of(XML)).replace(from, to));
        return p.toString();
    }

    Result tool(String... args) throws Exception {
        return run(dir.toFile(), List.of(), "db.tools.XMLTool", args);
    }

    @Test
    void noUITranslatesWhatParses() throws Exception {
        // started in another folder than the XML file and its DTD
        Result r = tool("-noUI", "-xml", XML, "-xslt", XSL, "-output", "out.txt");
        // The translation is echoed between the completion message and the save message, with a
        // blank line after it.
        assertEquals("Translation completed\n" + BOOKS + "\nSaving file out.txt\n", r.out());
        assertEquals(BOOKS, Files.readString(dir.resolve("out.txt")));
        // Without -output the translation is only printed.
        assertTrue(tool("-noUI", "-xmlschema", "-schema", XSD, "-xml", XML, "-xslt", XSL).out().endsWith(BOOKS + "\n"));

        String noAuthor = books("<author>USGS</author>", "");
        r = tool("-noUI", "-dtd", "-xml", noAuthor, "-xslt", XSL);
        assertEquals(1, r.status());
        assertEquals("Execution failed because XML could not be parsed\n", r.out());
        // With -novalidation the copy that lacks its author still translates, leaving the author
        // empty.
        assertTrue(tool("-noUI", "-novalidation", "-xml", noAuthor, "-xslt", XSL).out().contains("b2: Names & Features by \n"));

        // a valid year for the DTD, not for the XML Schema
        String wordYear = books("1990", "nineteen");
        // With no mode flag the copy passes, as under the DTD, while -xmlschema rejects it with
        // status 1.
        assertEquals(0, tool("-noUI", "-xml", wordYear, "-xslt", XSL).status());
        r = tool("-noUI", "-xmlschema", "-schema", XSD, "-xml", wordYear, "-xslt", XSL);
        assertEquals(1, r.status());
        assertEquals("Execution failed because XML could not be parsed\n", r.out());

        Files.writeString(dir.resolve("bad.xsl"), Files.readString(Path.of(XSL)).replace("</xsl:template>", ""));
        r = tool("-noUI", "-xml", XML, "-xslt", dir.resolve("bad.xsl").toString(), "-output", "out.txt");
        assertEquals(1, r.status());
        assertTrue(r.out().contains("Execution error:") && !r.out().contains("Translation completed"), r.out());
        // out.txt still holds the earlier translation, so the failed run did not replace it.
        assertEquals(BOOKS, Files.readString(dir.resolve("out.txt")));
    }

    /**
     * Depth-first search for the first component of the given type whose button text matches, or
     * of the type alone when text is null. Menus are searched through getMenuComponents, because a
     * JMenu keeps its items in its popup rather than as ordinary children.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            T found = k instanceof Container ? find((Container) k, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(Container c, String text) throws Exception {
        // invokeAndWait runs the click on the event thread and returns only after the action
        // handler has returned.
        SwingUtilities.invokeAndWait(() -> find(c, AbstractButton.class, text).doClick());
    }

    static void waitFor(XMLTool tool, String text) throws Exception {
        // Polls every 100 ms for at most about ten seconds, because an action's message may arrive
        // later. The final assert then shows the chatter text if the message never came.
        for (int i = 0; i < 100 && !tool.chatter.getText().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(tool.chatter.getText().contains(text), tool.chatter.getText());
    }

    /** The text of a buffer, shown by choosing it in the view box. */
    static String view(XMLTool tool, int index) throws Exception {
        // The view box is the first combo box in the content pane. As this test uses it, index 0
        // shows the XML buffer, 1 the translation and 4 the export result.
        SwingUtilities.invokeAndWait(() -> find(tool.getContentPane(), JComboBox.class, null).setSelectedIndex(index));
        return tool.text.text.getText();
    }

    @Test
    void windowRunsEachAction() throws Exception {
        String xml = books("Census Bureau", "The Census Bureau");
        XMLTool tool = new XMLTool();
        // The buffers are loaded directly, without the Open menu, before FrameUI builds the window
        // around the tool.
        tool.XML.open(xml);
        tool.XSLT.open(XSL);
        XMLTool.FrameUI frame = new XMLTool.FrameUI(tool);
        try {
            Container pane = tool.getContentPane();
            JMenuBar menus = tool.getJMenuBar();
            click(pane, "Parse XML");
            waitFor(tool, "XML file contained 0 errors and 0 warnings");

            click(pane, "Translate XML");
            waitFor(tool, "Translation completed");
            // The copy renamed Census Bureau to The Census Bureau, so the output shows the
            // buffer's file was translated, not the example.
            assertEquals(BOOKS.replace("by Census", "by The Census"), view(tool, 1));

            String[][] exports = {{"XML formatted in LaTeX", "\\begin{xml}{books}{}"},
                    {"XML indented in plain text", "  ELEMENT books\n    TEXT \n  \n    ELEMENT book\n      ATTRIBUTE id=b1\n"},
                    {"XML edge schema in LaTeX", "id & pid & cord & type & name & value \\\\"},
                    {"XML element schema in LaTeX", "c}{book}\\\\\n\\rowcolor{header}\nid&pid&ord&year\\\\\n\\rowcolor{oddrow}\nb1 & 1 & 1 & 1990"}};
            // Each export is chosen in the menu and run with the XML buffer showing, then its
            // result is read from view 4.
            for (String[] export : exports) {
                view(tool, 0);
                click(menus, export[0]);
                click(menus, "Export");
                assertTrue(tool.chatter.getText().startsWith("Export complete"), tool.chatter.getText());
                assertTrue(view(tool, 4).contains(export[1]), export[0] + ":\n" + view(tool, 4));
            }

            view(tool, 0);
            SwingUtilities.invokeAndWait(() -> tool.text.text.setText("<books/>\n"));
            click(menus, "Save");
            // Save writes the shown XML buffer back to the file it was opened from.
            assertEquals("<books/>\n", Files.readString(Path.of(xml)));
            click(menus, "New");
            assertEquals("", tool.text.text.getText());
            // New empties the text and clears the buffer's file name.
            assertNull(tool.XML.getFileName());
        } finally {
            // The frame is disposed even after a failed assertion, so no window is left open.
            frame.dispose();
        }
    }
}
