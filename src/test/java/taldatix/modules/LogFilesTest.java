/*
 * End-to-end tests that run the viewer and feed it logs. They open and save a CSV through the File
 * menu's file choosers, and read PocketLOGGER PDB logs in the DataGFMS and DataObd2 layouts, whose
 * values change with the Preferences dialogs and menu items. They also check the sensor window's
 * decimal places and the messages the readers give for input they refuse. Logs are built in memory
 * by the pdb, parameters and block helpers or from the CSV text, then opened through the viewer
 * and read back through PlLogInterface and the shared property set.
 */
package taldatix.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Logs.*;
import static taldatix.viewer.Viewer.*;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.Test;

import taldatix.modules.PlModuleCustomSensor.PlSensorWindow;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.TaldaTix;

public class LogFilesTest {
    /**
     * Finds the column by its label and returns all its samples, so assertions name columns
     * instead of depending on their order.
     */
    private static float[] samples(PlLogInterface log, String label) throws Exception {
        return log.getSamples(log.getParameterIndex(label));
    }

    @Test
    public void opensACsvLogFromTheFileMenu() throws Exception {
        TaldaTix viewer = start();
        File dir = folder("open");
        Files.write(new File(dir, "run.csv").toPath(), CSV.getBytes());
        choose(item("File", "Open..."), "Open", new File(dir, "run.csv"), "All Files");
        // The log loads after the chooser returns, so the test polls until the title ends with the
        // log name and the Data item is enabled before it reads the current log.
        waitFor(() -> viewer.getTitle().endsWith("Test run") && item("Windows", "Data").isEnabled());
        PlLogInterface log = viewer.getCurrentLog();
        assertArrayEquals(new String[] { "Time", "Rpm", "TPS", "Timing", "Knock" }, log.getLabels());
        // Column 0 holds the times in seconds, parsed from the CSV's time texts.
        assertArrayEquals(new float[] { 0, 0.53f, 1.15f, 1.5f, 7.02f }, log.getSamples(0), 0);
        assertArrayEquals(new float[] { 10, 20, 0, 40, 50 }, samples(log, "TPS"), 0);
        // Opening a file stores the folder it came from in directory.fileLoad.
        assertEquals(dir.getPath(), viewer.getProperties().getPropertyString("directory.fileLoad").getValue());
    }

    @Test
    public void savesAsCsvThatReadsBack() throws Exception {
        TaldaTix viewer = start();
        PlLogInterface log = open("run.csv", CSV.getBytes());
        File dir = folder("save");
        choose(item("File", "Save As..."), "Save", new File(dir, "saved.csv"), "PocketLOGGER log files (.csv)");
        File saved = new File(dir, "saved.csv");
        // The save is complete once directory.fileSave holds the chosen folder, and only then is
        // the file read back.
        waitFor(() -> dir.getPath().equals(viewer.getProperties().getPropertyString("directory.fileSave").getValue()));
        // The saved file goes back through the viewer's own input path, and name, labels and every
        // column are compared with a delta of 0, so the CSV round trip must lose nothing.
        PlLogInterface back = viewer.inputLog("saved.csv", new FileInputStream(saved));
        assertEquals(log.getLogName(), back.getLogName());
        assertArrayEquals(log.getLabels(), back.getLabels());
        for (int i = 0; i < log.getNumParams(); i++)
            assertArrayEquals(log.getSamples(i), back.getSamples(i), 0);
    }

    /** RPM, Inj P/W, Airflow, Timing (negative) and EGR-T, a list ended early by a zero, two rows at 100 s. */
    private static final byte[] GFMS = pdb("DataGFMS", parameters(6, 33, 41, 26, 6, 18, 0),
            block(100, 0, 96, 20, 100, 5, 51, 50, 64, 10, 50, 40, 102));

    /**
     * Opens the GFMS bytes afresh on each call, so the current conversion settings apply, and
     * returns the first row's value for that label.
     */
    private static float value(String label) throws Exception {
        return samples(open("log.pdb", GFMS), label)[0];
    }

    /**
     * Runs a Preferences item and waits for the window with that title.
     */
    private static Window dialog(String command, String title) throws Exception {
        click(item("Preferences", command));
        return window(title);
    }

