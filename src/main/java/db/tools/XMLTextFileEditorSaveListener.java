package db.tools;

import db.lib.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** This class listens for the save of an XML text file
 */
class XMLTextFileEditorSaveListener implements ActionListener{
    private final XMLTextFileEditor editor;
    XMLTextFileEditorSaveListener(XMLTextFileEditor editor){
        this.editor = editor;
    }
    public void actionPerformed( ActionEvent ev ){
        try {
            // Saves through the XMLTextFile, then shows the saved state in the editor.
            editor.tfc.save();
            editor.refresh();
        } catch(Exception e){
            Utils.reportException("saving file " + editor.tfc.getFileName(), e);
        }
    }
}
