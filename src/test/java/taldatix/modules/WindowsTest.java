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

import taldatix.modules.PlModuleGraph.PlGraphTimeSlider;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertySet;

public class WindowsTest {
    private static boolean has(Window window, String text) {
        return !all(window, JLabel.class, text).isEmpty();
    }

    @Test
    public void graphSetupChangesTheGraphsAndRefusesBadValues() throws Exception {
        open("long.csv", csv(120).getBytes());
        PlPropertySet graph = (PlPropertySet) properties().getProperty("graph");
        click(item("Preferences", "Graph Setup..."));
        Window setup = window("Graph Setup");
        type(setup, 0, "150");
        type(setup, 1, "8");
        click(find(setup, JCheckBox.class, "Legends enabled"));
        click(find(setup, JButton.class, "OK"));
        waitFor(() -> !setup.isShowing());
        assertEquals(150, graph.getPropertyInt("graphHeight").getValue());
        assertEquals(8, graph.getPropertyInt("pixelsPerSec").getValue());
        assertFalse(has(start(), "TPS"));

        click(item("Preferences", "Graph Setup..."));
        Window again = window("Graph Setup");
        click(find(again, JCheckBox.class, "Legends enabled"));
        type(again, 1, "0");
        click(find(again, JButton.class, "Apply"));
        assertEquals("Pixel ratio must be greater than 0", message("Configuration Error"));
        type(again, 0, "tall");
        click(find(again, JButton.class, "OK"));
        assertTrue(message("Graph setup Error").endsWith("\"tall\"' is not a numeric value"));
        assertEquals(150, graph.getPropertyInt("graphHeight").getValue());
        assertEquals(8, graph.getPropertyInt("pixelsPerSec").getValue());
        type(again, 0, "120");
        type(again, 1, "16");
        click(find(again, JButton.class, "OK"));
        waitFor(() -> !again.isShowing() && has(start(), "TPS"));
    }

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
        click(find(config, JButton.class, "New"));
        Window input = window("Input");
        onEdt(() -> find(input, JTextField.class, null).setText("Rpm"));
        click(find(input, JButton.class, "OK"));
        JButton name = waitFor(() -> all(config, JButton.class, "Rpm").isEmpty() ? null : find(config, JButton.class, "Rpm"));
        int fields = all(config, JTextField.class, null).size();
        type(config, fields - 2, "500");
        type(config, fields - 1, "7000");
        List<JButton> row = all(name.getParent(), JButton.class, null);
        onEdt(() -> row.get(row.size() - 1).setBackground(Color.red));
        edit(name, "Rpm", "Engine speed", "Rpm\nRevs\n");
        click(find(config, JButton.class, "Apply"));
        waitFor(() -> properties().getProperty("parameter.Rpm") != null);
        PlParameterInfo info = (PlParameterInfo) properties().getPropertyObj("parameter.Rpm").getValue();
        assertEquals("((java.awt.Color[r=255,g=0,b=0]) min(500.0) max(7000.0) aliases[Rpm, Revs]", info.toString());
        assertEquals("Engine speed", info.getDescription());
        // the graph's legend shows the parameter's colour
        waitFor(() -> all(start(), JLabel.class, null).stream().anyMatch(l -> l.isOpaque() && Color.red.equals(l.getBackground())));

        edit(name, "Engine", "Engine speed", "Rpm\n");
        click(find(config, JButton.class, "Apply"));
        waitFor(() -> properties().getProperty("parameter.Engine") != null && properties().getProperty("parameter.Rpm") == null);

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
        assertTrue(has(legend, "00:00.00") && has(legend, "1000.0") && has(legend, "Timing"));
        properties().getPropertyFloat("graph.currentTime").setValue(1.5f);
        onEdt(start().getProperties()::notifyListeners);
        assertTrue(has(legend, "00:01.50") && has(legend, "2500.0") && has(legend, "40.0"));

        open("long.csv", csv(120).getBytes());
        Window next = waitFor(() -> {
            Window w = window("Parameter Values");
            return w != legend && has(w, "TPS") && !has(w, "Timing") ? w : null;
        });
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
        // a drag from row 1 to row 3
        onEdt(() -> {
            ListSelectionModel rows = table.getSelectionModel();
            rows.setValueIsAdjusting(true);
            rows.setSelectionInterval(1, 1);
            rows.setSelectionInterval(1, 3);
            rows.setValueIsAdjusting(false);
        });
        assertEquals("[0.5, 1.5]", Arrays.toString((float[]) properties().getPropertyObj("graph.selection").getValue()));
        assertEquals(1.5f, properties().getPropertyFloat("graph.currentTime").getValue(), 0);
        click(find(data, JButton.class, "Copy"));
        waitFor(() -> ("Time,Rpm,TPS,Timing,Knock\n00:00.50,1500.0,20.0,12.0,0.0\n00:01.00,2000.0,0.0,14.0,1.0\n"
                + "00:01.50,2500.0,40.0,16.0,0.0\n").equals(clipboard()));

