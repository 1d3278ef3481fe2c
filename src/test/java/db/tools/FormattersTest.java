/*
 * Parses one small XML document and feeds it to each XML formatter of db.tools through a common
 * Formatter shape. Each printed result is compared with the expected LaTeX, indented tree or table
 * rows. The document has a root with an attribute, two b elements (one with an attribute), an
 * empty c element and a comment, so each formatter meets element, attribute, text and comment
 * nodes. A last test checks the LaTeX escaping of LaTeX.safeLaTeXString and of
 * EdgeSchemaFormatter.
 */
package db.tools;

import static org.junit.jupiter.api.Assertions.*;

import db.lib.LaTeX;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class FormattersTest {

    /**
     * Matches the static formatDocument methods, so each can be passed in as a method reference.
     */
    interface Formatter {
        void format(Document d, PrintStream out);
    }

    static String format(Formatter f) throws Exception {
        // The text t_1 carries an underscore, so the LaTeX outputs must show it escaped.
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                "<a x=\"1\"><b>t_1</b><c/><!--n--><b y=\"2\">u</b></a>".getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        f.format(d, new PrintStream(out));
        return out.toString();
    }

    @Test
    void texTagsAndSeparators() throws Exception {
        // A separator line comes before each element child after the first, while the comment gets
        // none.
        assertEquals("\\begin{xml}{a}{\\xmlav{x}{1}}\n  \\begin{xml}{b}{}\nt_1  \\end{xml}\n  \\\\\n"
                + "  \\xmlopenclosetag{c}{}\n\\xmlcomment{n}\n  \\\\\n  \\begin{xml}{b}{\\xmlav{y}{2}}\n"
                + "u  \\end{xml}\n\\end{xml}\n", format(TeXXMLFormatter::formatDocument));
    }

    @Test
    void indentedTree() throws Exception {
        // The tree starts at the document node, printed as UNKNOWN. Each attribute shows its value
        // both inline and as a TEXT child.
        assertEquals("UNKNOWN\n  ELEMENT a\n    ATTRIBUTE x=1\n      TEXT 1\n    ELEMENT b\n      TEXT t_1\n"
                + "    ELEMENT c\n    COMMENT n\n    ELEMENT b\n      ATTRIBUTE y=2\n        TEXT 2\n      TEXT u\n",
                format(IndentedXMLFormatter::formatDocument));
    }

    @Test
    void edgeRows() throws Exception {
        String out = format(EdgeSchemaFormatter::formatDocument);
        // ids come from a counter shared by every use, so rows are read relative to the root's
        String[] lines = out.split("\n");
        int root = Integer.parseInt(lines[4].substring(0, lines[4].indexOf(' ')));
        StringBuilder expected = new StringBuilder("\\begin{tabular}{lllrrr}\n\\rowcolor{header}\n"
                + "id & pid & cord & type & name & value \\\\\n");
        // Ids and parent ids are offsets from the root, whose parent is one below its own id. cord
        // is -1 for attributes and counts the other children from 1 in document order, the comment
        // included.
        String[] rows = {"0 & -1 & 0 & element & a & null", "1 & 0 & -1 & attribute & x & 1",
                "2 & 0 & 1 & element & b & null", "3 & 2 & 1 & cdata & null & t\\_1",
                "4 & 0 & 2 & element & c & null", "5 & 0 & 3 & comment & null & n",
                "6 & 0 & 4 & element & b & null", "7 & 6 & -1 & attribute & y & 2", "8 & 6 & 1 & cdata & null & u"};
        for (String row : rows) {
            String[] c = row.split(" & ", 3);
            int id = root + Integer.parseInt(c[0]);
            // Row colour follows the absolute id, so an odd root id swaps evenrow and oddrow on
            // every row.
            expected.append("\\rowcolor{").append(id % 2 == 0 ? "evenrow" : "oddrow").append("}\n")
                    .append(id).append(" & ").append(root + Integer.parseInt(c[1])).append(" & ").append(c[2]).append(" \\\\\n");
        }
        assertEquals(expected + "\\end{tabular}\n", out);
    }

    @Test
    void elementTablesWithAttributeColumns() throws Exception {
        String out = format(ElementSchemaFormatter::formatDocument);
        // Each element name gets its own table, with one column per attribute after id, pid and
        // ord. The last row of a table ends without \\.
        assertTrue(out.startsWith("\\begin{tabular}{llll}\n\\multicolumn{4}{>{\\columncolor{header}}c}{a}\\\\\n"
                + "\\rowcolor{header}\nid&pid&ord&x\\\\\n\\rowcolor{oddrow}\n1 & 0 & 0 & 1\n\\end{tabular}\n\n"), out);
        // These ids start at 1 for the root and count attribute and text nodes too. For example,
        // the second b is 7 with ord 4, and a b lacking the attribute shows null.
        assertTrue(out.contains("{b}\\\\\n\\rowcolor{header}\nid&pid&ord&y\\\\\n\\rowcolor{oddrow}\n3 & 1 & 1 & null\\\\\n"
                + "\\rowcolor{evenrow}\n7 & 1 & 4 & 2\n\\end{tabular}\n"), out);
        assertTrue(out.contains("{cdata}\\\\\n\\rowcolor{header}\nid&pid&ord&value\\\\\n\\rowcolor{oddrow}\n4 & 3 & 1 & t\\_1\\\\\n"), out);
        assertTrue(out.endsWith("{comment}\\\\\n\\rowcolor{header}\nid&pid&ord&value\\\\\n\\rowcolor{oddrow}\n6 & 1 & 3 & n\n"
                + "\\end{tabular}\n"), out);
    }

    @Test
    void safeLaTeXStringEscapesSpecialCharacters() {
        // < and > become math-mode boxes and a backslash becomes \textbackslash{}, whose braces
        // are not escaped again.
        assertEquals("a\\_b\\&c\\#d\\textbackslash{}e\\mbox{$<$}f\\mbox{$>$}", LaTeX.safeLaTeXString("a_b&c#d\\e<f>"));
        assertEquals("5\\% of \\$\\{x\\}", LaTeX.safeLaTeXString("5% of ${x}"));
        // A null string yields the word null instead of throwing.
        assertEquals("null", LaTeX.safeLaTeXString(null));
        // EdgeSchemaFormatter's instance method applies the same escapes as LaTeX to these
        // characters.
        assertEquals("a\\textbackslash{}b\\%c\\$\\{d\\}\\_e", new EdgeSchemaFormatter().safeLaTeXString("a\\b%c${d}_e"));
    }
}
