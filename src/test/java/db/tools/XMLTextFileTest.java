/*
 * Checks XMLTextFile, an editable text buffer tied to a file name. It covers opening and saving,
 * the altered flag, the parse status text and validation in each schema mode. open() loads an
 * example file through a buffer whose filter takes xml files. parse and getDocument take the mode,
 * an optional second buffer holding an XML Schema and two flags. They leave their problems in the
 * buffer's XMLErrorHandler, whose count each new parse replaces.
 */
package db.tools;

import static db.lib.ProgramRunner.EXAMPLES;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLTextFileTest {

    static XMLTextFile open(String name) throws Exception {
        XMLTextFile f = new XMLTextFile("Files", new String[]{"xml"});
        f.open(new File(EXAMPLES, name).getPath());
        return f;
    }

    static int problems(XMLTextFile f) {
        return f.getXMLErrorHandler().getProblemCount();
    }

    @Test
    void openSaveAndTheParseStatus(@TempDir Path dir) throws Exception {
        String books = new File(EXAMPLES, "books.xml").toPath().toRealPath().toString();
        XMLTextFile f = open("books.xml");
        // Every open descriptor of this JVM is listed under /proc/self/fd, so none may still point
        // at books.xml once open returns. A descriptor that vanishes while being read is ignored.
        for (File fd : new File("/proc/self/fd").listFiles()) {    // the file is closed again
            String target = "";
            try { target = Files.readSymbolicLink(fd.toPath()).toString(); } catch (java.io.IOException gone) { }
            assertNotEquals(books, target);
        }
        assertEquals(Files.readString(new File(EXAMPLES, "books.xml").toPath()), f.getText());
        assertFalse(f.altered());
        // The status text follows the last parse: unchecked before any parse, contains errors
        // after a failed one and checked after a clean one.
        assertEquals("unchecked", f.getParseStatusText());
        f.setText("<a/>");
        assertFalse(f.parse(XMLTextFile.DTD_SCHEMA, null, true, true));    // no DTD to validate with
        assertEquals("contains errors", f.getParseStatusText());
        assertTrue(f.parse(XMLTextFile.NO_SCHEMA, null, true, false));
        assertEquals("checked", f.getParseStatusText());
        // save writes to whatever file name is set and clears altered. With no name set it returns
        // false.
        f.setFileName(dir.resolve("a.xml").toString());
        assertTrue(f.save());
        assertEquals("<a/>", Files.readString(dir.resolve("a.xml")));
        assertFalse(f.altered());
        f.setFileName(null);
        assertFalse(f.save());
    }

    @Test
    void theEditorsSaveListenerShowsTheSavedState(@TempDir Path dir) throws Exception {
        XMLTextFile f = open("books.xml");
        f.setFileName(dir.resolve("a.xml").toString());
        XMLTextFileEditor editor = new XMLTextFileEditor(f);
        editor.text.setText("<a/>");
        // Changing the editor's text area sets altered before any save.
        assertTrue(editor.altered);
        new XMLTextFileEditorSaveListener(editor).actionPerformed(null);
        assertFalse(editor.altered);
        assertEquals("<a/>", Files.readString(dir.resolve("a.xml")));
    }

    @Test
    void parseValidatesAgainstTheDtdBesideTheFileOrTheSchemaBuffer() throws Exception {
        XMLTextFile xml = open("books.xml");
        XMLTextFile xsd = open("books.xsd");
        assertTrue(xml.parse(XMLTextFile.DTD_SCHEMA, xsd, true, true));
        assertTrue(xml.parse(XMLTextFile.XML_SCHEMA, xsd, true, true));
        xml.setText(xml.getText().replace("1990", "nineteen"));
        // DTD mode ignores the schema buffer, so the word year passes there but fails against the
        // XML Schema.
        assertTrue(xml.parse(XMLTextFile.DTD_SCHEMA, xsd, true, true));
        assertFalse(xml.parse(XMLTextFile.XML_SCHEMA, xsd, true, true));
        // The first problem names the opened file by its file: URI, together with the line of the
        // bad year.
        assertTrue(xml.getXMLErrorHandler().getProblemListText()[0]
                .matches("File\\(file:.*/examples/books.xml\\)error on line 4:.*nineteen.*"));
    }

    @Test
    void getDocumentUsesOnlyTheSchemaOfItsMode() throws Exception {
        XMLTextFile xml = open("books.xml");
        XMLTextFile xsd = open("books.xsd");
        xml.setText(xml.getText().replace("1990", "nineteen"));
        assertNotNull(xml.getDocument(XMLTextFile.XML_SCHEMA, xsd, true, true));
        // XML_SCHEMA mode still returns a document when validation fails, and it records two
        // problems for the one bad year.
        assertEquals(2, problems(xml));
        assertEquals("contains errors", xml.getParseStatusText());
        assertEquals("books", xml.getDocument(XMLTextFile.DTD_SCHEMA, xsd, true, true).getDocumentElement().getNodeName());
        assertEquals(0, problems(xml));
        xml.setText(xml.getText().replace("<author>USGS</author>", ""));
        xml.getDocument(XMLTextFile.DTD_SCHEMA, null, true, true);
        // Removing the author breaks the DTD even with no schema buffer, giving one problem. With
        // validation off, the same text parses with none.
        assertEquals(1, problems(xml));
        xml.getDocument(XMLTextFile.NO_SCHEMA, null, true, false);
        assertEquals(0, problems(xml));
        assertEquals("checked", xml.getParseStatusText());
    }
}
