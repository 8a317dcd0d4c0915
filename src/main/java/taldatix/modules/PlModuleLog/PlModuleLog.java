/*
 * Registers a "Log" command under the Windows menu that gathers each message published through the
 * "event.logMessage" property into one text area and shows it in a dialog with Clear and Close
 * buttons. The module observes that property from construction, so messages pile up before the
 * window is ever opened. The text area and its scroll pane live on the module and the dialog only
 * wraps them. Hiding the dialog keeps everything, so Execute re-shows the same window with all
 * accumulated text.
 */
package taldatix.modules.PlModuleLog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleLog extends PlMenuCommand implements Observer
{
	/**
	 * Set by Register; it must be set before the constructor runs, because the constructor reads
	 * properties through it.
	 */
	private static PlRegistryInterface myReg = null;

	public static void Register(PlRegistryInterface reg, String[] params)
	{
	    myReg = reg;

	    try
	    {
	        // Constructor failures are only printed, leaving the command unregistered.
	        myReg.addCommand(new PlModuleLog(), "Windows", null, false);
	    } catch (Exception e) {
	        System.out.println("Failed to initialize Logging Module: " + e);
	        e.printStackTrace();
	    }
	}

    private LogWindow myLog = null;
	private PlPropertyString myMessage = null;
    /**
     * Created together with the module so update can append text before any window exists.
     */
    private JTextArea myLogText = new JTextArea();
    /**
     * Stays null until the first window is built; update scrolls only once it exists.
     */
    private JScrollPane myLogScroll = null;

    public PlModuleLog() throws Exception
    {
        super("Log", 'l');

        myMessage = (PlPropertyString) myReg.getProperties().getProperty("event.logMessage");
        // Subscribing in the constructor rather than in the window keeps messages from being lost
        // while no window is open.
        myMessage.addObserver(this);
    }

    public String getDescription()
    {
        return "Display log messages";
    }

    // Create log window if necessary

    public void Execute()
    {
        // The first call builds the window; later calls just show the hidden one again.
        if (myLog == null)
        {
            try
            {
                myLog = new LogWindow(this);
                myLog.show();
            } catch (Exception e) {
                System.out.println("Failed to create window: " + e.getMessage());
                e.printStackTrace();
            }
        } else
            myLog.setVisible(true);
    }

	// Observer callback

	public void update(Observable o, Object arg) {
		// Takes the text from the property's current value; the notification argument is not used.
		String message = myMessage.getValue();
		myLogText.append(message + '\n');
		if (myLogScroll != null)
		{
			JScrollBar bar = myLogScroll.getVerticalScrollBar();
			// Moving the bar to its maximum keeps the newest message in view.
			bar.setValue(bar.getMaximum());
		}
	}

    // Log window with clear and close buttons

	private static class LogWindow extends JDialog implements ActionListener {

	    private final PlModuleLog myModule;

	    public LogWindow(PlModuleLog mod) throws Exception
	    {
	        super(myReg.getFrame());
	        myModule = mod;

	        setTitle("TaldaTix Log");

	        // Kept on the module so update can reach the scroll bar.
	        myModule.myLogScroll = new JScrollPane(myModule.myLogText,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
	                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            JButton closeBtn = new JButton("Close");
            // Button names let actionPerformed tell the two buttons apart.
            closeBtn.setName("close");
            closeBtn.addActionListener(this);
            JButton clearBtn = new JButton("Clear");
            clearBtn.setName("clear");
            clearBtn.addActionListener(this);

            JPanel panel = new JPanel(new GridBagLayout());
	        GridBagConstraints gbConstraints = new GridBagConstraints();
	        gbConstraints.weightx = 1;
	        gbConstraints.weighty = 1;
	        gbConstraints.gridx = 0;
	        gbConstraints.gridy = 0;
	        // The text area spans both button columns of the row below it.
	        gbConstraints.gridwidth = 2;
	        gbConstraints.fill = GridBagConstraints.BOTH;
	        gbConstraints.anchor = GridBagConstraints.CENTER;
	        gbConstraints.insets = new Insets(20,10,20,10);
	        panel.add(myModule.myLogScroll, gbConstraints);

	        gbConstraints.weightx = 1;
	        gbConstraints.weighty = 0.0;
	        gbConstraints.gridx = 0;
	        gbConstraints.gridy = 1;
	        gbConstraints.gridwidth = 1;
	        gbConstraints.fill = GridBagConstraints.NONE;
	        gbConstraints.anchor = GridBagConstraints.CENTER;
	        gbConstraints.insets = new Insets(10,10,10,10);
	        panel.add(clearBtn, gbConstraints);
	        gbConstraints.gridx = 1;
	        panel.add(closeBtn, gbConstraints);

	        getContentPane().add(panel);

	        pack();
	    }

        public void actionPerformed(ActionEvent event) {
            Component target = (Component)event.getSource();

            // Close only hides the dialog; the window and its text stay available for Execute.
            if (target.getName() == "close")
            	setVisible(false);
            else if (target.getName() == "clear")
            	myModule.myLogText.setText("");
        }
	}
}
