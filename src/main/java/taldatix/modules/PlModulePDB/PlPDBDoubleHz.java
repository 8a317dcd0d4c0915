/*
 * Adds a "Double Hz" checkbox menu item whose state is kept in the boolean property
 * pdb.sensors.airflow.doubleHz and logged on each change. All fields are static, so the most
 * recently constructed instance owns the shared item and flag; Execute does nothing, and all the
 * work happens in the item's listener.
 */
package taldatix.modules.PlModulePDB;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlRegistryInterface;

public class PlPDBDoubleHz extends PlMenuCommand
{
    private static PlRegistryInterface myReg = null;
    private static PlPropertyBool myFlag = null;
    private static JCheckBoxMenuItem myMenu = null;
    private static ButtonGroup myButtonGroup = null;

    PlPDBDoubleHz(PlRegistryInterface reg) throws Exception
    {
        super("Double Hz", 'z');
        myReg = reg;
        // The flag is fetched with default false before the item is built, so the checkbox starts
        // from the stored value.
        myFlag = myReg.getProperties().checkProperty("pdb.sensors.airflow.doubleHz", false);
        myMenu = new JCheckBoxMenuItem("Double Hz", myFlag.getValue());
        myMenu.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    // Stores the state first, then logs which way it went; a failure in either
                    // step is printed to standard output and not rethrown.
                    myFlag.setValue(myMenu.getState());

                    if( myMenu.getState() )
                        myReg.logMessage("KeyDiver Double Hz enabled");
                    else
                        myReg.logMessage("KeyDiver Double Hz disabled");
                }
                catch( Exception e )
                {
                    System.out.println(e);
                }
            }
        });
    }

    @Override
    public String getDescription()
    {
        return "Select KeyDiver Double Hz feature";
    }

    @Override
    public void Execute()
    {
    }

    public javax.swing.JMenuItem getItem()
    {
        // Returns the shared static item built by the latest constructor call.
        return myMenu;
    }
}
