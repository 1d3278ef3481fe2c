/*
 * Parses XML, translates it with an XSLT stylesheet and exports a parsed document through a chosen
 * formatter, either in a Swing window or from the command line. main reads options into one
 * XMLTool, then either parses, translates, prints and saves in one pass (-noUI) or builds a
 * FrameUI, which calls createComponents, layoutComponents and listenToComponents in that order
 * since the later two use what the first creates. Five XMLTextFile objects hold input, XSLT,
 * schema, translated output and export text; one editor shows whichever the view box picks.
 * Execute threads run the Parse and Translate button work, while the volatile running flag and
 * protect() switch which buttons are enabled.
 */
package db.tools;

import db.lib.AWT;
import db.lib.ExceptionReporter;
import db.lib.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 *  File converter for simple XML.
 * <pre>
 * This tool parses XML, translates it using an XSLT description,
 * and exports it formatted in LaTeX or as indented plain text.
 * </pre>
 */

public class XMLTool extends JApplet implements ActionListener {

    /** Debugging flag */
    private static int debug = 0;
    
    /** Window size in x in pixels*/
    private int xSize = 600;
    /** Window size in y in pixels*/
    private int ySize = 250;
    /** Line number in display */
    private transient int line = 0;

    /** Menus for all alternative options and controls*/

    private JMenuBar menuBar;
    /**
     * Menus and items are fields rather than locals because listenToComponents, run after
     * createComponents, attaches listeners to them, and the File menu listener toggles the save
     * items.
     */
    private JMenu fileMenu,optionsMenu;
    private JMenuItem exitMenuItem,saveMenuItem,saveAsMenuItem,openMenuItem,newMenuItem,
                        parseMenuItem, exportMenuItem;
    /**
     * Each ButtonGroup keeps at most one radio item selected; the items' own listeners, not the
     * group, copy the choice into schemaType or exportMode.
     */
    private ButtonGroup schemaButtonGroup;
    private JRadioButtonMenuItem noSchemaMenuItem, useDTDMenuItem, useXMLSchemaMenuItem;
    private ButtonGroup exportButtonGroup;
    private JRadioButtonMenuItem exportLatexMenuItem, exportXMLMenuItem, exportEdgeSchemaMenuItem,
                                    exportElementSchemaMenuItem;
    private JCheckBoxMenuItem namespaceMenuItem, validationMenuItem;


    /** Stream for plain text output */

    private PrintStream out = System.out;

    /** Buttons to control the execution of processes.
     *  <ul>
     *  <li>parse - parse the XML file</li>
     *  <li>translate - XML file to formatted form, using this class</li>
     *  <li>stop - mark a running command as stopped</li>
     *  </ul>
     */
     
    private JButton stop, parse, translate;
    
    /** A log area for writing status messages etc.*/
    JTextArea chatter; 
    
    /** Whether the command thread is running or not */
    private transient volatile boolean running = false;

    /** Whether the XML should be parsed with namespace information enabled */
    private boolean namespace = true;
    
    /** Whether the XML should be parsed with validation enabled */
    private boolean validation = true;
    
    /** Whether no user interface should be used, command line only */
    private boolean noUI = false;
    
    /** int code defining the type of schema to use for validation: one of XMLTextFile's NO_SCHEMA, DTD_SCHEMA and XML_SCHEMA */
    private int schemaType = XMLTextFile.DTD_SCHEMA;
    
	/**
	 * The selected index of this box is compared with the VIEW_ constants, so its entries in
	 * createComponents must stay in the same order as those values.
	 */
	private JComboBox viewModeBox;
    
	/** <pre>
	 * Which file the text editor is displaying.
	 * 
	 *  Selected by viewModeBox.
	 *  </pre>
	 */
    private int viewMode = VIEW_XML_INPUT;
    /**
     * VIEW_ codes equal the viewModeBox indexes: 0 XML Source, 1 Translated XML, 2 XSLT, 3 Schema,
     * 4 Export; viewMode starts at 0 to match the editor, which is built on XML.
     */
    private static final int VIEW_XML_INPUT = 0;   
    private static final int VIEW_XML_OUTPUT = 1;
    private static final int VIEW_XSLT = 2;
    private static final int VIEW_SCHEMA = 3;
    private static final int VIEW_EXPORT = 4;
    /** 
     *  XML Text File objects used to cache files, run file operations, ect.
     * 
     */
    
    private XMLTextFile export  = new XMLTextFile("Export Files", new String[]{"tex"});
    /**
     * XML and XSLT are package-visible because the Parse and Translate listeners read their file
     * names for the log message.
     */
    XMLTextFile XML       = new XMLTextFile("XML Files",    new String[]{"xml"});
    XMLTextFile XSLT      = new XMLTextFile("XSLT Files",   new String[]{"xsl"});
    /**
     * Filled by translateXML; its file name comes from -output, and main saves it after a -noUI
     * run.
     */
    private XMLTextFile transformedXML = new XMLTextFile("Transformed Files", new String[]{"txt","xml","html","htm"});
    /**
     * Loaded by -schema and passed together with schemaType whenever the XML is parsed.
     */
    private XMLTextFile schema  = new XMLTextFile("Schema Files", new String[]{"dtd","xsd"});
    /**
     *  Editor for the currently viewed text file.
     */
    XMLTextFileEditor     text = new XMLTextFileEditor(XML);
    
    /** Name of the XML formatter given on the command line.
     *  Not used at present.
     */
    private String XMLFormatter = null;
    
