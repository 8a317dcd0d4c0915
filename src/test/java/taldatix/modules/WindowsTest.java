/*
 * Tests of the viewer's windows and dialogs against a loaded log: Graph Setup, Parameter
 * Configuration with its Edit Parameter dialog, the Legend, the Data table, the Log window, the
 * Properties tree and the Scatter graph. Each test changes values through the widgets, then checks
 * the shared property set, the labels shown, or drawn pixels. Bad input must be refused with a
 * message while the stored values stay as they were. Windows are found by title, and widgets by
 * type, text or index.
 */
package taldatix.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Logs.*;
import static taldatix.viewer.Viewer.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

import taldatix.modules.PlModuleGraph.PlGraphTimeLabel;
import taldatix.modules.PlModuleGraph.PlGraphTimeSlider;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertySet;

public class WindowsTest {
    /**
     * True when the window holds a JLabel with exactly that text; this is how shown legends and
     * values are found.
     */
    private static boolean has(Window window, String text) {
        return !all(window, JLabel.class, text).isEmpty();
    }

    @Test
    public void graphSetupChangesTheGraphsAndRefusesBadValues() throws Exception {
        open("long.csv", csv(120).getBytes());
        PlPropertySet graph = (PlPropertySet) properties().getProperty("graph");
        click(item("Preferences", "Graph Setup..."));
        Window setup = window("Graph Setup");
        // Field 0 is the graph height and field 1 the pixels per second.
        type(setup, 0, "150");
        type(setup, 1, "8");
        click(find(setup, JCheckBox.class, "Legends enabled"));
        click(find(setup, JButton.class, "OK"));
        waitFor(() -> !setup.isShowing());
        assertEquals(150, graph.getPropertyInt("graphHeight").getValue());
        assertEquals(8, graph.getPropertyInt("pixelsPerSec").getValue());
        // With legends off, no TPS label remains anywhere in the viewer.
        assertFalse(has(start(), "TPS"));

        click(item("Preferences", "Graph Setup..."));
        Window again = window("Graph Setup");
        click(find(again, JCheckBox.class, "Legends enabled"));
        // The check box is ticked again and the ratio set to 0, which Apply refuses with a
        // Configuration Error.
        type(again, 1, "0");
        click(find(again, JButton.class, "Apply"));
        assertEquals("Pixel ratio must be greater than 0", message("Configuration Error"));
        // A height that is not a number makes OK report an error and keep the dialog open, and
        // neither stored value changes.
        type(again, 0, "tall");
        click(find(again, JButton.class, "OK"));
        assertTrue(message("Graph setup Error").endsWith("\"tall\"' is not a numeric value"));
        assertEquals(150, graph.getPropertyInt("graphHeight").getValue());
        assertEquals(8, graph.getPropertyInt("pixelsPerSec").getValue());
        // Valid values then close the dialog, and with legends back on the TPS label shows again.
        type(again, 0, "120");
        type(again, 1, "16");
        click(find(again, JButton.class, "OK"));
        waitFor(() -> !again.isShowing() && has(start(), "TPS"));
    }

    /**
     * Opens Edit Parameter from a parameter's name button, sets the name, description and aliases
     * (one alias per line), then confirms.
     */
    private static void edit(JButton name, String newName, String description, String aliases) throws Exception {
        click(name);
        Window edit = window("Edit Parameter");
        type(edit, 0, newName);
        type(edit, 1, description);
        onEdt(() -> find(edit, JTextArea.class, null).setText(aliases));
        click(find(edit, JButton.class, "Ok"));
        waitFor(() -> !edit.isShowing());
    }

