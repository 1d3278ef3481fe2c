package db.tools;

import db.lib.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/** This class listens for the opening of an XML text file
 */
class XMLTextFileEditorOpenListener implements ActionListener{
    private final XMLTextFileEditor editor;
    XMLTextFileEditorOpenListener(XMLTextFileEditor editor){
        this.editor = editor;
    }
    
    public void actionPerformed( ActionEvent ev ){
        try {
            // Starts in the chooser's default directory, not the editor's last one.
            JFileChooser ch = new JFileChooser();
            ch.setFileFilter(editor.tfc.getDotExtensionFileFilter());
            if(ch.showOpenDialog(editor) == JFileChooser.APPROVE_OPTION){
                editor.tfc.open(ch.getSelectedFile().getPath());
                editor.altered = false;
                // refresh shows the loaded text without the document listener taking it for an
                // edit, so the file stays unaltered with its parse status.
                editor.refresh();
            }
        } catch(Exception e) {
            Utils.reportException("loading file " + editor.tfc.getFileName(), e);
        }
    }
}
