/*
 * Swing container that shows an XMLTextFile's buffer in an editable text area, above which sit a
 * read-only file name box and a parse status field. User edits reach the XMLTextFile through the
 * DocumentListener methods, which copy the whole text into it with setText and so mark it altered
 * and unchecked. refresh goes the other way, copying the file's name, text and status into the
 * widgets while the monitor flag keeps the listener quiet. open and saveAs use file choosers that
 * remember the last directory, and parse and getDocument hand exceptions from the XMLTextFile to
 * Utils instead of throwing them.
 */
package db.tools;

import db.lib.Utils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** XMLTextFileEditor is an Awt Container in which a text buffer defined by
 * an XMLTextFile object can be viewed and edited.
 * @see db.tools.XMLTextFile
 */

public class XMLTextFileEditor extends Container implements DocumentListener{
    /**
     * Width in columns of the file name box.
     */
    private static final int    boxCols = 35;
    /**
     * Set by setAltered and by the open listener; the altered() method reads the XMLTextFile's own
     * flag instead.
     */
    boolean     altered = false;
    /**
     * Package-private so the action listeners can reach the file directly.
     */
    XMLTextFile tfc = null;
    
    // XML specific
    //
    JTextField parseResultLabel = new JTextField(10);
    private JLabel     fileNameLabel  = new JLabel("File:");
    private JTextField fileNameBox    = new JTextField(boxCols);
    JTextArea text = new JTextArea();
    private boolean editable = true;
    /**
     * False only while refresh replaces the text, so that change is not copied back as a user
     * edit.
     */
    private boolean monitor = true;
    /**
     * Starts at the working directory; after open or saveAs it becomes the folder of the chosen
     * file.
     */
    private File lastSelectedDir = new File(new File("").getAbsolutePath());
    
    /*
     *Constructor 
     */
    public XMLTextFileEditor(XMLTextFile tfc) {
        // Field initialisers have already built the widgets, so refresh can fill them before they
        // are laid out.
        setXMLTextFile(tfc);
        layoutComponents();
    }
    
    private void layoutComponents() {
        setLayout(new java.awt.BorderLayout());
        JPanel filePanel = new JPanel();
        filePanel.add(fileNameLabel);
        filePanel.add(fileNameBox);
        fileNameBox.setEditable(false);
        filePanel.add(parseResultLabel);
        parseResultLabel.setEditable(false);
        add(filePanel, BorderLayout.NORTH);
        
        text.setEditable(editable);
        text.getDocument().addDocumentListener(this);
        
        JScrollPane scrollPane = 
            new JScrollPane(text);
        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // The text area is given a preferred height of 400 pixels.
        scrollPane.setPreferredSize(new Dimension(filePanel.getWidth(), 400));
        add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Marks an unsaved buffer with a trailing "*", so "a.xml" is shown as "a.xml*".
     */
    private void setAltered(boolean val){
        altered = val;
        if(altered){
            fileNameBox.setText(tfc.getFileName() + "*");
            parseResultLabel.setText(tfc.getParseStatusText());
        } else {
            fileNameBox.setText(tfc.getFileName());
        }
    }
    
    public boolean altered(){
        return tfc.altered();
    }
    
    public void save(){
        try {
            // With no file name save writes nothing, and refresh only redraws the current state.
            tfc.save();
            refresh();
        } catch (Exception e) {
            Utils.reportException("saving file " + tfc.getFileName(), e);
        }
    }
    
    public void saveAs() {
        try {
            JFileChooser ch = new JFileChooser(lastSelectedDir);
            ch.setFileFilter(tfc.getDotExtensionFileFilter());
            String fn = tfc.getFileName();
            if(fn == null)
                fn = "nemo";
            ch.setSelectedFile(new File(fn));
            if(ch.showSaveDialog(this) == JFileChooser.APPROVE_OPTION){
                // Holds the chosen file for a moment; the next lines store its path and then
                // replace it with its parent folder.
                lastSelectedDir = ch.getSelectedFile();
                tfc.setFileName(lastSelectedDir.getPath());
                lastSelectedDir = lastSelectedDir.getParentFile();
                tfc.save();
                refresh();
            }
        } catch (Exception e) {
            Utils.reportException("saving file " + tfc.getFileName(), e);
        }
    }
    
    public void open(){
        try {
            JFileChooser ch = new JFileChooser(lastSelectedDir);
            ch.setFileFilter(tfc.getDotExtensionFileFilter());
            if(ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
                lastSelectedDir = ch.getSelectedFile();
                // If open throws, the step below is skipped and lastSelectedDir keeps the chosen
                // file.
                tfc.open(lastSelectedDir.getPath());
                lastSelectedDir = lastSelectedDir.getParentFile();
                refresh();
            }
        } catch (Exception e) {
            Utils.reportException("loading file " + tfc.getFileName(), e);
        }
    }
    
    public void clear(){
        // Both setters mark the file altered, so after clearing it shows as unsaved and unchecked.
        tfc.setText("");
        tfc.setFileName(null);
        refresh();
    }
    
    public org.w3c.dom.Document getDocument(int schemaType, XMLTextFile schemaFile, boolean namespaceAware, boolean validating) {
        try {
            return tfc.getDocument(schemaType, schemaFile, namespaceAware, validating);
        } catch(Exception e){
            Utils.reportException("parsing", e, true);
            return null;
        }
    }
    
    /**
     * On an exception it returns false and leaves the status field as it was.
     */
    public boolean parse(int schemaType, XMLTextFile schemaFile, boolean namespaceAware, boolean validating) {
        boolean res = false;
        try {
            res = tfc.parse(schemaType, schemaFile, namespaceAware, validating);
        } catch(Exception e){
            Utils.reportException("parsing", e, true);
            return false;
        }
        parseResultLabel.setText(tfc.getParseStatusText());
        return res;
    }
    
    /**
     * Every insert copies the whole text area into the file, which resets its status to unchecked.
     */
    public void insertUpdate(DocumentEvent e) {
        if(monitor){
            setAltered(true);
            tfc.setText(text.getText());
        }
    }
    
    public void removeUpdate(DocumentEvent e) {
        if(monitor){
            setAltered(true);
            tfc.setText(text.getText());
        }
    }
    
    public void changedUpdate(DocumentEvent e) {
        if(monitor){
            setAltered(true);
            tfc.setText(text.getText());
        }
    }
    
    public void setXMLTextFile(XMLTextFile tfc){
        this.tfc = tfc;
        refresh();
    }
    
    public XMLTextFile getXMLTextFile(){
        return tfc;
    }
    
    /**
     * Pushes the XMLTextFile's state into the widgets; call it after changing the file from
     * outside the editor.
     */
    public void refresh(){
        fileNameBox.setText(tfc.getFileName());
        monitor = false;
        text.setText(tfc.getText());
        monitor = true;
        // Run after the text is set, so the "*" follows the file's own altered flag.
        setAltered(tfc.altered());
        parseResultLabel.setText(tfc.getParseStatusText());
    }
    
    public void protect() { }
}