    @Test
    public void parametersSetMinMaxColourNameAndRefuseBadNumbers() throws Exception {
        open("run.csv", CSV.getBytes());
        click(item("Preferences", "Parameters..."));
        Window config = window("Parameter Configuration");
        // New asks for a name in an Input dialog, and the new row then shows a button with that
        // name.
        click(find(config, JButton.class, "New"));
        Window input = window("Input");
        onEdt(() -> find(input, JTextField.class, null).setText("Knock"));
        click(find(input, JButton.class, "OK"));
        JButton name = waitFor(() -> all(config, JButton.class, "Knock").isEmpty() ? null : find(config, JButton.class, "Knock"));
        // The new row's min and max are the last two text fields, and its colour button is the
        // row's last button.
        int fields = all(config, JTextField.class, null).size();
        type(config, fields - 2, "500");
        type(config, fields - 1, "7000");
        List<JButton> row = all(name.getParent(), JButton.class, null);
        onEdt(() -> row.get(row.size() - 1).setBackground(Color.blue));
        edit(name, "Knock", "Engine knock", "Knock\nKnk\n");
        click(find(config, JButton.class, "Apply"));
        // Apply stores the parameter as parameter.Knock, with the blue colour, the range 500 to
        // 7000 and both aliases.
        waitFor(() -> properties().getProperty("parameter.Knock") != null);
        PlParameterInfo info = (PlParameterInfo) properties().getPropertyObj("parameter.Knock").getValue();
        assertEquals("((java.awt.Color[r=0,g=0,b=255]) min(500.0) max(7000.0) aliases[Knock, Knk]", info.toString());
        assertEquals("Engine knock", info.getDescription());
        // the graph's legend shows the parameter's colour
        waitFor(() -> all(start(), JLabel.class, null).stream().anyMatch(l -> l.isOpaque() && Color.blue.equals(l.getBackground())));

        // Renaming to Engine stores parameter.Engine and removes parameter.Knock.
        edit(name, "Engine", "Engine knock", "Knock\n");
        click(find(config, JButton.class, "Apply"));
        waitFor(() -> properties().getProperty("parameter.Engine") != null && properties().getProperty("parameter.Knock") == null);
        // a second Apply in the same dialog changes the renamed parameter
        type(config, fields - 1, "8000");
        click(find(config, JButton.class, "Apply"));
        waitFor(() -> ((PlParameterInfo) properties().getPropertyObj("parameter.Engine").getValue()).getMax() == 8000);

        // A min that is not a number stops Ok with an Input Error naming the parameter, and the
        // dialog stays open.
        type(config, fields - 2, "low");
        click(find(config, JButton.class, "Ok"));
        assertEquals("Bad value for Engine", message("Input Error"));
        assertTrue(config.isShowing());
        click(find(config, JButton.class, "Cancel"));
        waitFor(() -> !config.isShowing());
    }

    @Test
    public void legendFollowsTheTimeAndReopensOnANewLog() throws Exception {
        open("run.csv", CSV.getBytes());
        click(item("Windows", "Legend"));
        Window legend = window("Parameter Values");
        // The legend shows the row at the current time: 00:00.00 with Rpm 1000.
        assertTrue(has(legend, "00:00.00") && has(legend, "1000.0") && has(legend, "Timing"));
        // Setting the current time and notifying the listeners moves the legend to the 1.15 s row.
        properties().getPropertyFloat("graph.currentTime").setValue(1.15f);
        onEdt(start().getProperties()::notifyListeners);
        assertTrue(has(legend, "00:01.15") && has(legend, "2000.0") && has(legend, "14.0"));

        // A new log gets a new legend window showing its own columns: TPS, but no Timing.
        open("long.csv", csv(120).getBytes());
        Window next = waitFor(() -> {
            Window w = window("Parameter Values");
            return w != legend && has(w, "TPS") && !has(w, "Timing") ? w : null;
        });
        // Closing the legend stores that it is no longer displayed.
        onEdt(() -> next.dispatchEvent(new WindowEvent(next, WindowEvent.WINDOW_CLOSING)));
        assertFalse(properties().getPropertyBool("window.legend.displayed").getValue());
    }

