package db.lib;

/**
 * Class to provide LaTeX support routines.
 */
public class LaTeX {
    /**
     * Make a String that can be safely put into a LaTeX document 
     * and displayed literally.
     */
    public static String safeLaTeXString(String str) {
        if (str == null) {
            return "null";
        }
        // The loop re-reads sb.length() because the inserts grow the buffer. Each branch moves i
        // past what it inserted, so no character is escaped twice.
        StringBuffer sb = new StringBuffer(str);
        for (int i = 0; i < sb.length(); i++) {
            switch (sb.charAt(i)) {
                case '\\':
                    // a doubled backslash would be a line break; i lands on the closing brace
                    sb.replace(i, i + 1, "\\textbackslash{}");
                    i = i + 15;
                    break;
                case '&':
                case '_':
                case '#':
                case '%':
                case '$':
                case '{':
                case '}':
                    sb.insert(i++, '\\');
                    break;
                case '<':
                case '>':
                    // "a<b" becomes "a\mbox{$<$}b". The 7-character prefix moves '<' to i+7, "$}"
                    // goes at i+8, and i+9 plus the loop step lands on the next input character.
                    sb.insert(i, "\\mbox{$");
                    sb.insert(i + 8, "$}");
                    i = i + 9;
                    break;
            }
        }
        return sb.toString();
    }
}
