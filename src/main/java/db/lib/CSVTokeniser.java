package db.lib;

/** 
 * Class used to parse Comma Seperated Values fields one at a time and return them.
 * Most things you might want to do with CSV you can do with the StringTokenizer class
 * <p>
 * However this wouldn't properly handle the 
 * following case:
 * <pre>
 *     a,b,"c,d",g
 * </pre>
 * It would fail on this case because of the comma inside the quoted field. Since this
 * function handles quoted fields containing commas, unlike the StringTokenizer
 * this can handle such CSV fields.
 *
 * <p>Example use:
 * <pre>
 * <p>String textToTokenize = "a,b,\"c,d\",g";
 * CSVTokeniser csvQuery = new CSVTokeniser(textToTokenize);
 * String inputToken;
 * while ((inputToken = csvQuery.getNextToken()) != null) {
 * // do something
 * }
 * </pre>
 */
public class CSVTokeniser {
  private StringBuffer sb;
  // Position of next token in buffer
  private int pos=0;
  // Length of buffer.
  private int len=-1;

  // Private constructor to prevent use
  private CSVTokeniser () { }

  /** Constructor that takes a String buffer to parse fields from */
  public CSVTokeniser(String s) {
    sb = new StringBuffer(s);
    len = sb.length();
  }

  /** Return the next field in the String.  If this function returns null,
      you have reached the end of the parsed text.  Otherwise returns next
      field */
  public String getNextToken() {
    if (pos >= len) { return null; }
    /* An empty field that is not quoted */
    if (sb.charAt(pos)==',') { pos++; return ""; }
    int startPos = pos;	/* Rememeber where the start index is */
    int endPos = len;	/* And points to the end of the field */
    boolean protectedField = (sb.charAt(pos++)=='\"'); /* Is this a protected field */
    /* Start the field after the opening quote in a protected field */
    if (protectedField) { startPos++; }; 
    while (pos++ < len) {
      /* If a protected field, the end is the next quote */
      if (protectedField && sb.charAt(pos-1)=='\"') {
	protectedField = false;
	endPos = pos-1;
	/* However, if the char is a comma */
      } else {
	/* ... in a protected field, it is an embedded comma, ignore */
	if (protectedField) { continue; }
	/* ... and not in a protected field, we are at the end of the field */
	if (sb.charAt(pos-1)==',') { 
	  if (endPos==len) { endPos = pos-1; }
	  break; 
	}
      }
    }
    return sb.substring(startPos, endPos);
  }
}