    @Test
    public void dataTableSelectsWithTheGraphAndCopies() throws Exception {
        open("run.csv", CSV.getBytes());
        click(item("Windows", "Data"));
        Window data = window("Log Data: Test run");
        JTable table = find(data, JTable.class, null);
        assertEquals(5, table.getRowCount());
        // a drag from row 0 to row 2
        onEdt(() -> {
            ListSelectionModel rows = table.getSelectionModel();
            rows.setValueIsAdjusting(true);
            rows.setSelectionInterval(0, 0);
            rows.setSelectionInterval(0, 2);
            rows.setValueIsAdjusting(false);
        });
        // Rows 0 to 2 become the selection from 0 s to 1.15 s, and the current time moves to the
        // last selected row.
        assertEquals("[0.0, 1.15]", Arrays.toString((float[]) properties().getPropertyObj("graph.selection").getValue()));
        assertEquals(1.15f, properties().getPropertyFloat("graph.currentTime").getValue(), 0);
        assertEquals("Time: 00:01.15    Selected: 00:01.15", find(start(), PlGraphTimeLabel.class, null).getText());
        click(find(data, JButton.class, "Copy"));
        waitFor(() -> ("Time,Rpm,TPS,Timing,Knock\n00:00.00,1000.0,10.0,10.0,0.0\n00:00.53,1500.0,20.0,12.0,0.0\n"
                + "00:01.15,2000.0,0.0,14.0,1.0\n").equals(clipboard()));

        // A selection given high end first, 8 to 1, selects rows 2 to 4, at 1.15, 1.5 and 7.02 s.
        // Row 1, at 0.53 s, lies below 1.
        properties().getPropertyObj("graph.selection").setValue(new float[] { 8, 1 });
        onEdt(start().getProperties()::notifyListeners);
        assertEquals("[2, 3, 4]", Arrays.toString(table.getSelectedRows()));

        // a new log opens the window again, at the size the last one had
        open("run.csv", CSV.getBytes());
        // Opening another log opens a new Data window, told apart by being a different object, at
        // the old window's size.
        Window next = waitFor(() -> {
            Window w = window("Log Data");
            return w != data ? w : null;
        });
        assertEquals(data.getSize(), next.getSize());
        click(find(next, JButton.class, "Close"));
        waitFor(() -> !next.isShowing());
    }

    @Test
    public void logWindowShowsTheMessagesAndClears() throws Exception {
        start();
        click(item("Windows", "Log"));
        Window log = window("TaldaTix Log");
        JTextArea text = find(log, JTextArea.class, null);
        // The log already holds lines from start-up, such as the one for the Scatter command being
        // added.
        assertTrue(text.getText().contains("Added command Scatter\n"));
        // A logged message is appended followed by a newline.
        start().logMessage("one more");
        assertTrue(text.getText().endsWith("one more\n"));
        click(find(log, JButton.class, "Clear"));
        waitFor(() -> text.getText().isEmpty());
        click(find(log, JButton.class, "Close"));
        waitFor(() -> !log.isShowing());
    }

    /**
     * Returns the first child whose text starts with name, since node texts begin with the
     * property name.
     */
    private static Object child(TreeModel model, Object parent, String name) {
        for (int i = 0; i < model.getChildCount(parent); i++)
            if (model.getChild(parent, i).toString().startsWith(name))
                return model.getChild(parent, i);
        throw new AssertionError("No property " + name);
    }

    /**
     * Counts the viewer's components whose class is named PlGraphView.
     */
    private static long graphViews() throws Exception {
        return all(start(), Component.class, null).stream().filter(c -> c.getClass().getSimpleName().equals("PlGraphView")).count();
    }

