/*
 * Places AWT components in a container that uses GridBagLayout: each call builds a constraint
 * object, registers it with the layout and then adds the component. The shorter overloads pass
 * fixed defaults to the full version.
 */
package db.lib;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class AWT {

  /* General utility routine for general constraining, helps with GridBagLayouts */
  public static void constrain (Container container,
				Component component,
				int grid_x, int grid_y, 
				int grid_width, int grid_height,
				int fill, int anchor, 
				double weight_x, double weight_y,
				int top, int left, int bottom, int right) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx=grid_x; c.gridy=grid_y;
    c.gridwidth = grid_width;   c.gridheight = grid_height;
    c.fill=fill;    c.anchor=anchor;
    c.weightx=weight_x; c.weighty=weight_y;
    // Insets are set only when the four margins add up to more than zero; otherwise the constraint
    // keeps its default.
    if ((top+bottom+left+right) > 0) {
      c.insets = new Insets(top, left, bottom, right);
    }
    ((GridBagLayout)container.getLayout()).setConstraints(component, c);
    container.add(component);
  }

  public static void constrain (Container container,
				Component component,
				int grid_x, int grid_y, 
				int grid_width, int grid_height,
				int fill, int anchor, 
				double weight_x, double weight_y) {
    constrain(container, component, grid_x, grid_y, grid_width, grid_height, 
	      fill, anchor, weight_x, weight_y, 0, 0, 0, 0);
  }

  public static void constrain (Container container,
				Component component,
				int grid_x, int grid_y, 
				int grid_width, int grid_height) {
    // Defaults: no fill, anchored top-left, zero weights so the cell does not grow, and no
    // margins.
    constrain(container, component, grid_x, grid_y, grid_width, grid_height, 
	      GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 
	      0., 0., 0, 0, 0, 0);
  }

}
