/*
 * Adds a menu command that edits the EGR-T sensor calibration: two logger values, the display
 * values they map to, a display name and a decimal-place count. The constructor fetches these
 * settings from the registry's property set and stores them in static fields. The nested dialog
 * reads those fields to fill its inputs and writes them back on Ok. Execute builds the dialog on
 * first use and shows it. saveCurrent turns the two point pairs into a slope and offset and writes
 * them, with the name and rounding, under pdb.sensors.egrt keys before notifying listeners.
 */
package taldatix.modules.PlModulePDB;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

public class PlEGRT extends PlMenuCommand
{

   /**
    * These fields are static, so every instance shares them and the most recently constructed
    * command's registry and properties win. The static nested dialog reads them directly, which
    * needs a PlEGRT to have been constructed first.
    */
   private static PlPropertySet myConfig=null;
   private static PlPropertyFloat myX1=null;
   private static PlPropertyFloat myX2=null;
   private static PlPropertyFloat myY1=null;
   private static PlPropertyFloat myY2=null;
   private static PlPropertyString myName=null;
   private static PlPropertyInt myRounding=null;
   private static PlRegistryInterface myReg=null;

   PlEGRT(PlRegistryInterface reg) throws Exception
   {
      super("EGRT...", 'e');
      myReg=reg;

      // Each setting is fetched by key through checkProperty with a default of the matching type;
      // the defaults map logger 0..255 to display 0..5.
      myX1=myReg.getProperties().checkProperty("sensors.egrt.x1", (float) 0);
      myX2=myReg.getProperties().checkProperty("sensors.egrt.x2", (float) 255);
      myY1=myReg.getProperties().checkProperty("sensors.egrt.y1", (float) 0);
      myY2=myReg.getProperties().checkProperty("sensors.egrt.y2", (float) 5);

      myName=myReg.getProperties().checkProperty("sensors.egrt.name", "EGRT");
      myRounding=myReg.getProperties().checkProperty("sensors.egrt.decimalPlaces", 0);
      
      myConfig=myReg.getProperties();
      PlPropertySet parGrp=(PlPropertySet)myReg.getProperties().getProperty("parameter");
      if (parGrp!=null)
      {
         // The EGRT parameter entry is added only when the parameter group exists and lacks it, so
         // a second construction adds no duplicate. The 0 and 5 passed match the default y1 and
         // y2, and listeners are notified only when an entry was added.
         if (parGrp.getProperty("EGRT")==null)
         {
            PlPropertyObj par=new PlPropertyObj("EGRT",
                  new PlParameterInfo(0, 5, Color.cyan, new String[]
                  {"EGRT"}));
            parGrp.addProperty(par);
            parGrp.notifyListeners();
         }
      }
   }

   public String getDescription()
   {
      return "EGR-T configuration";
   }

   /**
    * One dialog per command, created lazily in Execute and then reused; its fields are filled from
    * the properties only when it is built, so text left after Cancel is still there on the next
    * opening.
    */
   private EGRTDialog myDialog=null;

   public void Execute()
   {
      try
      {
         if (myDialog==null)
         {
            myDialog=new EGRTDialog(this);
         }
         myDialog.setVisible(true);
      }
      catch (Exception e)
      {
         // Failures while building or showing the dialog are logged and printed instead of being
         // thrown to the menu caller.
         myReg.logMessage("Error displaying wideband dialog: " + e.getMessage());
         e.printStackTrace();
      }
   }

   public static class EGRTDialog extends JDialog
   {
      private JTextField myLogMin;
      private JTextField myLogMax;
      private JTextField myDisMin;
      private JTextField myDisMax;
      private JTextField myDisplayName;
      private JComboBox myDecimals;

      private final PlEGRT parent;