    @Test
    public void propertiesFollowChangesAndDelete() throws Exception {
        open("long.csv", csv(120).getBytes());
        click(item("Windows", "Properties"));
        Window window = window("TaldaTix Properties");
        // a float set below, here the start time through the slider, reaches the root's observers
        List<Object> heard = new ArrayList<Object>();
        // The root's observer must hear a change to the start time, a float held in the graph set
        // below the root.
        properties().addObserver((o, arg) -> heard.add(o));
        PlGraphTimeSlider slider = find(start(), PlGraphTimeSlider.class, null);
        onEdt(() -> slider.setValue(5));
        assertFalse(heard.isEmpty());
        onEdt(() -> slider.setValue(0));

        JTree tree = find(window, JTree.class, null);
        TreeModel model = tree.getModel();
        Object root = model.getRoot();
        Object view = child(model, root, "view");
        Object second = child(model, view, "2");
        // Selecting view 2 in the tree and pressing Delete must remove view.2 and drop one graph
        // view.
        onEdt(() -> tree.setSelectionPath(new TreePath(new Object[] { root, view, second })));
        long views = graphViews();
        click(find(window, JButton.class, "Delete"));
        // the graph drops the view, and the tree shows view 1 alone, nothing selected
        waitFor(() -> properties().getProperty("view.2") == null && graphViews() == views - 1);
        List<String> rows = new ArrayList<String>();
        for (int r = 0; r < tree.getRowCount(); r++)
            rows.add(tree.getPathForRow(r).getLastPathComponent().toString());
        // Row texts start with the view name and a '('. View 1 must remain, view 2 must be gone,
        // and nothing is selected afterwards.
        assertTrue(rows.toString(), rows.stream().anyMatch(s -> s.startsWith("1(")) && rows.stream().noneMatch(s -> s.startsWith("2(")));
        assertEquals(null, tree.getSelectionPath());
        click(find(window, JButton.class, "Close"));
        waitFor(() -> !window.isShowing());
    }

    /** Black pixels inside the scatter frame's width, on the rows from top up to bottom. */
    private static int points(BufferedImage image, int top, int bottom) {
        int points = 0;
        for (int px = 61; px < image.getWidth() - 61; px++)
            for (int py = top; py < bottom; py++)
                if (image.getRGB(px, py) == Color.black.getRGB())
                    points++;
        return points;
    }

    @Test
    public void scatterPlotsTwoParametersAndReadsTheClick() throws Exception {
        open("long.csv", csv(120).getBytes());
        click(item("Tools", "Scatter"));
        Window scatter = window("Scatter Graph");
        List<Throwable> errors = new ArrayList<Throwable>();
        // Errors thrown on other threads, such as the event thread, are collected, so a failure
        // while painting shows up in the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        onEdt(() -> all(scatter, JComboBox.class, null).get(0).setSelectedItem("RPM"));
        onEdt(() -> all(scatter, JComboBox.class, null).get(1).setSelectedItem("TPS"));
        onEdt(() -> scatter.paint(scatter.getGraphics()));
        // The chosen axes are stored in window.scatter.xlabel and window.scatter.ylabel.
        assertEquals("RPM", properties().getPropertyString("window.scatter.xlabel").getValue());
        assertEquals("TPS", properties().getPropertyString("window.scatter.ylabel").getValue());
        JDialog dialog = (JDialog) scatter;
        // The plot is the dialog's center component, and the test waits until it has been laid
        // out.
        Component graph = waitFor(() -> ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
        waitFor(() -> graph.getWidth() > 0);
        // A click at the plot's middle reads the middle of each range: (1000 + 12900) / 2 = 6950
        // RPM and 90 / 2 = 45 TPS.
        int x = graph.getWidth() / 2, y = graph.getHeight() / 2;
        onEdt(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false)));
        // RPM 1000 to 12900 and TPS 0 to 90: the middle of both ranges
        assertTrue(has(scatter, "6,950.00") && has(scatter, "45.00"));
        assertEquals("[]", errors.toString());
        BufferedImage image = image(graph);
        // More than 50 black pixels inside the frame shows that the points are drawn.
        assertTrue(points(image, 61, image.getHeight() - 61) > 50);
        // a Y that never changes lies on the bottom edge of the plot
        onEdt(() -> all(scatter, JComboBox.class, null).get(1).setSelectedItem("Gear"));
        // Changing an axis replaces the center component. The test therefore waits for a new,
        // laid-out plot and counts points on the single row 60 pixels above its bottom.
        waitFor(() -> {
            Component flat = ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
            if (flat == graph || flat.getWidth() == 0)
                return false;
            BufferedImage edge = image(flat);
            return points(edge, edge.getHeight() - 60, edge.getHeight() - 59) > 50;
        });
        click(find(scatter, JButton.class, "Close"));
        waitFor(() -> !scatter.isShowing());
    }
}
