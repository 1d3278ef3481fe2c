/*
 * Translate button handler that logs the XML and XSLT file names, starts an Execute thread in
 * TRANSLATE_XML mode, then calls the editor's refresh without waiting for the result.
 */
package db.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TranslateListener implements ActionListener {
    private final XMLTool tool;
    
    TranslateListener(XMLTool tool) {
        this.tool = tool;
    }   
    public void actionPerformed(ActionEvent event)  {
        tool.chatter.setText("Translating "+tool.XML.getFileName()+
        " with " + tool.XSLT.getFileName()+"\n");        
        new XMLTool.Execute(tool, XMLTool.Execute.TRANSLATE_XML);
        tool.text.refresh();
    }
}
