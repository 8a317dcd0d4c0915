/*
 * Exercises the viewer in this JVM. The tests that use it share the one TaldaTix that Viewer.start
 * creates on first use, so state such as a showing dialog carries from one test to the next. The
 * tests check the menu commands, the About dialogs, the Save As error with no log, the publishing
 * of log messages and PlModule's option parsing.
 */
package taldatix.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Viewer.*;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TaldaTixTest {
    @Test
    public void startsWithTheDefaultModulesCommands() throws Exception {
        TaldaTix viewer = start();
        assertEquals("PocketLOGGER Log Viewer", viewer.getTitle());
        String[][] commands = { { "File", "Open..." }, { "File", "Save As..." }, { "File", "Save Image" },
                { "File", "Print" }, { "File", "Print Preview" }, { "File", "Page Setup..." }, { "File", "Exit" },
                { "Edit", "Copy" }, { "Preferences", "Graph Setup..." }, { "Preferences", "Parameters..." },
                { "Preferences", "Wideband..." }, { "Preferences", "EGRT..." }, { "Preferences", "Double Hz" },
                { "Preferences", "3kGT Timing" }, { "Preferences", "Custom Sensors" }, { "Windows", "Log" },
                { "Windows", "Legend" }, { "Windows", "Data" }, { "Windows", "Properties" },
                { "Tools", "Scatter" }, { "Help", "About TaldaTix" }, { "Help", "About PocketLOGGER" } };
        // item throws an AssertionError for the first path the menus lack, so this loop is the
        // check.
        for (String[] command : commands)
            item(command);
        assertTrue(viewer.getJMenuBar().getMenu(1).isEnabled());
    }

    @Test
    public void aboutDialogsShowTheirPages() throws Exception {
        start();
        click(item("Help", "About TaldaTix"));
        page("About TaldaTix", "engine data logs");
        click(item("Help", "About PocketLOGGER"));
        page("About PocketLOGGER", "DataGFMS");
        // About is built by reflection, with the viewer as its frame and the title About. It runs
        // from invokeLater so a modal dialog cannot block the test, and it wraps checked
        // exceptions because a Runnable may not throw them.
        SwingUtilities.invokeLater(() -> {
            try {
                Class.forName("About").getConstructor(JFrame.class, String.class).newInstance(start(), "About");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        page("About", "log viewer");
    }

    /**
     * Waits for the editor to hold the text, since the page may fill in after the dialog shows.
     * Then it clicks Ok and waits for the close, so a later lookup by a shared prefix such as
     * About does not find this dialog again.
     */
    private static void page(String title, String text) throws Exception {
        Window dialog = window(title);
        JEditorPane editor = find(dialog, JEditorPane.class, null);
        waitFor(() -> editor.getDocument().getText(0, editor.getDocument().getLength()).contains(text));
        click(find(dialog, JButton.class, "Ok"));
        waitFor(() -> !dialog.isShowing());
    }

    /** Runs before any log is loaded: this class opens none. */
    @Test
    public void saveAsWithoutALogShowsAnError() throws Exception {
        start();
        click(item("File", "Save As..."));
        assertEquals("Error: No log file loaded", message("Save Error"));
    }

    @Test
    public void logMessagesArePublished() throws Exception {
        PlPropertyString event = properties().getPropertyString("event.logMessage");
        List<String> heard = new ArrayList<String>();
        // The observer reads the property at each notification, so the list gets one entry per
        // published message.
        event.addObserver((o, arg) -> heard.add(event.getValue()));
        start().logMessage("hello");
        assertEquals("[hello]", heard.toString());
    }

    @Test
    public void optionsAreReadFromTheModuleArguments() {
        String[] args = { "-floattool", "-font", "Serif", "-fontsize" };
        assertTrue(PlModule.getOption(args, "-floattool"));
        assertFalse(PlModule.getOption(args, "-floatslider"));
        StringBuffer value = new StringBuffer("old");
        assertTrue(PlModule.getOption(args, "-font", value));
        assertEquals("Serif", value.toString());
        // An option given last has no value after it, so the lookup fails just as it does for an
        // absent option.
        assertFalse(PlModule.getOption(args, "-fontsize", value));
        assertFalse(PlModule.getOption(args, "-pointsize", value));
    }
}
