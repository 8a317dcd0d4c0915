/*
 * Checks PlGraphParameter.draw on a four-sample log by reading pixels of a small image.
 */
package taldatix.modules.PlModuleGraph;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import org.junit.Test;

import taldatix.viewer.PlLog;

public class PlGraphParameterTest {
    /** Samples at 0..3 s alternate 0 and 10; 10 px a second, value 10 at y 5 and 0 at y 15. */
    private BufferedImage draw(float from, float to) throws Exception {
        PlLog log = new PlLog();
        log.setLabels(new String[] { "Time", "Rpm" });
        log.setSamples(0, new float[] { 0, 1, 2, 3 });
        log.setSamples(1, new float[] { 0, 10, 0, 10 });
        PlGraphParameter parameter = new PlGraphParameter(log, "Rpm");
        assertEquals(10f, parameter.getMaxY(), 0);
        // The transform maps x = 10·t and y = 15 − v, so value 0 lands on row 15 and value 10 on
        // row 5.
        parameter.setTransform(new AffineTransform(10, 0, 0, -1, 0, 15));
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 40, 20);
        g.setColor(Color.black);
        parameter.draw(g, from, to);
        return image;
    }

    private static boolean drawn(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) == Color.black.getRGB();
    }

    @Test
    public void drawsTheSamplesThroughTheTransform() throws Exception {
        BufferedImage image = draw(0, 3);
        assertEquals(true, drawn(image, 0, 15));
        assertEquals(true, drawn(image, 10, 5));
        assertEquals(true, drawn(image, 30, 5));
        // Pixel (10,15) stays blank because the line at 1 s sits at value 10, on row 5.
        assertEquals(false, drawn(image, 10, 15));
    }

    @Test
    public void drawsOnlyTheRangeAndItsNeighbours() throws Exception {
        // binarySearch for 1.5 in {0,1,2,3} gives −3, so drawing starts at index 1. The sample at
        // 2 s is the first past 1.6, so a single segment from (10,5) to (20,15) is drawn through
        // (15,10), and the segments towards 0 s and 3 s are not.
        BufferedImage image = draw(1.5f, 1.6f);
        assertEquals(true, drawn(image, 15, 10));
        assertEquals(false, drawn(image, 5, 10));
        assertEquals(false, drawn(image, 25, 10));
    }
}
