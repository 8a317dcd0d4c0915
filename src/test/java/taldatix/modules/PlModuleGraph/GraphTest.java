/*
 * Tests of the graph module, driven through the running viewer. They cover clicks that set the
 * current time, shift-clicks that select, the pop-up menu's zoom, parameter and close items, the
 * New Graph button, the time slider, saving the graphs as an image, print preview, and copying the
 * selected rows. The helpers find components by type and read the graph.* properties. The start
 * time and pixels per second from those properties turn a time into the pixel column used for the
 * synthetic mouse events.
 */
package taldatix.modules.PlModuleGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Logs.CSV;
import static taldatix.viewer.Logs.csv;
import static taldatix.viewer.Viewer.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;

import org.junit.Test;

import taldatix.viewer.PlPropertySet;

public class GraphTest {
    /**
     * Returns the first PlGraphWindow found in the viewer.
     */
    private static PlGraphWindow graphWindow() throws Exception {
        return find(start(), PlGraphWindow.class, null);
    }

    /**
     * Returns the PlGraph of a view, counted in component order across the window.
     */
    private static PlGraphWindow.PlGraphView.PlGraph graph(int view) throws Exception {
        return all(graphWindow(), PlGraphWindow.PlGraphView.PlGraph.class, null).get(view);
    }

    /**
     * Reads a graph.* float property such as startTime or currentTime.
     */
    private static float time(String name) throws Exception {
        return properties().getPropertyFloat("graph." + name).getValue();
    }

    private static int ratio() throws Exception {
        return properties().getPropertyInt("graph.pixelsPerSec").getValue();
    }

