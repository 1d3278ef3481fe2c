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
            // Saves through the XMLTextFile directly; the editor's file name box and altered
            // marker are not refreshed here.
            editor.tfc.save();
        } catch(Exception e){
            Utils.reportException("saving file " + editor.tfc.getFileName(), e);
        }
    }
}
