/*
 * Checks the editor's XML when fired by building a DOM with default settings through getDocument,
 * reports any exception, then shows the new status text in the editor's status field.
 */
package db.tools;

import db.lib.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** This class listens for the check of an XML text file
 */
class XMLTextFileEditorCheckListener implements ActionListener{
    private final XMLTextFileEditor editor;
    XMLTextFileEditorCheckListener(XMLTextFileEditor editor){
        this.editor = editor;
    }
    
    public void actionPerformed( ActionEvent ev ){
        try {
            editor.tfc.getDocument();
        } catch(Exception e) {
            Utils.reportException("parsing", e, true);
        }
        editor.parseResultLabel.setText(editor.tfc.getParseStatusText());
    }
}