    /** A left click at the pixel of that time, with shift or not, as the mouse gives it. */
    private static void clickAt(float seconds, boolean shift) throws Exception {
        Component graph = graph(0);
        // Gives the pixel column for a time. For example, with startTime 0 and 10 px a second, 2.1
        // s gives x 21.
        int x = Math.round((seconds - time("startTime")) * ratio());
        int modifiers = InputEvent.BUTTON1_MASK | (shift ? InputEvent.SHIFT_MASK : 0);
        // The click is dispatched straight to the graph on the event thread, so no real mouse or
        // screen position is involved.
        onEdt(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, modifiers, x, 10, 1, false)));
    }

    /**
     * True when any pixel in column x has exactly that colour.
     */
    private static boolean hasColor(BufferedImage image, int x, Color color) {
        for (int y = 0; y < image.getHeight(); y++)
            if (image.getRGB(x, y) == color.getRGB())
                return true;
        return false;
    }

    private static String labelText() throws Exception {
        return find(start(), PlGraphTimeLabel.class, null).getText();
    }

    @Test
    public void clicksSetTheTimeAndShiftClicksSelect() throws Exception {
        open("long.csv", csv(120).getBytes());
        clickAt(2.1f, false);
        // A click at 2.1 s leaves the current time at 2 s, so the click settles on a sample time
        // rather than the exact pixel time.
        assertEquals(2f, time("currentTime"), 0);
        assertEquals("Time: 00:02.00", labelText());
        // With shift held, the click selects from the current time at 2 s to 5 s, and the label
        // adds the selection's 3 s length.
        clickAt(5f, true);
        assertEquals("Time: 00:05.00    Selected: 00:03.00", labelText());
        BufferedImage image = image(graph(0));
        Color selected = new Color(220, 220, 220);
        // The selection is shaded light grey: the column at 3.5 s inside it has that grey, and the
        // one at 6.5 s outside has none. Both x values assume a start time of 0.
        assertTrue(hasColor(image, Math.round(3.5f * ratio()), selected));
        assertFalse(hasColor(image, Math.round(6.5f * ratio()), selected));

        // after a zoom rebuilds the views, clearing the selection repaints where it was
        List<Rectangle> repainted = new ArrayList<Rectangle>();
        // Installs a RepaintManager that records every dirty region requested on a PlGraph, and
        // still passes each one on so painting carries on as usual.
        onEdt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                if (c instanceof PlGraphWindow.PlGraphView.PlGraph)
                    repainted.add(new Rectangle(x, y, w, h));
                super.addDirtyRegion(c, x, y, w, h);
            }
        }));
        run(menu(0, "Zoom In"));
        // Regions from the zoom are dropped, so only the repaints caused by the next click are
        // counted.
        onEdt(repainted::clear);
        clickAt(1f, false);
        assertEquals(null, properties().getPropertyObj("graph.selection").getValue());
        // Computes the old selection's span at the zoomed ratio; some recorded region must cover
        // it from left to right.
        int left = Math.round(2 * ratio()), right = Math.round(5 * ratio());
        assertTrue(repainted.toString(), repainted.stream().anyMatch(r -> r.x <= left && r.x + r.width > right));
    }

    /** The pop-up menu of a view's graph, as a right button press shows it. */
    private static JPopupMenu popup(int view) throws Exception {
        Component graph = graph(view);
        // Sends a right-button press marked as a popup trigger.
        onEdt(() -> graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 20, 20, 1, true)));
        // The pop-up appears later, so the test polls every window for a showing JPopupMenu.
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                for (JPopupMenu popup : all(w, JPopupMenu.class, null))
                    if (popup.isShowing())
                        return popup;
            return null;
        });
    }

    private static JMenuItem menu(int view, String item) throws Exception {
        JPopupMenu popup = popup(view);
        // Hides the pop-up before its items are searched. Top-level items are tried first, then
        // the items of the first entry's submenu.
        onEdt(() -> popup.setVisible(false));
        for (Component c : popup.getComponents())
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
                return (JMenuItem) c;
        for (Component c : ((JMenu) popup.getComponent(0)).getMenuComponents())
            if (((JMenuItem) c).getText().equals(item))
                return (JMenuItem) c;
        throw new AssertionError("No " + item);
    }

    private static void run(javax.swing.AbstractButton item) throws Exception {
        // Runs doClick on the event thread, as Swing components expect.
        onEdt(item::doClick);
    }

    @Test
    public void popupMenuZoomsChoosesParametersAndClosesAndNewGraphAdds() throws Exception {
        open("long.csv", csv(120).getBytes());
        // the default configuration's Rpm takes the log's RPM column into view 1
        assertFalse(all(all(graphWindow(), PlGraphWindow.PlGraphView.class, null).get(0), javax.swing.JLabel.class, "Rpm").isEmpty());
        PlPropertySet views = (PlPropertySet) properties().getProperty("view");
        int ratio = ratio();
        // Zoom In doubles the pixels per second, and Zoom Out halves them back to the starting
        // value.
        run(menu(0, "Zoom In"));
        assertEquals(ratio * 2, ratio());
        run(menu(0, "Zoom Out"));
        assertEquals(ratio, ratio());

        String first = views.getProperties()[0].getName();
        JCheckBoxMenuItem tps = (JCheckBoxMenuItem) menu(0, "TPS");
        // Toggling TPS must agree three ways: the check box state, the view's stored list of
        // parameters, and the presence of a TPS legend label.
        run(tps);
        assertEquals(tps.getState(), ((List<?>) views.getPropertyObj(first).getValue()).contains("TPS"));
        assertEquals(tps.getState(), !all(graphWindow(), javax.swing.JLabel.class, "TPS").isEmpty());

        int count = views.getProperties().length;
        // Close removes the first view's property and its panel. New Graph adds one back, so both
        // counts return to where they were.
        run(menu(0, "Close"));
        assertEquals(null, views.getProperty(first));
        assertEquals(count - 1, all(graphWindow(), PlGraphWindow.PlGraphView.class, null).size());
        run(find(start(), JButton.class, "New Graph"));
        assertEquals(count, views.getProperties().length);
        assertEquals(count, all(graphWindow(), PlGraphWindow.PlGraphView.class, null).size());
    }

    @Test
    public void sliderScrollsTheGraphs() throws Exception {
        open("long.csv", csv(120).getBytes());
        PlGraphTimeSlider slider = find(start(), PlGraphTimeSlider.class, null);
        // Moving the slider to 10 sets the start time to 10 s; the slider is then set back to 0.
        onEdt(() -> slider.setValue(10));
        assertEquals(10f, time("startTime"), 0);
        onEdt(() -> slider.setValue(0));
    }

    @Test
    public void savesTheGraphsAsAnImage() throws Exception {
        open("long.csv", csv(120).getBytes());
        File dir = folder("image");
        // The name is typed without an extension, and the file is expected as graphs.png under the
        // png image filter.
        choose(item("File", "Save Image"), "Save graph as image", new File(dir, "graphs"), "png image");
        File file = new File(dir, "graphs.png");
        // The image may still be being written, so reading is retried until ImageIO returns a
        // picture.
        BufferedImage image = waitFor(() -> {
            try {
                return ImageIO.read(file);
            } catch (Exception stillWriting) {
                return null;
            }
        });
        // The saved image has the graph window's width and height.
        assertEquals(graphWindow().getWidth(), image.getWidth());
        assertEquals(graphWindow().getHeight(), image.getHeight());
    }

    @Test
    public void printPreviewShowsThePages() throws Exception {
        open("long.csv", csv(120).getBytes());
        click(item("File", "Print Preview"));
        Window preview = window("Print Preview");
        List<PlPrintPreview.PlPagePreview> pages = all(preview, PlPrintPreview.PlPagePreview.class, null);
        // There is one preview per page, as many as the graph window reports for the default page
        // format.
        assertEquals(graphWindow().getNumPages(PrinterJob.getPrinterJob().defaultPage()), pages.size());
        BufferedImage page = image(pages.get(0));
        int drawn = 0;
        // Counts non-white pixels inside a 4-pixel margin; more than 100 means the page holds a
        // drawing.
        for (int x = 4; x < page.getWidth() - 4; x++)
            for (int y = 4; y < page.getHeight() - 4; y++)
                if (page.getRGB(x, y) != Color.white.getRGB())
                    drawn++;
        assertTrue(drawn > 100);
        click(find(preview, JButton.class, "Close"));
        waitFor(() -> !preview.isShowing());
    }

    @Test
    public void copyPutsTheSelectedRowsOnTheClipboard() throws Exception {
        open("run.csv", CSV.getBytes());
        // Copy is enabled only once there is a selection.
        assertFalse(item("Edit", "Copy").isEnabled());
        // Shift-clicking at 1.15 s selects from the current time to 1.15 s. Copy then writes those
        // three rows as CSV with mm:ss.hh times.
        clickAt(1.15f, true);
        assertTrue(item("Edit", "Copy").isEnabled());
        onEdt(() -> {
            try {
                item("Edit", "Copy").doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("Time,Rpm,TPS,Timing,Knock\n00:00.00,1000.0,10.0,10.0,0.0\n00:00.53,1500.0,20.0,12.0,0.0\n"
                + "00:01.15,2000.0,0.0,14.0,1.0\n", clipboard());
    }
}
