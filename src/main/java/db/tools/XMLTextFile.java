/*
 * Holds an XML document as an in-memory string, loads it from a file and writes it back, and
 * checks it with JAXP parsers. open and setText reset the parse status to UNCHECKED. parse runs a
 * SAX pass and records CHECKED_OK or CHECKED_ERROR from the error handler's problem count, while
 * getDocument builds a DOM tree and keeps it for later calls that pass no schema file. The altered
 * flag is set by setText and setFileName and cleared by open and a successful save. The parser
 * factories are static and shared, so each parse call configures them again before it builds a
 * parser.
 */
package db.tools;

import db.lib.DotExtensionFileFilter;
import db.lib.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

/** XMLTextFile encapsulates a text buffer of XML code
 * together with its parse status and the associated file name.
 * It also offers facilities to parse the code in various ways.
 */

public class XMLTextFile {
    
    /**
     * Buffer rebuilt by open line by line with "\n" after every line, so a file holding "a\r\nb"
     * becomes "a\nb\n".
     */
    private String text          = "";
    /**
     * Null until open or setFileName; save writes nothing while it is null, and the parsers get it
     * as the system id.
     */
    private String fileName      = null;
    /**
     * True after setText or setFileName, false after open or a successful save.
     */
    private boolean altered       = false;
    
    // XML specific
    //
    private org.w3c.dom.Document dom = null;
    /**
     * Replaced by each parse or getDocument call, so it always holds the problems of the latest
     * check; null before the first one.
     */
    private XMLErrorHandler eh = null;
    public static final int                // error status
        UNCHECKED     = 0,
        CHECKED_OK    = 1,
        CHECKED_ERROR = 2;
    /**
     * One of UNCHECKED, CHECKED_OK or CHECKED_ERROR; getDocument reuses its cached tree only while
     * this is CHECKED_OK.
     */
    private int     parseStatus = UNCHECKED;
    
    /**
     * The filter is handed to the editor's file choosers for open and save-as.
     */
    public XMLTextFile(String description, String[]extensions) {
        extensionFileFilter = new DotExtensionFileFilter(description, extensions);
    }
    
    public String getText(){
        return this.text;
    }
    
    /**
     * Any new text voids the last check, which also stops getDocument from returning the tree
     * built from the old text.
     */
    public void setText(String text){
        this.text = text;
        parseStatus = UNCHECKED;
        altered = true;
    }
    
    public String getFileName(){
        return this.fileName;
    }
    
    public void setFileName(String fileName){
        this.fileName = fileName;
        altered = true;
    }
    
    /**
     * fileName changes only once the reader is open, so a missing file keeps the old name.
     */
    public void open (String fn)  throws java.io.FileNotFoundException, java.io.IOException {
        if(fn == null) {
            throw new java.io.FileNotFoundException("No filename given");
        }
        // Cleared before the file is opened, so a failed open leaves an empty buffer under the
        // previous name.
        text = "";
        // closed when reading ends, also on a read error
        try (BufferedReader rd = new BufferedReader(new FileReader(fn))) {
            fileName = fn;
            while(true){
                String line = rd.readLine();
                if(line == null)
                    break;
                text = text + line + "\n";
            }
        }
        // Reached only when the whole file was read; on an exception status and altered keep their
        // earlier values.
        parseStatus = UNCHECKED;
        altered = false;
    }
    
    public boolean save() throws java.io.IOException {
        if(fileName == null)
            return false;
        System.out.println("Saving file " + fileName);
        // closed also when writing fails
        try (BufferedWriter w = new BufferedWriter(new FileWriter(fileName))) {
            // The buffer is written as it stands, in the default charset of FileWriter.
            w.write(text);
        }
        // Cleared only after the writer closed without an exception.
        altered = false;
        return true;
    }
    
    /**
     * These factories are static and shared by every instance, so each call sets namespace
     * awareness, validation and the schema attributes of its mode before building.
     */
    private static javax.xml.parsers.DocumentBuilderFactory dbFactory = 
        javax.xml.parsers.DocumentBuilderFactory.newInstance();
    /**
     * Used for NO_SCHEMA and XML_SCHEMA parsing.
     */
    private static javax.xml.parsers.SAXParserFactory spFactory = 
        javax.xml.parsers.SAXParserFactory.newInstance();
    /**
     * Kept apart so DTD parsing has its own factory settings.
     */
    private static javax.xml.parsers.SAXParserFactory spDTDFactory = 
        javax.xml.parsers.SAXParserFactory.newInstance();
    public static final int 
        NO_SCHEMA  = 0,
        DTD_SCHEMA = 1,
        XML_SCHEMA = 2;
    private DotExtensionFileFilter extensionFileFilter;
    
    
    public DotExtensionFileFilter getDotExtensionFileFilter(){
        return extensionFileFilter;
    }
    
