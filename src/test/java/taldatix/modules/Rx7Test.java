/*
 * Checks the RX7 PDB reader in a child process whose folder holds a modules.conf with PlModuleRX7
 * in place of PlModulePDB. The test writes that file, runs this class's main through child, and
 * asserts on the lines main prints. main configures Analog Input 1, opens DataRX7L logs for three
 * ECU layouts and an unsupported one, and checks the parameter defaults. It also tries a GFMS log,
 * printing each result or error.
 */
package taldatix.modules;

import static org.junit.Assert.assertTrue;
import static taldatix.viewer.Logs.*;
import static taldatix.viewer.Viewer.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.TaldaTix;

public class Rx7Test {
    /** The RX7 modules.conf: the default list with PlModuleRX7 in place of PlModulePDB. */
    @Test
    public void readsDataRX7LWithTheAnalogInputSetting() throws Exception {
        File dir = folder("rx7");
        // Starts from the bundled modules.conf, so every other module stays as it is in the
        // default list.
        String modules = new String(TaldaTix.class.getClassLoader().getResourceAsStream("modules.conf").readAllBytes());
        Files.write(new File(dir, "modules.conf").toPath(), modules.replace("PlModulePDB", "PlModuleRX7").getBytes());
        String out = child(dir, Rx7Test.class);
        assertTrue(out, out.contains("parameter defaults: true"));
        // Boost V is Analog Input 1 shown under its configured name.
        assertTrue(out, out.contains("ECU 326 [Time, RPM, IPW, Boost V, Boost, Timing RPM Index Low, Inj D/C] [10.0, 1600.0, 4.0, 2.0, -0.7, 4.0, 10.67]"));
        assertTrue(out, out.contains("ECU 332 [Time, RPM, IPW, Inj D/C] [10.0, 1600.0, 4.0, 10.67]"));
        assertTrue(out, out.contains("ECU 351 [Time, RPM, Primary IPW, Inj D/C] [10.0, 1600.0, 16.0, 42.67]"));
        assertTrue(out, out.contains("other layout: Not an RX7 PocketLOGGER PDB file"));
        assertTrue(out, out.contains("ECU type 3: Unsupported parameter ID 1"));
    }

    /**
     * Opens a DataRX7L log built from appInfo and one row at 10 s, then prints its labels and that
     * row. A failure prints the message and returns null, so main goes on to the next case.
     */
    private static PlLogInterface print(String name, byte[] appInfo, int... row) throws Exception {
        try {
            PlLogInterface log = open("rx7.pdb", pdb("DataRX7L", appInfo, block(10, row)));
            System.out.println(name + " " + Arrays.toString(log.getLabels()) + " " + Arrays.toString(log.getSamples(10f)));
            return log;
        } catch (Exception e) {
            System.out.println(name + ": " + e.getMessage());
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        // Analog Input 1: name, 0..5 V maps to 0..10, one decimal place
        click(item("Preferences", "Custom Sensors", "Analog Input 1"));
        Window sensor = window("Sensor Configuration - Analog Input 1");
        onEdt(() -> {
            all(sensor, JTextField.class, null).get(0).setText("Boost V");
            all(sensor, JTextField.class, null).get(4).setText("10");
            find(sensor, JComboBox.class, null).setSelectedIndex(1);
        });
        click(find(sensor, JButton.class, "Ok"));
        waitFor(() -> !sensor.isShowing());
        // RPM 3 and 32, injector 0x0f and 0xa0, analog 50, Boost 180 (-0.7367), Timing RPM index 4
        PlLogInterface log = print("ECU 326", parameters(0x40 | 7, 119, 120, 197, 198, 97, 99, 106), 0, 3, 32, 0x0f, 0xa0, 50, 180, 4);
        PlParameterInfo seed = (PlParameterInfo) properties().getPropertyObj("parameter.Timing RPM Index Low").getValue();
        // Prints true when the stored Timing RPM Index Low parameter lists the log's sixth label
        // as an alias.
        System.out.println("parameter defaults: " + seed.isAlias(log.getLabels()[5]));
        print("ECU 332", parameters(5, 123, 124, 198, 199, 0), 0, 3, 32, 0x0f, 0xa0);
        print("ECU 351", parameters(0x80 | 4, 136, 137, 200, 201), 0, 3, 32, 0x0f, 0xa0);
        print("ECU type 3", parameters(0xc0 | 1, 1), 0, 1);
        try {
            start().inputLog("gfms.pdb", new java.io.ByteArrayInputStream(pdb("DataGFMS", parameters(0))));
        } catch (Exception e) {
            System.out.println("other layout: " + e.getMessage());
        }
        // Exits so that the child process ends even though the viewer's windows are still open.
        System.exit(0);
    }
}
