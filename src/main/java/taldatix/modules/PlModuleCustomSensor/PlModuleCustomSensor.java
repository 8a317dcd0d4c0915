package taldatix.modules.PlModuleCustomSensor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/** Custom sensor conversion module.<p> Use command key 's' or the Custom Sensors menu to edit existing sensor parameters.
*/

public class PlModuleCustomSensor extends PlMenuCommand implements ActionListener
{
  private static PlRegistryInterface myReg=null;
  private PlPropertySet myConfig=null; // reference to properties
private static JMenu myMenu=null;

  /** Register the command */
  public static void Register(PlRegistryInterface r, String[] opts)
  {
    // This must be set before the constructor runs, because the constructor reads the property
    // store through myReg.
    myReg=r;
    try {
      r.addCommand(new PlModuleCustomSensor(),"Preferences",null,false); 
}
    catch(Exception e) {
      System.out.println("Failed to initialize Custom Sensor Module: "+e);
      e.printStackTrace();
    }
  }

  /** setup keyboard/menu **/
  public PlModuleCustomSensor() throws Exception
  {
    // Menu label and command key 's'.
    super("Custom Sensors...",'s');
    enable(); // initially enabled

    // create or retrieve our property set:	
    myConfig=(PlPropertySet)myReg.getProperties().getProperty("customSensors");
    if (myConfig==null) {
      myConfig=new PlPropertySet("customSensors");
      myReg.getProperties().addProperty(myConfig);
    }

    // one menu item per sensor property set:
	myMenu=new JMenu("Custom Sensors");
	PlProperty props[] = myConfig.getProperties();
	for (int i = 0; i < props.length; i++) {
		// Only nested property sets become menu items. The item name is the set name, which
		// actionPerformed uses to look the set up.
		if (props[i] instanceof PlPropertySet) {
			JMenuItem pi = new JMenuItem(props[i].getName());
			pi.setName(props[i].getName());
			pi.addActionListener(this);
			myMenu.add(pi);
		}
	}

  }

  public void actionPerformed(ActionEvent e) {
	  if (e.getSource() instanceof JMenuItem) {
		  System.out.println("CUSTOM SENSOR: " + ((JMenuItem) e.getSource()).getName());	  
		  PlPropertySet ps = (PlPropertySet) myConfig.getProperty(((JMenuItem) e.getSource()).getName());
		  try {
			// A failure building the window is only printed and is not passed on.
			new PlSensorWindow(ps).show();
		  } catch (Exception e1) {
			e1.printStackTrace();  
		  }
	  }
  }
  /** Return a description of function (used for docs & tooltips) **/
  public String getDescription()
  {
    return "Configure custom sensors";
  }

  /** Nothing to do; sensors are edited through the menu items **/
  public void Execute()
  {
  }
   public JMenuItem getItem()
   {
      return myMenu;
   }


}