    public boolean parse(int schemaType, XMLTextFile schemaFile, boolean namespaceAware, boolean validating)
    throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException {
        // Dropping the tree makes the next getDocument build a fresh one after this check.
        dom = null;
        parseStatus = UNCHECKED;
        
        javax.xml.parsers.SAXParser parser = null;
        
        try {
            // A schemaType outside the three constants picks no factory and leaves parser null.
            switch (schemaType) {
                case NO_SCHEMA:
                    spFactory.setNamespaceAware(namespaceAware);
                    spFactory.setValidating(validating);
                    parser = spFactory.newSAXParser();
                    break;
                    
                case DTD_SCHEMA:
                    spDTDFactory.setNamespaceAware(namespaceAware);
                    spDTDFactory.setValidating(validating);
                    parser = spDTDFactory.newSAXParser();
                    break;
                    
                case XML_SCHEMA:
                    spFactory.setNamespaceAware(namespaceAware);
                    spFactory.setValidating(validating);
                    parser = spFactory.newSAXParser();
                    break;
                    
            }
        } catch(Exception e){
            // Configuration failures are reported and the method goes on to the later steps.
            Utils.reportException("configuration of XML parser", e);
        }
        
        try {
            switch (schemaType) {
                case NO_SCHEMA:
                    break;
                case DTD_SCHEMA:
                    break;
                case XML_SCHEMA:
                    // Tells the parser to validate against W3C XML Schema rather than a DTD.
                    parser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                    break;
                    
            }
            // a schema source only applies to XML schema parsing; a DTD comes from the DOCTYPE
            if(schemaFile != null && schemaType == XML_SCHEMA){
                // The schema is taken from the other file's current buffer as UTF-8 bytes, so its
                // unsaved edits take part.
                parser.setProperty(JAXP_SCHEMA_SOURCE, new java.io.ByteArrayInputStream(schemaFile.getText().getBytes("UTF-8")));
            }
        } catch(Exception e){
            Utils.reportException("configuration of XML parser", e);
        }
        
        eh = new XMLErrorHandler();
        
        try {
            // the file name is the system id, so a relative DTD is found beside the file
            parser.parse(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), eh, fileName);
            // Success needs both a parse without an exception and no problem recorded by the
            // handler.
            if(eh.getProblemCount() == 0){
                parseStatus = CHECKED_OK;
                return true;
            }
        } catch(Exception e){
            Utils.reportException("parsing XML", e);
        }
        // Reached on any exception or recorded problem.
        parseStatus = CHECKED_ERROR;
        return false;
    }
    
    public org.w3c.dom.Document getDocument() 
    throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, 
           java.io.UnsupportedEncodingException, java.io.IOException {
        // Plain parse: no schema, no namespaces, no validation.
        return getDocument(NO_SCHEMA, null, false, false);
    }
    
    public org.w3c.dom.Document getDocument(int schemaType, XMLTextFile schemaFile, boolean namespaceAware, boolean validating) 
    throws javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException, 
           java.io.UnsupportedEncodingException, java.io.IOException {
        // The cached tree is reused only if the text is unchanged since a successful check and no
        // schema file is given; other arguments are not compared.
        if(parseStatus == CHECKED_OK && dom != null && schemaFile == null)
            return dom;
        
        // Drop the schema attributes of an earlier call; a DTD comes from the DOCTYPE.
        dbFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, null);
        dbFactory.setAttribute(JAXP_SCHEMA_SOURCE, null);
        // Each mode sets namespace awareness and validation; only XML_SCHEMA adds the schema
        // attributes.
        switch (schemaType) {
            case NO_SCHEMA:
                dbFactory.setNamespaceAware(namespaceAware);
                dbFactory.setValidating(validating);
                break;
                
            case DTD_SCHEMA:
                dbFactory.setNamespaceAware(namespaceAware);
                dbFactory.setValidating(validating);
                break;
                
            case XML_SCHEMA:
                dbFactory.setNamespaceAware(namespaceAware);
                dbFactory.setValidating(validating);
                dbFactory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                if(schemaFile != null){
                    dbFactory.setAttribute(JAXP_SCHEMA_SOURCE, new java.io.ByteArrayInputStream(schemaFile.getText().getBytes("UTF-8")));
                }
                break;
        }
        // The builder takes the factory settings made just above.
        javax.xml.parsers.DocumentBuilder db = dbFactory.newDocumentBuilder();
        eh = new XMLErrorHandler();
        db.setErrorHandler(eh);
        dom = null;
        // Set before parsing so an exception from db.parse, which goes to the caller, leaves dom
        // null and the status CHECKED_ERROR.
        parseStatus = CHECKED_ERROR;
        
        dom = db.parse(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), fileName);
        // A tree is returned even when problems were recorded; the status then stays
        // CHECKED_ERROR.
        if(eh.getProblemCount() == 0)
            parseStatus = CHECKED_OK;
        
        return dom;
    }
    
    public int getParseStatus(){
        return parseStatus;
    }
    
    public XMLErrorHandler getXMLErrorHandler(){
        return eh;
    }
    
    /**
     * Maps the status to a label, for example CHECKED_ERROR (2) gives "contains errors"; any other
     * number gives "unknown status".
     */
    public String getParseStatusText(){
        switch(parseStatus){
            case UNCHECKED:
                return "unchecked";
            case CHECKED_OK:
                return "checked";
            case CHECKED_ERROR:
                return "contains errors";
        }
        return "unknown status";
    }
    
    public  boolean altered(){
        return altered;
    }
    
    /**
     * JAXP property names, used with parser.setProperty and dbFactory.setAttribute.
     */
    public static final String JAXP_SCHEMA_SOURCE = 
        "http://java.sun.com/xml/jaxp/properties/schemaSource";
    public static final String JAXP_SCHEMA_LANGUAGE = 
        "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    public static final String W3C_XML_SCHEMA = 
        "http://www.w3.org/2001/XMLSchema";
}
