/*
 * Adds a "3kGT Timing" checkbox menu item whose state is kept in the boolean property
 * pdb.sensors.timing.3kgt and logged on each change. All fields are static, so the most recently
 * constructed instance owns the shared item and flag; Execute does nothing, and all the work
 * happens in the item's listener.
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

public class PlPDB3kGT extends PlMenuCommand
{
    private static PlRegistryInterface myReg = null;
    private static PlPropertyBool myFlag = null;
    private static JCheckBoxMenuItem myMenu = null;
    private static ButtonGroup myButtonGroup = null;

    PlPDB3kGT(PlRegistryInterface reg) throws Exception
    {
        super("3kGT Timing", '3');
        myReg = reg;
        // The flag is fetched with default false before the item is built, so the checkbox starts
        // from the stored value.
        myFlag = myReg.getProperties().checkProperty("pdb.sensors.timing.3kgt", false);
        myMenu = new JCheckBoxMenuItem("3kGT Timing", myFlag.getValue());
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
                        myReg.logMessage("3kGT Timing enabled");
                    else
                        myReg.logMessage("3kGT Timing disabled");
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
        return "Select 3kGT Timing feature";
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
