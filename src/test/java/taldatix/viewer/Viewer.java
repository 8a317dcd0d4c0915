package taldatix.viewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Test helper: runs the program as TaldaTix.main does, one viewer a JVM, and works its menus and
 * windows.
 */
public class Viewer {
    private static TaldaTix ourViewer = null;

    public static TaldaTix start(String... args) throws Exception {
        if (ourViewer == null) {
            TaldaTix.main(args);
            for (Frame frame : Frame.getFrames())
                if (frame instanceof TaldaTix)
                    ourViewer = (TaldaTix) frame;
        }
        if (ourViewer == null)
            throw new AssertionError("TaldaTix did not start");
        return ourViewer;
    }

    public static PlPropertySet properties() throws Exception {
        return start().getProperties();
    }

    /** Reads the log through the registered filters and makes it the current log, as File > Open does. */
    public static PlLogInterface open(String name, byte[] data) throws Exception {
        TaldaTix viewer = start();
        PlLogInterface log = viewer.inputLog(name, new ByteArrayInputStream(data));
        onEdt(() -> viewer.setCurrentLog(log));
        return log;
    }

    /** The menu item under the menu bar's path, such as "File", "Exit". */
    public static JMenuItem item(String... path) throws Exception {
        JMenuBar bar = start().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i).getText().equals(path[0]))
                return item(bar.getMenu(i), path, 1);
        throw new AssertionError("No menu " + path[0]);
    }

    private static JMenuItem item(JMenu menu, String[] path, int depth) {
        for (Component c : menu.getMenuComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(path[depth]))
                return depth == path.length - 1 ? (JMenuItem) c : item((JMenu) c, path, depth + 1);
        throw new AssertionError("No item " + path[depth] + " in " + menu.getText());
    }

    /** Clicks later on the event thread, so a modal dialog it opens does not hold the test. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    public static void onEdt(Runnable work) throws Exception {
        SwingUtilities.invokeAndWait(work);
    }

    /** Polls until the call gives something other than null or false. */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = call.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /** Waits for the showing window whose title starts with the given text. */
    public static Window window(String title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().startsWith(title))
                    return w;
            return null;
        });
    }

    /** The components of a type in tree order, those with text only where text is given. */
    public static <T extends Component> List<T> all(Container root, Class<T> type, String text) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            String own = c instanceof AbstractButton ? ((AbstractButton) c).getText()
                    : c instanceof JLabel ? ((JLabel) c).getText() : null;
            if (type.isInstance(c) && (text == null || (own != null && own.trim().equals(text))))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(all((Container) c, type, text));
        }
        return found;
    }

    public static <T extends Component> T find(Container root, Class<T> type, String text) {
        List<T> found = all(root, type, text);
        if (found.isEmpty())
            throw new AssertionError("No " + type.getSimpleName() + " " + text);
        return found.get(0);
    }

    /** Sets the text of the dialog's text field, counted in tree order. */
    public static void type(Window window, int field, String text) throws Exception {
        onEdt(() -> all(window, JTextField.class, null).get(field).setText(text));
    }

    /** Clicks OK on the message the dialog shows, and returns the message. */
    public static String message(String title) throws Exception {
        Window dialog = window(title);
        String message = (String) find(dialog, JOptionPane.class, null).getMessage();
        click(find(dialog, JButton.class, "OK"));
        waitFor(() -> !dialog.isShowing());
        return message;
    }

    /** Picks the file, with the filter described so, in the chooser that the menu item opens. */
    public static void choose(JMenuItem command, String title, File file, String filter) throws Exception {
        click(command);
        JFileChooser chooser = find(window(title), JFileChooser.class, null);
        onEdt(() -> {
            for (FileFilter f : chooser.getChoosableFileFilters())
                if (f.getDescription().equals(filter))
                    chooser.setFileFilter(f);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** The component as paint draws it. */
    public static BufferedImage image(Component component) throws Exception {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> component.paint(image.createGraphics()));
        return image;
    }

    /** The clipboard's text, or null while it holds none. */
    public static Object clipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs a class's main in a new JVM in the folder, and returns what it printed. */
    public static String child(File dir, Class<?> main, String... args) throws Exception {
        return child(dir, location(TaldaTix.class), main, args);
    }

    /** The same, with the program's classes taken from the given class path. */
    public static String child(File dir, String classes, Class<?> main, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(classes + File.pathSeparator + location(main));
        command.add(main.getName());
        for (String arg : args)
            command.add(arg);
        File out = new File(dir, "child.out");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroyForcibly();
        return new String(Files.readAllBytes(out.toPath()));
    }

    public static String location(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** A new empty folder under the working directory. */
    public static File folder(String name) throws Exception {
        return Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), name).toFile();
    }
}
