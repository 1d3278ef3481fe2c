package db.lib;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.swing.JTextArea;

public class ExceptionReporter {

  private int debug=0;

  public void setDebug(int newDebug) { debug = newDebug; }

  /* Store the text area exceptions are reported to */
  private JTextArea ta;

  public static final int COMMAND_LINE=0;
  public static final int TEXT_AREA=1;
  private int reportingMode = COMMAND_LINE;

  public void setReportTextArea(JTextArea newTA) { 
    System.out.println("--- Created Exception TextArea: " + newTA);
    reportingMode=TEXT_AREA;
    ta = newTA;
  }

  public void reportException(String context, Exception e) {
    /* Print stack to string */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(out);
    pw.println("*** Error "+context);
    e.printStackTrace(pw);
    pw.flush();	/* Get out the output */
    String reportedTxt;
    try {
      reportedTxt = out.toString("UTF-8");
    } catch (UnsupportedEncodingException uee) {
      reportedTxt = "Error trying to report an error!\n"+uee.toString();
    }
    /* Take string and write to out stream */
    switch (reportingMode) {
    case TEXT_AREA: 
      if (ta != null) {
	/* Reports also come from command threads; the text area is changed on the event thread */
	final String text = reportedTxt;
	javax.swing.SwingUtilities.invokeLater(() -> ta.setText(text));
	break; 
      }
      reportedTxt = "*** Could not find TextArea to report this in\n" + reportedTxt;
    default: 
      System.out.println(reportedTxt);
      break;
    }
  }
  
}
