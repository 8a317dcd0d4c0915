/*
 * Registers a "Legend" command under the Windows menu that opens a dialog showing, at the graph's
 * current time, each log column's sample value beside its parameter colour. The command starts
 * disabled. An observer on "event.logLoaded" enables it and, when the window.legend.displayed flag
 * is set, rebuilds the window for the new log. LegendWindow matches each label of the current log
 * to a parameter info by alias, lays out a time row plus one row per label, and then observes
 * graph.currentTime and the parameter set to refresh values or colours. Closing the window calls
 * destroy, which detaches those observers and clears module.myLegend so Execute can build a fresh
 * window.
 */
package taldatix.modules.PlModuleLegend;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

// Plog Legend Module

public class PlModuleLegend extends PlMenuCommand {
    /**
     * Set by Register and read by the constructor and LegendWindow; Register must run before the
     * constructor, or the property lookups there dereference null.
     */
    static PlRegistryInterface myReg = null;

    public static void Register(PlRegistryInterface registry, String[] params) {
        myReg = registry;

        try
        {
            // Any constructor exception, such as a failed property lookup, is caught here and only
            // printed, so the command is then not added.
            myReg.addCommand(new PlModuleLegend(), "Windows", null, false);
        } catch (Exception e) {
            System.out.println("Failed to initialize Legend Module: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Records whether the legend was open: the log-loaded observer reopens the window when it is
     * true, and closing the window sets it false.
     */
    PlPropertyBool myDisplayed = null;

    // Graph properties
    private PlPropertyFloat myCurrentTime = null;
    private PlPropertyObj   myTextColor = null;
    private PlPropertySet   myParameters = null;

    // Active legend window

    private LegendWindow myLegend = null;
    private DecimalFormat myDecimalFormat = null;

    public PlModuleLegend() throws Exception
    {
        super("Legend", 'l');

        // Formats each time component as a whole number of at least two digits, so 5 becomes "05".
        myDecimalFormat = new DecimalFormat();
        myDecimalFormat.setMaximumFractionDigits(0);
        myDecimalFormat.setMinimumIntegerDigits(2);

        myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");
        myTextColor = myReg.getProperties().getPropertyObj("graph.legendText");
        // Cast assumes the "parameter" property is a set whose members are PlPropertyObj wrapping
        // PlParameterInfo, as the alias lookup in LegendWindow requires.
        myParameters = (PlPropertySet) myReg.getProperties().getProperty("parameter");

        myDisplayed = myReg.getProperties().checkProperty("window.legend.displayed", false);
        // Kept disabled until a log is loaded, because the window reads the current log's labels
        // and samples.
        disable();

        // Allow the legend to be opened when a log is loaded

        Observer enableObserver = new Observer() {
            public void update(Observable o, Object arg) {
                enable();
                if (myDisplayed.getValue()) {
                    // A window that is already open was built from the previous log's labels, so
                    // it is destroyed first; otherwise Execute would see a non-null myLegend and
                    // return without rebuilding.
                    if (myLegend != null) {
                        myLegend.destroy();
                        myLegend = null;
                    }
                    Execute();
                }
            }
        };

        myReg.getProperties().getProperty("event.logLoaded").addObserver(enableObserver);
    }

    public String getDescription()
    {
        return "Display sample values at current time";
    }

    // Create legend window if necessary

    public void Execute()
    {
        // While a window exists, Execute does nothing at all.
        if (myLegend == null)
        {
            try
            {
                myLegend = new LegendWindow(this);
                myLegend.show();
                // Set only after the window is built and shown, so a failure leaves the flag
                // unchanged.
                myDisplayed.setValue(true);
            } catch (Exception e) {
                System.out.println("Failed to create graph: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // Legend window displays values at current time

    static class LegendWindow extends JDialog implements Observer {

        private float [] mySamples = null;
        private PlParameterInfo [] myInfos = null;
        private String [] myLabels = null;
        private JLabel [] myValues = null;
        private JLabel [] myColors = null;
        final PlModuleLegend module;

        public LegendWindow(PlModuleLegend mod) throws Exception {
            super(myReg.getFrame());
            module = mod;

            setTitle("Parameter Values");

            // Entry i of myLabels, myInfos, myValues, myColors and mySamples all refer to the same
            // log column.
            myLabels = myReg.getCurrentLog().getLabels();
            myInfos = new PlParameterInfo[myLabels.length];
            PlProperty [] props = module.myParameters.getProperties();

            // Find graph information for each sample

            for (int i = 0; i < myLabels.length; i++)
            {
                // Find parameter information by matching alias

                for (int j = 0; j < props.length; j++)
                {
                    PlParameterInfo info = (PlParameterInfo)((PlPropertyObj)props[j]).getValue();

                    // The first parameter whose aliases include the label wins; a label with no
                    // match gets a default PlParameterInfo below.
                    if (info.isAlias(myLabels[i]))
                    {
                        myInfos[i] = info;
                        break;
                    }
                }

                // If no match found use default information

                if (myInfos[i] == null)
                    myInfos[i] = new PlParameterInfo();
            }

            // Create text field for each sample

            myValues = new JLabel[myLabels.length];
            myColors = new JLabel[myLabels.length];
            // Slot 0 of myValues shows the formatted time rather than a sample, so the per-column
            // rows start at index 1, and myColors[0] stays null.
            myValues[0] = new JLabel("        ");

            Color textColor = (Color)module.myTextColor.getValue();

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setBorder(new LineBorder(Color.black, 1));
            getContentPane().add("Center", panel);
            GridBagConstraints gbConstraints = new GridBagConstraints();
            // The time row gets taller vertical insets than the sample rows to set it apart.
            gbConstraints.insets = new Insets(14,4,14,4);
            gbConstraints.gridy = 0;
            gbConstraints.weightx = 1.0;
            gbConstraints.weighty = 1.0;
            gbConstraints.fill = GridBagConstraints.BOTH;
            gbConstraints.anchor = GridBagConstraints.WEST;

            // The time row leaves column 0 empty; each sample row puts its colour swatch there.
            gbConstraints.gridx = 1;
            JLabel timeLabel = new JLabel("Time:");
            timeLabel.setForeground(textColor);
            panel.add(timeLabel, gbConstraints);

            gbConstraints.gridx = 2;
            myValues[0].setForeground(textColor);
            panel.add(myValues[0], gbConstraints);

            gbConstraints.gridy++;
            gbConstraints.insets = new Insets(4,4,4,4);


            for (int i = 1; i < myLabels.length; i++)
            {
                // The swatch column takes no extra width when the dialog grows, while the label
                // and value columns share it.
                gbConstraints.weightx = 0;
                gbConstraints.gridx = 0;
                myColors[i] = new JLabel("   ");
                myColors[i].setBackground(myInfos[i].getColor());
                myColors[i].setOpaque(true);
                panel.add(myColors[i], gbConstraints);

                gbConstraints.weightx = 1;
                gbConstraints.anchor = gbConstraints.WEST;

                gbConstraints.gridx = 1;
                JLabel label = new JLabel(myLabels[i]);
                label.setForeground(textColor);
                panel.add(label, gbConstraints);

                // Values are centred in their column, while the labels stay left-aligned.
                gbConstraints.anchor = gbConstraints.CENTER;
                gbConstraints.gridx = 2;
                myValues[i] = new JLabel("    ");
                myValues[i].setForeground(textColor);

                panel.add(myValues[i], gbConstraints);
                gbConstraints.gridy++;
            }

            // Values are filled in before pack so the dialog is sized to the real text.
            setValues(module.myCurrentTime.getValue());

            pack();

            // Override the closing of the window

            addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent evt)
                {
                    // destroy disposes the dialog and detaches its observers; clearing the flag
                    // afterwards keeps the next log load from reopening it, and the property
                    // store's listeners are then told of the change.
                    destroy();
                    module.myDisplayed.setValue(false);
                    myReg.getProperties().notifyListeners();
                }
            });

            // Monitor properties for changes

            module.myCurrentTime.addObserver(this);
            module.myParameters.addObserver(this);
        }

        // Set the values at the specified time

        public void setValues(float time)
        {
            // For time 125.5 this gives minutes 2, seconds 5 and hundredths 50, shown as
            // "02:05.50", counted in whole hundredths first.
            int hundredths = Math.round(time * 100);
            int minutes = hundredths / 6000;
            int seconds = hundredths / 100 % 60;
            // Minutes are not wrapped into hours: 3725 s gives 372500 hundredths, 62 minutes and 5
            // seconds, shown as "62:05.00".
            hundredths %= 100;
            StringBuffer strBuffer = new StringBuffer();
            strBuffer.append(module.myDecimalFormat.format(minutes));
            strBuffer.append(':');
            strBuffer.append(module.myDecimalFormat.format(seconds));
            strBuffer.append('.');
            strBuffer.append(module.myDecimalFormat.format(hundredths));

            // The returned array is indexed like myLabels and read from index 1 only.
            mySamples = myReg.getCurrentLog().getSamples(time);

            myValues[0].setText(strBuffer.toString());
            for (int i = 1; i < myLabels.length; i++)
                myValues[i].setText(Float.toString(mySamples[i]));
        }

        // Set sample colors

        public void setColors()
        {
            // Reads colours from the same info objects matched at construction; labels are not
            // matched to parameters again.
            for (int i = 1; i < myLabels.length; i++)
                myColors[i].setBackground(myInfos[i].getColor());
        }

        // Observer callback

        public void update(Observable o, Object arg) {
            // Tells the two observed properties apart by which one fired; other sources are
            // ignored.
            if (o.equals(module.myParameters))
                setColors();
            else if (o.equals(module.myCurrentTime))
                setValues(module.myCurrentTime.getValue());
        }

        public void destroy()
        {
            dispose();
            myLabels = null;
            mySamples = null;
            myValues = null;
            myColors = null;

            // Removing both observers stops further setValues and setColors calls, which would
            // fail on the arrays nulled above.
            module.myCurrentTime.deleteObserver(this);
            module.myParameters.deleteObserver(this);
            // Clearing the module's reference lets the next Execute create a new window.
            module.myLegend = null;
        }
    }
}
