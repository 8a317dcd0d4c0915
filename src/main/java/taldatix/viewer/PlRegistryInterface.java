package taldatix.viewer;

import javax.swing.JFrame;

/**
 The viewer as the modules see it: filters, menu commands, the current log and the shared
 properties.
 */
public interface PlRegistryInterface {
    public void addInputFilter(PlInputFilter inputFilter, String[] args, String extension) throws Exception;

    public void addOutputFilter(PlOutputFilter outputFilter, String[] args, String extension) throws Exception;

    public void addCommand(PlMenuCommand command, String menuString, String commandString, boolean separator) throws Exception;

    public JFrame getFrame();

    public PlLogInterface getCurrentLog();

    public PlPropertySet getProperties();

    public void logMessage(String message);
}
