package db.lib;

/**
 * This class represents an error associated with a location indicated by 
 * a URI and a line number.
 */
public class URILineError {
    private String uri = null;
    private String errorMessage = null;
    private int errorType = WARNING;
    private int lineNumber = 0;
    public static final int WARNING = 0;
    public static final int ERROR = 1;
    public static final int FATAL_ERROR = 2;

    public URILineError(String uri, int lineNumber, int errorType,
                        String errorMessage) {
        this.uri = uri;
        this.lineNumber = lineNumber;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
    }

    public String getDescription() {
        String errorString = "unknown problem";
        // A code other than WARNING, ERROR or FATAL_ERROR leaves the text as "unknown problem".
        switch (errorType) {
            case WARNING:
                errorString = "warning";
                break;
            case ERROR:
                errorString = "error";
                break;
            case FATAL_ERROR:
                errorString = "fatal error";
                break;
        }
        return "File(" + uri + ")" + errorString +
                " on line " + lineNumber + ":" +
                errorMessage;
    }
}
