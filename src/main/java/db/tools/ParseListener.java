/*
 * Button handler that logs the XML and XSLT file names, starts an Execute thread in PARSE_XML
 * mode, then calls the editor's refresh without waiting for the parse.
 */
package db.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ParseListener implements ActionListener {
    
    private final XMLTool tool;
    
    ParseListener(XMLTool tool) {
        this.tool = tool;
    }
    
    public void actionPerformed(ActionEvent event)  {
        tool.chatter.setText("Parsing "+tool.XML.getFileName()+
        " with " + tool.XSLT.getFileName()+"\n");        
        new XMLTool.Execute(tool, XMLTool.Execute.PARSE_XML);
        tool.text.refresh();
    }
}