      public EGRTDialog(PlEGRT p) throws Exception
      {
         parent=p;
         myLogMin=new JTextField(10);
         myLogMax=new JTextField(10);
         myDisMin=new JTextField(10);
         myDisMax=new JTextField(10);
         myDisplayName=new JTextField(10);
         myDecimals=new JComboBox(new String[]
         {"0", "1", "2", "3", "4"});
         setTitle("EGR-T Configuration");

         // One verifier instance serves the four numeric fields; the name field has none, so it
         // accepts any text.
         SensorVerifier inputVerifier=new SensorVerifier(this);

         myLogMin.setInputVerifier(inputVerifier);
         myLogMax.setInputVerifier(inputVerifier);
         myDisMin.setInputVerifier(inputVerifier);
         myDisMax.setInputVerifier(inputVerifier);

         myLogMin.setHorizontalAlignment(JTextField.RIGHT);
         myLogMax.setHorizontalAlignment(JTextField.RIGHT);
         myDisMin.setHorizontalAlignment(JTextField.RIGHT);
         myDisMax.setHorizontalAlignment(JTextField.RIGHT);
         myDisplayName.setHorizontalAlignment(JTextField.RIGHT);
         myLogMin.setMargin(new Insets(2, 2, 2, 2));
         myLogMax.setMargin(new Insets(2, 2, 2, 2));
         myDisMin.setMargin(new Insets(2, 2, 2, 2));
         myDisMax.setMargin(new Insets(2, 2, 2, 2));
         myDisplayName.setMargin(new Insets(2, 2, 2, 2));

         myLogMin.setText(Float.toString(myX1.getValue()));
         myLogMax.setText(Float.toString(myX2.getValue()));
         myDisMin.setText(Float.toString(myY1.getValue()));
         myDisMax.setText(Float.toString(myY2.getValue()));
         myDisplayName.setText(myName.getValue());
         // The combo items are "0" to "4", so the selected index equals the decimal count; a
         // stored value above 4 or below -1 makes setSelectedIndex throw IllegalArgumentException,
         // which ends up in Execute's catch.
         myDecimals.setSelectedIndex(myRounding.getValue());

         JPanel tmpPanel=new JPanel(new GridBagLayout());
         GridBagConstraints cnst=new GridBagConstraints();
         cnst.insets=new Insets(8, 6, 8, 6);
         cnst.weightx=0;
         cnst.weighty=0;
         cnst.fill=GridBagConstraints.HORIZONTAL;
         cnst.anchor=GridBagConstraints.EAST;

         tmpPanel.add(new JLabel("Display name:"));
         cnst.gridx=1;
         cnst.anchor=GridBagConstraints.WEST;
         tmpPanel.add(myDisplayName, cnst);
         cnst.gridx=2;
         cnst.anchor=GridBagConstraints.EAST;
         tmpPanel.add(new JLabel("Decimal places:"));
         cnst.gridx=3;
         cnst.anchor=GridBagConstraints.WEST;
         tmpPanel.add(myDecimals, cnst);

         // Row 1 pairs the first logger value with its display value and row 2 pairs the second,
         // giving the two points that saveCurrent turns into a line.
         cnst.anchor=GridBagConstraints.CENTER;
         cnst.gridwidth=1;
         cnst.gridx=0;
         cnst.gridy=1;
         tmpPanel.add(new JLabel("Logger value:"), cnst);
         cnst.gridx=2;
         tmpPanel.add(new JLabel("maps to:"), cnst);

         cnst.gridx=0;
         cnst.gridy=2;
         tmpPanel.add(new JLabel("Logger value:"), cnst);
         cnst.gridx=2;
         tmpPanel.add(new JLabel("maps to:"), cnst);

         // The text fields in columns 1 and 3 get weightx 1 so they take any extra width while the
         // labels keep their natural size.
         cnst.weightx=1;
         cnst.gridx=1;
         cnst.gridy=1;
         cnst.fill=GridBagConstraints.HORIZONTAL;
         tmpPanel.add(myLogMin, cnst);

         cnst.gridx=3;
         tmpPanel.add(myDisMin, cnst);

         cnst.gridx=1;
         cnst.gridy=2;
         tmpPanel.add(myLogMax, cnst);
         cnst.gridx=3;
         tmpPanel.add(myDisMax, cnst);

         getContentPane().add("Center", tmpPanel);

         JPanel buttonpanel=new JPanel(new GridBagLayout());
         // cnst is carried over from the field panel, so its position, width, fill and anchor are
         // all reset before the buttons are placed.
         cnst.gridx=0;
         cnst.gridy=0;
         cnst.weightx=1.0f;
         cnst.gridwidth=1;
         cnst.weightx=1.0f;
         cnst.fill=GridBagConstraints.NONE;
         cnst.anchor=GridBagConstraints.CENTER;

         JButton temp=new JButton("Ok");
         temp.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent a)
            {
               // If saveCurrent throws, setVisible(false) is skipped, so the dialog stays open
               // with the entered text for correction and the exception goes to the Swing event
               // thread.
               saveCurrent();
               setVisible(false);
            }
         });
         buttonpanel.add(temp, cnst);

         temp=new JButton("Cancel");
         temp.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent a)
            {
               setVisible(false);
            }
         });
         cnst.gridx=1;

         buttonpanel.add(temp, cnst);

         getContentPane().add("South", buttonpanel);
         // Closing the window only hides it, as Cancel does, so the same dialog object and its
         // field text are reused on the next Execute.
         addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent a)
            {
               setVisible(false);
            }
         });
         pack();
      }

      final void saveCurrent()
      {
         // Float.parseFloat throws NumberFormatException on text that does not parse. The verifier
         // only keeps focus inside a field until its text parses. Equal logger values give no
         // mapping, so they are refused the same way and nothing is stored.
         if (Float.parseFloat(myLogMin.getText())==Float.parseFloat(myLogMax.getText()))
            throw new NumberFormatException("The logger values must differ");
         // The raw points are stored first, and m and c below are computed from the values just
         // stored.
         myX1.setValue(Float.parseFloat(myLogMin.getText()));
         myX2.setValue(Float.parseFloat(myLogMax.getText()));
         myY1.setValue(Float.parseFloat(myDisMin.getText()));
         myY2.setValue(Float.parseFloat(myDisMax.getText()));
         myName.setValue(this.myDisplayName.getText());
         myRounding.setValue(this.myDecimals.getSelectedIndex());

         float m,
          c;

         // linear mapping from logger value to display value: display = m * logger + c
         m=(myX2.getValue()-myX1.getValue());
         // With the defaults (logger 0..255, display 0..5) this gives m = 5/255 ≈ 0.0196 and c =
         // 0.
         m=(myY2.getValue()-myY1.getValue())/m;
         // For example, logger 10..110 mapped to display 0..5 gives m = 5/100 = 0.05 and c = 0 -
         // 0.05*10 = -0.5, so a logger value of 60 displays 2.5.
         c=myY1.getValue()-(m*myX1.getValue());

         // Unlike the constructor's checkProperty calls, these lookups pass no default value.
         myConfig.getPropertyInt("pdb.sensors.egrt.decimalPlaces").setValue(myRounding.getValue());
         myConfig.getPropertyFloat("pdb.sensors.egrt.c").setValue(c);
         myConfig.getPropertyFloat("pdb.sensors.egrt.m").setValue(m);
         myConfig.getPropertyString("pdb.sensors.egrt.name").setValue(myName.getValue());
         // Listeners are notified once every value above is written.
         myConfig.notifyListeners();
      }

      static class SensorVerifier extends InputVerifier
      {
         private final EGRTDialog dialog;

         SensorVerifier(EGRTDialog dialog)
         {
            this.dialog=dialog;
         }

         /**
          * The cast relies on the component being a JTextField, which holds for the four fields
          * this verifier is attached to. Empty text fails to parse and so fails verification,
          * while surrounding spaces pass because parseFloat trims them.
          */
         public boolean verify(JComponent component)
         {
            try
            {
               Float.parseFloat(((JTextField) component).getText());
               return true;
            }
            catch (NumberFormatException formatException)
            {
               return false;
            }
         }

         /**
          * Returning the verify result keeps focus in a field whose text does not parse, so the
          * user cannot move to another focusable field until it is corrected.
          */
         public boolean shouldYieldFocus(JComponent component)
         {
            return verify(component);
         }
      }
   }
}