    /** 
     *  Control string for a formatter.
     * 
     *  Not used at present.
     */
    private String XMLformatterCommand = "";
    
    /**
     * Read by the Export menu item to pick a formatter; it starts at the element schema formatter,
     * and createComponents pre-selects the matching radio item from this value.
     */
    private int exportMode = EXPORT_ELEMENT_SCHEMA;
    /**
     * EXPORT_ codes are compared in the export switch; any other value makes Export report an
     * unknown format and leave the export text unchanged.
     */
    private static final int EXPORT_LATEX = 0;
    private static final int EXPORT_XML = 1;
    private static final int EXPORT_EDGE_SCHEMA = 2;
    private static final int EXPORT_ELEMENT_SCHEMA = 3;

    private JComboBox exportModeBox;
    
    /**
     * Builds the menu bar, buttons, log area and view box without attaching listeners; the radio
     * and check items take their initial selection from schemaType, exportMode, namespace and
     * validation, so options main set before the frame was built are shown.
     */
    public void createComponents() {
				
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        
        // create menu objects
		
        // first a File menu
        
        fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.getAccessibleContext().setAccessibleDescription(
				"File control");
	    menuBar.add(fileMenu);
	    
	    
		newMenuItem = new JMenuItem("New", KeyEvent.VK_N);
		// Alt plus a digit gives each command a shortcut: 0 New, 1 Open, 2 Save, 3 SaveAs, 5 Exit,
		// and in the Options menu 6 Parse and 7 Export.
		newMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_0, ActionEvent.ALT_MASK));
		newMenuItem.getAccessibleContext().setAccessibleDescription(
		        "New document");
		fileMenu.add(newMenuItem);

		openMenuItem = new JMenuItem("Open", KeyEvent.VK_O);
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_1, ActionEvent.ALT_MASK));
		openMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Open a new file");
		fileMenu.add(openMenuItem);

		saveMenuItem = new JMenuItem("Save", KeyEvent.VK_S);
		saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_2, ActionEvent.ALT_MASK));
		saveMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Save the file");
		fileMenu.add(saveMenuItem);
		
		saveAsMenuItem = new JMenuItem("SaveAs", KeyEvent.VK_A);
		saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_3, ActionEvent.ALT_MASK));
		saveAsMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Save the file under a new name");
		fileMenu.add(saveAsMenuItem);
				
		exitMenuItem = new JMenuItem("Exit", KeyEvent.VK_X);
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_5, ActionEvent.ALT_MASK));
		exitMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Exit the XML Tool");
		fileMenu.add(exitMenuItem);
		
		
		// and then an Options menu

		optionsMenu = new JMenu("Options");
		optionsMenu.setMnemonic(KeyEvent.VK_O);
		optionsMenu.getAccessibleContext().setAccessibleDescription(
				"Options on parsing and translation");
		
		schemaButtonGroup = new ButtonGroup();
	    noSchemaMenuItem = new JRadioButtonMenuItem("No Schema Validation");
	    // Selection is read from the current schema type, so the group starts on whatever main or
	    // setSchemaType chose, DTD by default.
	    noSchemaMenuItem.setSelected(getSchemaType() == XMLTextFile.NO_SCHEMA);
	    noSchemaMenuItem.setMnemonic(KeyEvent.VK_N);
	    schemaButtonGroup.add(noSchemaMenuItem);
	    optionsMenu.add(noSchemaMenuItem);

	    useDTDMenuItem = new JRadioButtonMenuItem("DTD");
	    useDTDMenuItem.setSelected(getSchemaType() == XMLTextFile.DTD_SCHEMA);
	    useDTDMenuItem.setMnemonic(KeyEvent.VK_D);
	    schemaButtonGroup.add(useDTDMenuItem);
	    optionsMenu.add(useDTDMenuItem);
	    
	    useXMLSchemaMenuItem = new JRadioButtonMenuItem("XML Schema");
	    useXMLSchemaMenuItem.setSelected(getSchemaType() == XMLTextFile.XML_SCHEMA);
	    useXMLSchemaMenuItem.setMnemonic(KeyEvent.VK_X);
	    schemaButtonGroup.add(useXMLSchemaMenuItem);
	    optionsMenu.add(useXMLSchemaMenuItem);

        optionsMenu.addSeparator();
	    
		// Export items start from exportMode, which defaults to EXPORT_ELEMENT_SCHEMA, so the
		// element schema item begins selected.
		exportButtonGroup = new ButtonGroup();
	    exportLatexMenuItem = new JRadioButtonMenuItem("XML formatted in LaTeX");
	    exportLatexMenuItem.setSelected(exportMode == EXPORT_LATEX);
	    exportLatexMenuItem.setMnemonic(KeyEvent.VK_L);
	    exportButtonGroup.add(exportLatexMenuItem);
	    optionsMenu.add(exportLatexMenuItem);

	    exportXMLMenuItem = new JRadioButtonMenuItem("XML indented in plain text");
	    exportXMLMenuItem.setSelected(exportMode == EXPORT_XML);
	    exportXMLMenuItem.setMnemonic(KeyEvent.VK_D);
	    exportButtonGroup.add(exportXMLMenuItem);
	    optionsMenu.add(exportXMLMenuItem);

	    exportEdgeSchemaMenuItem = new JRadioButtonMenuItem("XML edge schema in LaTeX");
	    exportEdgeSchemaMenuItem.setSelected(exportMode == EXPORT_EDGE_SCHEMA);
	    exportEdgeSchemaMenuItem.setMnemonic(KeyEvent.VK_X);
	    exportButtonGroup.add(exportEdgeSchemaMenuItem);
	    optionsMenu.add(exportEdgeSchemaMenuItem);

	    exportElementSchemaMenuItem = new JRadioButtonMenuItem("XML element schema in LaTeX");
	    exportElementSchemaMenuItem.setSelected(exportMode == EXPORT_ELEMENT_SCHEMA);
	    exportElementSchemaMenuItem.setMnemonic(KeyEvent.VK_X);
	    exportButtonGroup.add(exportElementSchemaMenuItem);
	    optionsMenu.add(exportElementSchemaMenuItem);

        optionsMenu.addSeparator();
	    
        namespaceMenuItem = new JCheckBoxMenuItem("Use namespaces");
	    // The check items start from the namespace and validation fields, which -nonamespace and
	    // -novalidation may already have cleared.
	    namespaceMenuItem.setSelected(namespace);
	    namespaceMenuItem.setMnemonic(KeyEvent.VK_N);
	    optionsMenu.add(namespaceMenuItem);
		
		validationMenuItem = new JCheckBoxMenuItem("Use validation");
	    validationMenuItem.setSelected(validation);
	    validationMenuItem.setMnemonic(KeyEvent.VK_V);
	    optionsMenu.add(validationMenuItem);
		
		// Parse and Export act on the file currently shown in the editor, which is the XML input
		// only while the XML Source view is selected.
		parseMenuItem = new JMenuItem("Parse", KeyEvent.VK_P);
		parseMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_6, ActionEvent.ALT_MASK));
		parseMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Parse the file");
		optionsMenu.add(parseMenuItem);
				
		exportMenuItem = new JMenuItem("Export", KeyEvent.VK_E);
		exportMenuItem.setAccelerator(KeyStroke.getKeyStroke(
		        KeyEvent.VK_7, ActionEvent.ALT_MASK));
		exportMenuItem.getAccessibleContext().setAccessibleDescription(
		        "Export the file");
		optionsMenu.add(exportMenuItem);
				
        menuBar.add(optionsMenu);
		
		// now others
		
		stop = new JButton("Stop");
		parse = new JButton("Parse XML");
		translate = new JButton("Translate XML");
		
		chatter=new JTextArea();
		// er is initialized with the object, before this method runs, and is handed the chatter
		// area here; the export and Execute error paths report through it.
		er.setReportTextArea(chatter);

        // Entry order defines the indexes compared with VIEW_XML_INPUT through VIEW_EXPORT in the
        // view listener; reordering these strings would make the box show the wrong file.
        viewModeBox = new JComboBox(
            new Object[] {
                "XML Source",
                "Translated XML",
                "XSLT",
                "Schema",
                "Export",
            }
        );

	}
    
    /**
     * Must run after createComponents, since every component touched here is created there; the
     * anonymous listeners write the option fields that later parse, translate and export calls
     * read.
     */
    public void listenToComponents() {


		text.refresh();

		// The three buttons get separate listener classes that call back into this object; Parse
		// and Translate start an Execute thread instead of working on the event thread.
		stop.addActionListener(new StopListener(this));
		translate.addActionListener(new TranslateListener(this));
		parse.addActionListener(new ParseListener(this));
		
		// attach menu listeners

		// the File menu

		exitMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        System.exit(0);
		        }
		        }
		);
		  
		openMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        text.open();
		        }
		        }
		);
		  
		saveAsMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        text.saveAs();
		        }
		        }
		);
		  
		parseMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		        // Unlike the Parse button, this parses the file shown in the editor synchronously
		        // on the event thread with the current schema, namespace and validation settings,
		        // then appends the handler's problem list to the log.
		        if(text.parse(schemaType,schema,namespace,validation)) {
		                chatter.setText("Parsed OK\n");
		        } else {
		                chatter.setText("Parsed with Errors\n");
		        }
                // Get the display of errors to the user
                chatterXMLErrorHandler(text.getXMLTextFile().getXMLErrorHandler());
		        }
		        }
		);
		  
		exportMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            try {
		                // A null document stops the export with a message before any formatter
		                // runs.
		                Document document = text.getXMLTextFile().getDocument();
		                if(document == null) {
		                    chatter.setText("Must parse first\n");
		                    return;
		                }
        		        // Formatters write to a PrintStream over an in-memory buffer; this local
        		        // out shadows the field of the same name, so nothing goes to System.out.
        		        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        		        PrintStream out = new PrintStream( temp );
		                // One formatter runs per export, chosen by the radio item last clicked;
		                // each break keeps the following cases from running as well.
		                switch(exportMode) {
		                    case EXPORT_LATEX:
		                        TeXXMLFormatter.formatDocument(document,out);
		                        break;		                    case EXPORT_EDGE_SCHEMA:
		                        EdgeSchemaFormatter.formatDocument(document,out);
		                        break;	                        
		                    case EXPORT_ELEMENT_SCHEMA:
		                        ElementSchemaFormatter.formatDocument(document,out);
		                        break;
		                    case EXPORT_XML:
		                        IndentedXMLFormatter.formatDocument(document,out);
		                        break;
		                    default:
		                        chatter.setText("Unknown export format");
		                        return;
		                }
                        // The buffer contents become the export file's text, which the Export view
                        // shows.
                        export.setText(temp.toString("UTF-8"));		                
		                
		            } catch(Exception e) {
		                // Any formatter or decoding failure is reported and returns early, so
		                // "Export complete" appears only after a successful run.
		                er.reportException("generating export text", e);
		                return;
	                }
		            chatter.setText("Export complete");
		        }
		        }
		);
		  
		saveMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		                text.save();
		        }
		        }
		);
		  
		newMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		                text.clear();
		        }
		        }
		);

        // These listeners only record the choice; nothing is exported again until the Export item
        // is used.
        exportLatexMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            exportMode = EXPORT_LATEX;
		        }
		        }
		);
		

        exportXMLMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            exportMode = EXPORT_XML;
		        }
		        }
		);
		

        exportEdgeSchemaMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            exportMode = EXPORT_EDGE_SCHEMA;
		        }
		        }
		);
		

        exportElementSchemaMenuItem.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            exportMode = EXPORT_ELEMENT_SCHEMA;
		        }
		        }
		);

        // Schema items go through setSchemaType; the new type applies from the next parse on.
        noSchemaMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
		            setSchemaType(XMLTextFile.NO_SCHEMA);
		        }
		        }
		);
		

        useDTDMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
		            setSchemaType(XMLTextFile.DTD_SCHEMA);
		        }
		        }
		);
		

        useXMLSchemaMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
		            setSchemaType(XMLTextFile.XML_SCHEMA);
		        }
		        }
		);
		
		// Check items copy their own selected state rather than toggling the field, so the field
		// always matches the tick shown.
		namespaceMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
		            namespace = namespaceMenuItem.isSelected();
		        }
		        }
		);
		
		validationMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
		            validation = validationMenuItem.isSelected();
		        }
		        }
		);
		
		// Prints a trace line and exits when the event's source is the Exit item, which also has
		// its own listener.
		fileMenu.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
        		System.out.println("Menu listener");
	                if (event.getSource() == exitMenuItem) System.exit(0); 
		        }
		    }
		);

        // lists whether the items in File are enabled
		fileMenu.addMenuListener(new MenuListener() {
		        // Each time the File menu opens, Save and SaveAs are enabled only if
		        // text.altered() is true at that moment; the state is not updated while the menu
		        // stays open.
		        public void menuSelected(MenuEvent event) {
		                    saveMenuItem.setEnabled(text.altered());
		                    saveAsMenuItem.setEnabled(text.altered());

		        }
				public void menuDeselected(MenuEvent event) {
				}
				public void menuCanceled(MenuEvent event) {
				}
		    }
		);

        // switch between text
		viewModeBox.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
			    // A value equal to viewMode is ignored, so reselecting the current entry does not
			    // reload the editor; an index of -1 (no selection) would be stored but match no
			    // case, leaving the editor unchanged.
			    int index = viewModeBox.getSelectedIndex();
			    if(index != viewMode) {
			        viewMode = index;
			        switch( viewMode ) {
			            case VIEW_XSLT:
			                text.setXMLTextFile(XSLT);
			                break;
			            case VIEW_XML_INPUT:			                			    
			                text.setXMLTextFile(XML);
			                break;
		                case VIEW_XML_OUTPUT:
		                    text.setXMLTextFile(transformedXML);
		                    break;
		                case VIEW_EXPORT:
		                    text.setXMLTextFile(export);
		                    break;
		                case VIEW_SCHEMA:
		                    text.setXMLTextFile(schema);
		                    break;
		            }
			    }
            }
		});
	}


    /**
     * Lays out three grid rows with line as the row counter: row 0 holds the view box and the
     * three buttons in columns 1 to 4, row 1 the editor spanning five columns, row 2 the scrolling
     * log.
     */
    public void layoutComponents() {

	    Container p = getContentPane();
		p.setLayout(new GridBagLayout());

        AWT.constrain(p, viewModeBox, 1,line, 1,1);		
		AWT.constrain(p, parse ,                   2,line, 1,1);		
		AWT.constrain(p, translate ,               3,line, 1,1);		
		// line++ is a post-increment, so Stop shares row 0 and line becomes 1 for the editor.
		AWT.constrain(p, stop ,                    4,line++, 1,1);		
		AWT.constrain(p, text , 0,line++, 5,1);        
        // After the editor line is 2; stepping it back lets ++line below place the log at row 2,
        // and the final ++line leaves 3 as the next free row.
        line--;

		JScrollPane sp = new JScrollPane(chatter);
		// The log pane is xSize pixels wide and 100 tall, and the area is read-only so only the
		// program appends to it.
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setPreferredSize(new Dimension(xSize,100));
		chatter.setEditable(false);
		AWT.constrain(p, sp, 0,++line, 5,1);
        ++line;

		// With running still false this sets the initial state: Stop disabled, Parse and Translate
		// enabled.
		protect();
    }
    
	// protect components from state of running command
   
    /**
     *  This protects from other actions as long as there is a process running.
     */

    private void protect() {
           
        // On the -noUI path main never builds a FrameUI, so createComponents has not run, the
        // buttons are null and must not be touched.
        if(noUI) return;

        // Stop is usable only while a command runs, Parse and Translate only while none does, so
        // these buttons cannot start a second Execute thread.
        stop.setEnabled(running);
        text.protect();
        parse.setEnabled(!running);
        translate.setEnabled(!running);
    }

    // stop the processing

    private void stopCommand( ) {
        // Only clears the flag protect reads; callers either call protect themselves or leave it
        // to the Execute thread's final step.
        running=false;
    }

    // stop the processing, on user request

    final void stopButton() {
        
        // Reached from StopListener on the event thread; the protect call right after disables
        // Stop and re-enables Parse and Translate.
        stopCommand( );
        protect();
    }

    /** Set the schema type to use to verify the XML */
	public void setSchemaType(int type) {
	    // Expected to be XMLTextFile's NO_SCHEMA, DTD_SCHEMA or XML_SCHEMA; the value is stored
	    // without checking and used by the next parse.
	    schemaType = type;
	}

    /** Get the schema type to use to verify the XML */
	public int getSchemaType() {
	    return schemaType;
	}

    public void actionPerformed(ActionEvent event) {
        // Events reaching this method are printed only when -debug set a level above 0.
        if(debug > 0) {
            System.out.println("Unhandled action event " + event);
        }
    }

    /** Adds a brief summary listing the errors in parsing the XML 
     *  to the chatter textarea display.
     *  
     * @param xmlErrorHandler The error handler used to manage any errors produced while parsing XML
     */
    private void chatterXMLErrorHandler(XMLErrorHandler xmlErrorHandler) {
        // Appends one line per problem text; with a null handler a single failure notice is logged
        // instead. Output goes through chatter, so this also works from the Execute thread.
        if(xmlErrorHandler != null) {
            String problemText[] = xmlErrorHandler.getProblemListText();
            for(int i=0; i < problemText.length; ++i) {
                 chatter(problemText[i]+"\n");
             }
        } else {
             chatter("Failed to retrieve parsing error record");
        }

    }

    /** The main class called if started from the operating system */
 
	public static void main(String[] argv) {

		// Options are applied to this instance before any window exists, so createComponents later
		// reads them for the initial menu selections.
		XMLTool xmlTool = new XMLTool();

		int i=0;
		
		try {
			while(i < argv.length) {
				// Every argument must start with '-'; an empty string makes charAt throw, which
				// the generic handler turns into a stack trace, help and exit status 10.
				if(argv[i].charAt(0) != '-') {
					System.out.println("Error at "+argv[i]+"\nYou must use an option prefix!");
					printHelp();
					System.exit(10);
				} else if(argv[i].startsWith("-novalidation")) {
				    // -novalidation clears validation and selects no schema; a later -dtd or
				    // -xmlschema resets only the schema type, leaving validation off.
				    xmlTool.validation = false;
					xmlTool.setSchemaType(XMLTextFile.NO_SCHEMA);
				} else if(argv[i].startsWith("-nonamespace")) {
				    xmlTool.namespace = false;
				} else if(argv[i].startsWith("-xmlschema")) {
				    xmlTool.setSchemaType(XMLTextFile.XML_SCHEMA);
				} else if(argv[i].startsWith("-dtd")) {
				    xmlTool.setSchemaType(XMLTextFile.DTD_SCHEMA);
				} else if(argv[i].startsWith("-noUI")) {
				    xmlTool.noUI = true;
				} else if(argv[i].startsWith("-output")) {
				    // Options with a value read argv[++i]; the i++ at the loop end then steps past
				    // that value.
				    xmlTool.transformedXML.setFileName(argv[++i]);
				} else if(argv[i].startsWith("-formatter")) {
				    xmlTool.XMLFormatter = argv[++i];
				} else if(argv[i].startsWith("-debug")) {
				    // A non-numeric level throws NumberFormatException, which the generic handler
				    // reports.
				    debug = Integer.parseInt(argv[++i]);
				} else if(argv[i].startsWith("-xml")) {
				    xmlTool.XML.open(argv[++i]);
				} else if(argv[i].startsWith("-schema")) {
				    xmlTool.schema.open(argv[++i]);
				} else if(argv[i].startsWith("-xslt")) {
				    xmlTool.XSLT.open(argv[++i]);
				}
				
				i++;
				
			}
		} catch(NullPointerException | ArrayIndexOutOfBoundsException e) {
		    // When a value is missing, ++i has already passed the end, so argv[i-1] is the option
		    // itself: for argv {"-xml"}, i becomes 1, argv[1] throws and the message names -xml.
		    if(i > 0) {
		        System.out.println("You must supply an argument to the "+argv[i-1]+" option");
		    } else {
		        System.out.println("You must supply some options");		    
		    }
		    printHelp();
			// Usage errors exit with status 10, while the -noUI run below exits with 1 when
			// parsing or translation fails.
			System.exit(10);
		} catch(Exception e) {
			e.printStackTrace();
			printHelp();
			System.exit(10);
		}

		if(xmlTool.noUI) {
		    try {
		        // Headless run: parse the XML with the chosen settings, translate it with the XSLT
		        // loaded by -xslt, print the result, then save it.
		        if(! xmlTool.XML.parse(xmlTool.schemaType,xmlTool.schema,xmlTool.namespace,xmlTool.validation)) {
		            System.out.println("Execution failed because XML could not be parsed");
		            System.exit(1);
		        }
		        // translateXML has already logged its error through chatter, which prints to
		        // System.out in -noUI mode, before this exits with 1.
		        if(! xmlTool.translateXML()) {
		            System.exit(1);
		        }
		        System.out.println(xmlTool.transformedXML.getText());
		        // written to the -output file when one was given
		        xmlTool.transformedXML.save();
		    } catch(Exception e) {
		        // Exceptions from parsing, translating or saving are reported through er, and main
		        // then returns normally.
		        xmlTool.er.reportException("translating "+xmlTool.XML.getFileName(), e);
		    }
		} else {
		    // FrameUI builds and shows the window; main returns and the Swing event thread keeps
		    // the program running.
		    new FrameUI(xmlTool);
        }
    }

    /**
     *  Log user commands in the
     *  small text area provided for logging progress and errors. 
     * @param mess The message explaining the command.
     */
    
    private void chatter(String mess) {
            // In -noUI mode there is no text area, so messages go to System.out; in the window
            // they are queued on the event thread, so several calls from one thread appear in the
            // order made.
            if(noUI) {
                System.out.print(mess);
            } else {
                // also called from the command thread, so the text area is changed on the event thread
                SwingUtilities.invokeLater(() -> chatter.append(mess));
            }
    }

    /**
     *  This clears
     *  the chatter area, which the user may have added stuff to manually.
     * Called before a new command is launched up, in a separate thread.
     */
    private void chatterClear() {
            // Clears at once rather than through invokeLater; Execute calls it on the event thread
            // before posting "Started command", so the clear happens first.
            if(! noUI)
                chatter.setText("");
    }     
         
    private ExceptionReporter er = new ExceptionReporter();
    
    /**
     *  The core of the tool, that uses javax.xml.tranform.TransformerFactory
     *  to turn XML tagged information in documents, into other styles of document.
     * 
     */

     
    private boolean translateXML(  ) {

        // Compiles the stylesheet from the XSLT object's text and transforms the DOM that
        // XML.getDocument builds with the current schema, namespace and validation settings; the
        // output is gathered in a string.
        try {

        // Create transformation source
        
            StreamSource transformSource = new 
                StreamSource( new StringReader(XSLT.getText()));
        
            // Create transformation Factory
            TransformerFactory transFact =
                TransformerFactory.newInstance();
        
            // Create transformer
            Transformer trans = transFact.newTransformer(transformSource);
        
            // Transform XML source file
            
            Document document = XML.getDocument(schemaType, schema, namespace, validation);

            DOMSource xmlSource = 
                new DOMSource(document);
                
            StringWriter sw = new StringWriter();	    
        
            StreamResult xmlResult = new StreamResult(sw);

            trans.transform(xmlSource, xmlResult);
            
            sw.flush(); // not needed for StringWriter?
            
            // The result replaces whatever transformedXML held, and the Translated XML view shows
            // it.
            transformedXML.setText(sw.toString());
    
        } catch (Exception e) {
            // the buttons follow when the command thread ends
            stopCommand();
            // Any failure, such as a stylesheet that does not compile, ends here and returns false
            // so callers such as main can exit with an error status.
            chatter("Execution error:"+e+"\n");
            e.printStackTrace();
            return false;
        }

        chatter("Translation completed\n");
        return true;
    }
    
    /**
     * Method to write xml document to a string (only so it apppears in the display)
     * 
     * @param node The DOM node to write
     */ 
     
    static String DOMtoString(Node node) {

        // A null node gives a fixed message instead of an exception, so callers always get text to
        // display.
        if(node == null) {
            return "No document loaded";
        }
        
        Transformer transformer;
        try {
            // Use a Transformer to export the document
            TransformerFactory tf = TransformerFactory.newInstance();
            // newTransformer with no stylesheet is the identity transform, so the node is
            // serialized unchanged into the string writer.
            transformer = tf.newTransformer();
            DOMSource documentSource = new DOMSource(node);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);

            transformer.transform(documentSource, result);

            return sw.toString();

        } catch (Exception e){
            // Failures also come back as text rather than an exception, for the same display
            // reason.
            return "Execution error:"+e+"\n";        
        }
    }
    

    /** Print help in response to a usage error. */

	static void printHelp() {
		System.out.println("Usage: XMLTool [ options ]\n"+
		"  -noUI           just parse XML file, and format/translate according to options\n"+
		"  -debug <0-10>   set debug level\n"+
	    "  -output < file>  send all output to file\n"+
	    "  -formatter <name>  process XML using formatter\n"+
	    "  -novalidation   do not verify the XML using DTD or XML Schema\n"+
	    "  -nonamespace    do not use namespaces\n"+ 
	    "  -xmlschema      use XML Schema instead of DTD\n"+ 
	    "  -xml < file>     read XML from file\n" +
	    "  -xslt < file>    read XSLT from file"
		);
	}

    /**
     *  Submits and runs the XMLTool, using a thread, 
     * 
     */
    
    public static class Execute extends Thread {
       
        /**
         * Each instance runs one command on its own thread: the constructor, called on the event
         * thread by the button listeners, clears the log, sets running, updates the buttons and
         * starts the thread, so callers only construct it.
         */
        private final XMLTool tool;
        /**
         * Expected to be PARSE_XML or TRANSLATE_XML; any other value makes run do no work and only
         * reset running.
         */
        private int mode = 0;
        
        // Modes for the execute command
        
 		public static final int PARSE_XML = 1;
		public static final int TRANSLATE_XML = 2;

        public Execute(XMLTool target, int mode) {
            super();

            this.tool = target;
            this.mode = mode;
            
            target.chatterClear();
            target.chatter("Started command\n");

            // running is set before protect so Stop is enabled and Parse and Translate disabled
            // before the thread starts.
            target.running=true;
            target.protect();
            setPriority(MAX_PRIORITY);
            // Construction alone launches the command; calling start again on the same object
            // would throw IllegalThreadStateException.
            start();
        }

        public void run() {

            switch(mode) {
                case PARSE_XML:
                    try {
                        // The returned document is discarded here; the call is made for the parse
                        // itself and for the error handler read next.
                        tool.XML.getDocument(tool.schemaType, tool.schema,tool.namespace,tool.validation);
                        tool.chatterXMLErrorHandler(tool.XML.getXMLErrorHandler());
                    } catch(Exception e) {
                        tool.er.reportException("configuring/running the XML parser", e);
                    }
                    break;
                case TRANSLATE_XML:
                    // The XSLT is parsed without a schema, using the current namespace and
                    // validation settings; translateXML then compiles the stylesheet from its text
                    // whatever this parse reports.
                    try {

                        // Parse the XSLT
                        tool.XSLT.parse(tool.schemaType, null, tool.namespace, tool.validation);

                        // Go ahead an do the translation
                    
                        tool.translateXML();
                    } catch(Exception e) {
                        tool.er.reportException("translating file XML", e);
                    }
                    break;
            }

            // running is volatile, so the event thread sees this write when protect runs there.
            tool.running=false;
            // Swing components are changed on the event thread only
            SwingUtilities.invokeLater(tool::protect);

        }

    }
 
   
    /**
     * Controls how the document is edited as text.
     */

    
    private static class TextEditor 
    extends Container 
    implements DocumentListener {
        
        /**
         * Editor panel for one XMLTextFile: every edit in the area is copied back into the file
         * and marks it altered. setXMLTextFile swaps the file with monitor turned off, so loading
         * text does not count as an edit.
         */
        private final XMLTool tool;
        
        /*
         *  Don't change boxCols, as this controls the size of the window.
         */

        private static final int boxCols = 35;
        /**
         * Mirrors the "*" shown in alteredLabel; setAltered keeps the two in step.
         */
        private boolean altered = false;
        private JTextField alteredLabel = new JTextField(1);
        private XMLTextFile tfc = null;
        
		private JButton save = new JButton("Save");;
		private JButton load = new JButton("Load");
        private JButton parse = new JButton("Parse");
        
        /**
         * Read-only display of the current file's parse status text, refreshed on file change, on
         * edits and by the Parse button.
         */
        private JTextField parseResultLabel = new JTextField(10);
        private JLabel fileNameLabel = new JLabel("File:");
		private JTextField fileNameBox = new JTextField(boxCols);

	    private JTextArea text = new JTextArea();
		private boolean editable = true;

        /** 
         * allows control of whether changes to the text area are monitored */
        private boolean monitor = true;

        public void protect() {
        }

        public TextEditor(XMLTool tool,XMLTextFile tfc) {
			this.tool = tool;
			// setXMLTextFile must come first because setAltered, reached from it and from the
			// document listeners, reads tfc, which is null until then; the area's listener is
			// added only in layoutComponents, so this first load fires no edit events.
			setXMLTextFile(tfc);
            listenToComponents();
            layoutComponents();
          
        }

		private void layoutComponents() {
			
			setLayout(new BorderLayout());
			
			JPanel p = new JPanel();
			p.add(fileNameLabel);
			p.add(fileNameBox);
			p.add(alteredLabel);			
			
            alteredLabel.setEditable(false);
			
			p.add(load);
			p.add(save);
			p.add(parse);
			p.add(parseResultLabel);
			parseResultLabel.setEditable(false);
			parseResultLabel.setBackground(fileNameLabel.getBackground());			
			add(p,BorderLayout.NORTH);
			
			text.setEditable(editable);
			// Registering this object makes every insert or removal in the text area call the
			// update methods below.
			text.getDocument().addDocumentListener(this);			
			JScrollPane sp = new JScrollPane(text);
			sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			// Width comes from the owning tool's xSize; height is 400 pixels.
			sp.setPreferredSize(new Dimension(tool.xSize,400));
			add(sp,BorderLayout.CENTER);						
		}

        private void setAltered(boolean altered) {
            this.altered = altered;
            
            if(altered) {
                alteredLabel.setText("*");
                parseResultLabel.setText(tfc.getParseStatusText());
            } else {
                alteredLabel.setText(" ");
            }
        }
       
        private void listenToComponents() {

		    save.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent event) {
		            // Copies the area text into tfc; it does not write a file.
		            tfc.setText(text.getText());
		        }
		    });
            load.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // monitor stays true here, so reloading non-empty text fires remove and insert
                    // events, marks the editor altered and writes the same text back into tfc.
                    text.setText(tfc.getText());
                }
            });
            parse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Only redisplays tfc's status; it does not start a parse.
                    parseResultLabel.setText(tfc.getParseStatusText());
                }
            });
        }
        
       /**
        * Each insert marks the editor altered and copies the whole area text into tfc, so the file
        * object mirrors the area after every keystroke.
        */
       public void insertUpdate(DocumentEvent e) {

	    if(monitor) {
		    setAltered(true);
		    System.out.println("insertUpdate");
            tfc.setText(text.getText());
	    };
        }

        public void removeUpdate(DocumentEvent e) {

	    if(monitor) {
		    setAltered(true);
		    System.out.println("removeUpdate");
            tfc.setText(text.getText());
	    };
        }

        /**
         * Attribute changes, if any arrive, are handled the same way as inserts and removals.
         */
        public void changedUpdate(DocumentEvent e) {

	    if(monitor) {
		    setAltered(true);
		    System.out.println("changeedUpdate");
            tfc.setText(text.getText());
	    };
        }

		public void setXMLTextFile(XMLTextFile tfc) {

            this.tfc = tfc; 
            fileNameBox.setText(tfc.getFileName());
            // monitor is off during setText because JTextArea.setText fires remove and insert
            // events; without it, switching files would mark the new file altered and write its
            // own text back into it.
            monitor = false;
            text.setText(tfc.getText());
            monitor = true;

            // The altered state is then taken from the file itself, so switching views keeps each
            // file's own edited state.
            setAltered(tfc.altered());        
    		parseResultLabel.setText(tfc.getParseStatusText());
		}
 
	} 

    /**
     * Holds a file's text with a lazily parsed DOM: setText or load resets domStatus to UNCHECKED,
     * and getDocument parses only then, caching either the document or the failure until the text
     * changes again.
     */
    private class TextFileCache {

        private String text = "";
        private String fileName = null;
        private boolean altered = false;
        private Document dom = null;
        
        /**
         * domStatus codes, turned into "unchecked", "OK" or "error" by getParseStatusText.
         */
        public static final int UNCHECKED = 0;
        public static final int CHECKED_OK = 1;
        public static final int CHECKED_ERROR = 2;

        private int domStatus = UNCHECKED;

        TextFileCache() {
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
            // New text invalidates the cached DOM so the next getDocument reparses; the file
            // counts as altered even if the text is unchanged.
            domStatus = UNCHECKED;
            altered=true;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
            altered=true;
        }

        public boolean load() throws FileNotFoundException, IOException {
            // Without a name, load fails with FileNotFoundException before touching the current
            // text.
            if(fileName == null) throw new FileNotFoundException("No filename given");
            text = "";

            BufferedReader in = new BufferedReader(new FileReader(fileName));
            
    		while(true) {
    			String l = in.readLine();
    			if(l == null) { break; }
    			// Each line gets "\n" appended, so CRLF input comes back with LF only and the text
    			// always ends with a newline: "a\r\nb" reads as "a\nb\n"; an empty file leaves the
    			// text empty.
    			text += l+"\n"; // readLine removes the carriage return
    	    }
    	    // Freshly loaded text is unparsed and matches the file, so altered is cleared.
    	    domStatus = UNCHECKED;
            altered=false;
            return true;
        }
        

	    public boolean save() {		

            // Returns false when no file name is set; with one, it clears altered and returns
            // true.
            if(fileName == null)
                 return false;
 
            // Mark the text as unaltered

            altered = false;
            return true;
        
        }

        /** DOM representation of the XML. Serves as a cache, intended use is to return the 
         *  DOM as a representation of the XML in the text cache
         */
        public Document getDocument() throws ParserConfigurationException, SAXException {
            // Parsing happens only in the UNCHECKED state; after a failure dom stays null and
            // repeat calls return null without reparsing until setText or load resets the status.
            if(domStatus == UNCHECKED) {
                DocumentBuilderFactory factory = documentBuilderFactory();
                DocumentBuilder builder = factory.newDocumentBuilder();
                dom = null;

                try {
                     // The string is encoded as UTF-8 bytes for the builder made from the
                     // namespace-aware, validating factory.
                     dom = builder.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
                    domStatus = CHECKED_OK;
                } catch (Exception e) {
                    // Parse errors are reported and recorded as CHECKED_ERROR instead of thrown;
                    // only builder creation can throw ParserConfigurationException to the caller.
                    Utils.reportException("parsing XML",e);
                    domStatus = CHECKED_ERROR;
                }
            }
            return dom;
        } 
        
        public int getParseStatus() {
            return domStatus;
        }

        public String getParseStatusText() {
            switch(domStatus) {
                case UNCHECKED:
                    return "unchecked";
                case CHECKED_OK:
                    return "OK";
                case CHECKED_ERROR:
                    return "error";
                default:
                    return "unknown";
            }
        }

        public boolean altered() {
            return altered;
        }
    }

    private static TransformerFactory tFactory = TransformerFactory.newInstance();

    /**
     * Returns a new factory on each call with namespace awareness and validation always on,
     * independent of the tool's namespace and validation fields; the asserts are checked only when
     * the JVM runs with assertions enabled.
     */
    private static DocumentBuilderFactory documentBuilderFactory() {
        // Need a Namespace aware version of Parser
        javax.xml.parsers.DocumentBuilderFactory factory =
            javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        assert(factory.isValidating());
        assert(factory.isNamespaceAware());

        return factory;
    }
	
    public static class FrameUI extends JFrame {
    
        /**
         * The constructor builds the tool in the order create, layout, listen: layout calls
         * protect, which needs the buttons, and listening needs every menu item to exist.
         */
        private final XMLTool tool;
        
        FrameUI(XMLTool tool) {
            
        this.tool = tool;
        
		tool.createComponents();
		tool.layoutComponents();
		tool.listenToComponents();
		setTitle("XML Tool");
        // pack below resizes the frame to its components' preferred sizes, so this size holds only
        // until then.
        setSize(new Dimension(tool.xSize, tool.ySize));
		// The applet is added as an ordinary component in the centre of the frame's content pane.
		getContentPane().add("Center", tool);
        pack();
		show();
        tool.start();

        }
        
    }

}
