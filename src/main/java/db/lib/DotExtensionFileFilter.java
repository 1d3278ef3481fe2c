package db.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files whose name ends in a dot followed
 * by one of the given extensions, e.g. new DotExtensionFileFilter("XML Files", new String[]{"xml"}).
 */
public class DotExtensionFileFilter extends FileFilter {
    private String description;
    private String[] extensions;

    public DotExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        for (int i = 0; i < extensions.length; i++) {
            if (f.getName().endsWith("." + extensions[i])) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