    @Test
    public void readsDataGFMSWithTheSettingsOfItsCommands() throws Exception {
        PlLogInterface log = open("log.pdb", GFMS);
        assertEquals("test log", log.getLogName());
        // Six labels follow Time, while the list holds five IDs before its zero; Inj D/C has no ID
        // of its own in that list.
        assertArrayEquals(new String[] { "Time", "RPM", "Inj P/W", "Airflow", "Timing", "EGR Temp", "Inj D/C" },
                log.getLabels());
        // The two rows sit at 100 s and 100.5 s.
        assertArrayEquals(new float[] { 100, 100.5f }, log.getSamples(0), 0);
        assertArrayEquals(new float[] { 100, 3000, 5.13f, 630, -5, 1, 12.83f }, log.getSamples(100f), 0);

        // EGRT: name, logger 0..255 to 0..1000, no decimals, and the listeners see them; Cancel keeps them
        Window egrt = dialog("EGRT...", "EGR-T Configuration");
        // Field 0 is the display name and field 4 is the upper end of the converted range.
        type(egrt, 0, "EGT");
        type(egrt, 4, "1000");
        onEdt(() -> find(egrt, JComboBox.class, null).setSelectedIndex(0));
        // The observer reads the name at notification time, so the single entry "[EGT]" shows the
        // listeners were told after the new name was stored.
        List<String> heard = new ArrayList<String>();
        PlPropertySet root = properties();
        root.addObserver((o, arg) -> heard.add(root.getPropertyString("pdb.sensors.egrt.name").getValue()));
        click(find(egrt, JButton.class, "Ok"));
        waitFor(() -> !egrt.isShowing());
        assertEquals("[EGT]", heard.toString());
        // The column is now found under the new name, with its value converted on the new range.
        assertEquals(200, value("EGT"), 0);
        // A second opening with a changed name, left through Cancel, must leave both the stored
        // name and the conversion as they were.
        type(dialog("EGRT...", "EGR-T Configuration"), 0, "Other");
        click(find(egrt, JButton.class, "Cancel"));
        waitFor(() -> !egrt.isShowing());
        assertEquals(200, value("EGT"), 0);

        // Wideband: name, offset 1 on the base offset 10, advanced scale 0.1
        Window wideband = dialog("Wideband...", "Wideband O2 Configuration");
        type(wideband, 0, "PLX");
        type(wideband, 1, "1");
        click(find(wideband, JCheckBox.class, "Advanced configuration"));
        type(wideband, 3, "0.1");
        click(find(wideband, JButton.class, "Ok"));
        waitFor(() -> !wideband.isShowing());
        // 16.1 results from the typed offset and scale applied on top of the base offset of 10.
        assertEquals(16.1f, value("PLX"), 0);
        type(dialog("Wideband...", "Wideband O2 Configuration"), 1, "5");
        click(find(wideband, JButton.class, "Cancel"));
        waitFor(() -> !wideband.isShowing());
        assertEquals(16.1f, value("PLX"), 0);

        // Double Hz doubles Airflow in the first row from 630 to 1260. The result is polled
        // because the reading changes only after the menu command has been handled.
        click(item("Preferences", "Double Hz"));
        waitFor(() -> value("Airflow") == 1260);
        // 3kGT Timing moves the first row's Timing from -5 to -17.
        click(item("Preferences", "3kGT Timing"));
        waitFor(() -> value("Timing") == -17);
    }

    @Test
    public void readsDataObd2() throws Exception {
        // RPM (two bytes at 0), Coolant at 2, O2 1 Bank 1 and its trim at 3 and 4; five bytes a row
        byte[] info = Arrays.copyOf(parameters(3, 0x0c, 0x05, 0x14), 23);
        info[19] = 5;
        info[21] = 2;
        info[22] = 3;
        PlLogInterface log = open("obd.pdb", pdb("DataObd2", info, block(0), block(7, 10, 0x0c, 0x80, 130, 100, 128)));
        assertArrayEquals(new String[] { "Time", "RPM", "Coolant", "O2 1 Bank 1", "O2 Trim 1 Bank 1" }, log.getLabels());
        // The single O2 ID gives two columns, the sensor and its trim. Asking for 7 s returns the
        // row stamped 7.1 s.
        assertArrayEquals(new float[] { 7.1f, 800, 194, 0.5f, 0 }, log.getSamples(7f), 0);
    }

    @Test
    public void sensorWindowKeepsTheStoredDecimalPlaces() throws Exception {
        start();
        // Builds a sensor property set with every value the sensor window reads, storing 3 decimal
        // places.
        PlPropertySet sensor = new PlPropertySet("Sensor");
        for (String name : new String[] { "logMin", "logMax", "displayMin", "displayMax" })
            sensor.checkProperty(name, 1f);
        sensor.checkProperty("displayName", "Sensor");
        sensor.checkProperty("decimalPlaces", 3);
        // The window's constructor declares Exception, so the lambda rethrows it unchecked.
        onEdt(() -> {
            try {
                new PlSensorWindow(sensor).setVisible(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Window window = window("Sensor Configuration");
        // The combo shows the stored 3 as its selected index, and Ok writes that same value back.
        assertEquals(3, find(window, JComboBox.class, null).getSelectedIndex());
        click(find(window, JButton.class, "Ok"));
        waitFor(() -> !window.isShowing());
        assertEquals(3, sensor.getPropertyInt("decimalPlaces").getValue());
    }

    /**
     * Feeds the bytes to the viewer's inputLog under the given name and returns the error message,
     * or null when the read succeeds. The name's extension picks the filter.
     */
    private static String error(String name, byte[] data) throws Exception {
        try {
            start().inputLog(name, new ByteArrayInputStream(data));
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void readersReportBadInput() throws Exception {
        // A .txt name finds no filter, and a DataRX7L database is refused with the default
        // modules. ID 99 is unknown. A CSV needs a title line, a header with Time first, and times
        // written with a ':'.
        assertEquals("No suitable filter for log.txt", error("log.txt", CSV.getBytes()));
        assertEquals("Not a PocketLOGGER PDB file", error("log.pdb", pdb("DataRX7L", parameters(0))));
        assertEquals("Unsupported parameter ID 99", error("log.pdb", pdb("DataGFMS", parameters(1, 99))));
        assertEquals("No title line found at line 1", error("a.csv", "\n".getBytes()));
        assertEquals("Missing header labels at line 2", error("a.csv", "t\nRpm,Time\n".getBytes()));
        assertEquals("Invalid time format - missing ':' at line 3", error("a.csv", "t\nTime,Rpm\n1.5,2\n".getBytes()));

        // through File > Open..., the reader's error in the error dialog
        File bad = new File(folder("bad"), "other.pdb");
        Files.write(bad.toPath(), pdb("DataXXXX", parameters(0)));
        choose(item("File", "Open..."), "Open", bad, "All Files");
        // The dialog text puts "Error: " before the reader's message.
        assertEquals("Error: Not a PocketLOGGER PDB file", message("Command Error"));
    }
}
