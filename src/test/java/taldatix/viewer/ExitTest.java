/*
 * Checks that File > Exit saves the configuration that the next start reads. The test runs this
 * class's main twice in a new folder, each time in its own JVM. With -exitdialog, main moves the
 * window and answers the exit dialog first No, then Yes. Without arguments, it prints where the
 * restored window stands and quits.
 */
package taldatix.viewer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Viewer.*;

import java.io.File;

import javax.swing.JButton;

import org.junit.Test;

public class ExitTest {
    /** Exit with -exitdialog: No keeps the viewer, Yes saves the configuration that the next start reads. */
    @Test
    public void exitSavesTheConfigurationForTheNextStart() throws Exception {
        File dir = folder("exit");
        String first = child(dir, ExitTest.class, "-exitdialog");
        assertTrue(first, first.contains("kept after No"));
        assertTrue(new File(dir, "taldatix.cfg").isFile());
        String second = child(dir, ExitTest.class);
        assertTrue(second, second.contains("Using saved configuration"));
        assertTrue(second, second.contains("window at 123,45"));
        assertFalse(second, second.contains("kept after No"));
    }

    public static void main(String[] args) throws Exception {
        TaldaTix viewer = start(args);
        if (args.length == 0) {
            System.out.println("window at " + viewer.getX() + "," + viewer.getY());
            System.exit(0);
        }
        onEdt(() -> viewer.setLocation(123, 45));
        // Exit is chosen only after the move has reached window.main.x in the properties.
        waitFor(() -> properties().getPropertyInt("window.main.x").getValue() == 123);
        click(item("File", "Exit"));
        click(find(window("TaldaTix"), JButton.class, "No"));
        // Gives the No reply time to be handled before isShowing is read.
        Thread.sleep(500);
        System.out.println("kept after No: " + viewer.isShowing());
        click(item("File", "Exit"));
        click(find(window("TaldaTix"), JButton.class, "Yes"));
        Thread.sleep(10000);
    }
}
