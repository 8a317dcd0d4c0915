/*
 * Filters file-chooser listings by the end of the file name, ignoring case, and always passes
 * directories so the user can browse into them. It also carries a format object that the caller
 * reads back with getFilter.
 */
package taldatix.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 A PlLog-specific FileFilter.
 */
class PlLogFilter extends FileFilter {
    private Object myFilter;
    private String myTypes[], myDescription;

    public PlLogFilter(Object inputFormat, String types[], String description) {
        myFilter = inputFormat;
        myTypes = types;
        myDescription = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory())
            return true;

        String fileName = f.getName();
        return accept(fileName);
    }

    /**
     * Endings match as plain suffixes, so "log" also accepts "catalog"; include the dot to require
     * a real extension.
     */
    public boolean accept(String fileName) {

        String compare = fileName.toLowerCase();

        for (int i = 0; i < myTypes.length; i++)
            if (compare.endsWith(myTypes[i].toLowerCase()))
                return true;

        return false;
    }

    public String getDescription() {
        return myDescription;
    }

    public Object getFilter() {
        return myFilter;
    }
}