        properties().getPropertyObj("graph.selection").setValue(new float[] { 2, 1 });
        onEdt(start().getProperties()::notifyListeners);
        assertEquals("[2, 3, 4]", Arrays.toString(table.getSelectedRows()));
        click(find(data, JButton.class, "Close"));
        waitFor(() -> !data.isShowing());
    }

    @Test
    public void logWindowShowsTheMessagesAndClears() throws Exception {
        start();
        click(item("Windows", "Log"));
        Window log = window("TaldaTix Log");
        JTextArea text = find(log, JTextArea.class, null);
        assertTrue(text.getText().contains("Added command Scatter\n"));
        start().logMessage("one more");
        assertTrue(text.getText().endsWith("one more\n"));
        click(find(log, JButton.class, "Clear"));
        waitFor(() -> text.getText().isEmpty());
        click(find(log, JButton.class, "Close"));
        waitFor(() -> !log.isShowing());
    }

    private static Object child(TreeModel model, Object parent, String name) {
        for (int i = 0; i < model.getChildCount(parent); i++)
            if (model.getChild(parent, i).toString().startsWith(name))
                return model.getChild(parent, i);
        throw new AssertionError("No property " + name);
    }

    @Test
    public void propertiesFollowChangesAndDelete() throws Exception {
        open("long.csv", csv(120).getBytes());
        click(item("Windows", "Properties"));
        Window window = window("TaldaTix Properties");
        // a float set below, here the start time through the slider, reaches the root's observers
        List<Object> heard = new ArrayList<Object>();
        properties().addObserver((o, arg) -> heard.add(o));
        PlGraphTimeSlider slider = find(start(), PlGraphTimeSlider.class, null);
        onEdt(() -> slider.setValue(5));
        assertFalse(heard.isEmpty());
        onEdt(() -> slider.setValue(0));

        JTree tree = find(window, JTree.class, null);
        TreeModel model = tree.getModel();
        Object root = model.getRoot();
        Object directory = child(model, root, "directory");
        Object fileSave = child(model, directory, "fileSave");
        onEdt(() -> tree.setSelectionPath(new TreePath(new Object[] { root, directory, fileSave })));
        click(find(window, JButton.class, "Delete"));
        waitFor(() -> properties().getProperty("directory.fileSave") == null);
        assertTrue(properties().getProperty("directory.fileLoad") != null);
        click(find(window, JButton.class, "Close"));
        waitFor(() -> !window.isShowing());
    }

    @Test
    public void scatterPlotsTwoParametersAndReadsTheClick() throws Exception {
        open("long.csv", csv(120).getBytes());
        click(item("Tools", "Scatter"));
        Window scatter = window("Scatter Graph");
        List<Throwable> errors = new ArrayList<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        onEdt(() -> all(scatter, JComboBox.class, null).get(0).setSelectedItem("Rpm"));
        onEdt(() -> all(scatter, JComboBox.class, null).get(1).setSelectedItem("TPS"));
        onEdt(() -> scatter.paint(scatter.getGraphics()));
        assertEquals("Rpm", properties().getPropertyString("window.scatter.xlabel").getValue());
        assertEquals("TPS", properties().getPropertyString("window.scatter.ylabel").getValue());
        JDialog dialog = (JDialog) scatter;
        Component graph = waitFor(() -> ((BorderLayout) dialog.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
        waitFor(() -> graph.getWidth() > 0);
        int x = graph.getWidth() / 2, y = graph.getHeight() / 2;
        onEdt(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, x, y, 1, false)));
        // Rpm 1000 to 12900 and TPS 0 to 90: the middle of both ranges
        assertTrue(has(scatter, "6,950.00") && has(scatter, "45.00"));
        assertEquals("[]", errors.toString());
        BufferedImage image = image(graph);
        int points = 0;
        for (int px = 61; px < image.getWidth() - 61; px++)
            for (int py = 61; py < image.getHeight() - 61; py++)
                if (image.getRGB(px, py) == Color.black.getRGB())
                    points++;
        assertTrue(points > 50);
        click(find(scatter, JButton.class, "Close"));
        waitFor(() -> !scatter.isShowing());
    }
}
