/*
 * Collects SAX parser problems. Each error, fatal error or warning raises its counter and is
 * stored with its system id, line, kind and message, and the list can later be read back as text
 * followed by a summary line.
 */
package db.tools;

class XMLErrorHandler extends org.xml.sax.helpers.DefaultHandler
{
	private int errorCount = 0;
	private int warningCount = 0;
	private java.util.ArrayList problemList = new java.util.ArrayList();
	
	private void reportProblem(org.xml.sax.SAXParseException x, int errorType)
		{
			problemList.add(new db.lib.URILineError(x.getSystemId(), x.getLineNumber(), errorType, x.getMessage()));
		}
	
	public String getErrorSummary()
		{
			return "XML file contained " + errorCount + " error" + ((errorCount==1)?"":"s")
				+ " and " + warningCount + " warning" + ((warningCount==1)?"":"s");
		}
	
	public int getProblemCount()
		{
			return errorCount + warningCount;
		}
	
	public String[] getProblemListText()
		{
			// The array has one slot per recorded problem plus one for the summary, which always
			// goes last; with no problems it holds only the summary.
			String[] results = new String[getProblemCount()+1];
			for (int i = 0; i < errorCount + warningCount; i++)
				results[i] = ((db.lib.URILineError)problemList.get(i)).getDescription();
			results[results.length-1] = getErrorSummary();
			return results;
		}
	
	public void error(org.xml.sax.SAXParseException x)
		{
			errorCount++;
			reportProblem(x, db.lib.URILineError.ERROR);
		}
	public void fatalError(org.xml.sax.SAXParseException x)
		{
			errorCount++;
			reportProblem(x, db.lib.URILineError.FATAL_ERROR);
		}
	
	public void warning(org.xml.sax.SAXParseException x)
		{
			warningCount++;
			reportProblem(x, db.lib.URILineError.WARNING);
		}
}
