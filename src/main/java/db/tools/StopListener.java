/*
 * Stop button handler that has the tool clear its running flag and reset which command buttons are
 * enabled.
 */
package db.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StopListener implements ActionListener {
    private final XMLTool tool;
    
     StopListener(XMLTool tool) {
          this.tool = tool;
     }   
     public void actionPerformed(ActionEvent event)  {
        tool.stopButton();
     }	
}
