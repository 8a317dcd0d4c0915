/*
 * Edits one sensor's property set. The constructor copies logMin and logMax (divided by 51 to show
 * volts), displayMin, displayMax, displayName and decimalPlaces into input fields. Ok writes them
 * back through saveCurrent and then disposes the dialog, while Close or closing the window
 * discards the edits. The dialog is packed but not shown, so the caller must show it. The four
 * numeric fields share one verifier that keeps focus in a field until its text parses as a float.
 */
package taldatix.modules.PlModuleCustomSensor;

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
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlPropertySet;

/** Dialog for configuring a custom sensor's conversion settings.
  */

public class PlSensorWindow extends JDialog
{
  /**
   * The set given by the caller; it is only written when Ok is pressed.
   */
  private PlPropertySet myConfig=null;

  private JTextField myLogMin=new JTextField(10);
  private JTextField myLogMax=new JTextField(10);
  private JTextField myDisMin=new JTextField(10);
  private JTextField myDisMax=new JTextField(10);
  private JTextField myDisplayName=new JTextField(10);
  /**
   * The items run from "0" to "4" in order, so a list index equals the number of decimal places
   * and converts in both directions without lookup. A stored value outside 0..4 makes
   * setSelectedIndex throw, and the constructor fails.
   */
  private JComboBox myDecimals=new JComboBox(new String[] { "0","1","2","3","4" });

  public PlSensorWindow(PlPropertySet ps) throws Exception
  {
    setTitle("Sensor Configuration - "+ps.getName());
    myConfig=ps;
    // The display name is free text, so it gets no verifier.
    SensorVerifier sv=new SensorVerifier(this);
    myLogMin.setInputVerifier(sv);
    myLogMax.setInputVerifier(sv);
    myDisMin.setInputVerifier(sv);
    myDisMax.setInputVerifier(sv);

    myLogMin.setHorizontalAlignment(SwingConstants.RIGHT);
    myLogMax.setHorizontalAlignment(SwingConstants.RIGHT);
    myDisMin.setHorizontalAlignment(SwingConstants.RIGHT);
    myDisMax.setHorizontalAlignment(SwingConstants.RIGHT);
    myDisplayName.setHorizontalAlignment(SwingConstants.RIGHT);

    myLogMin.setMargin(new Insets(2,2,2,2));
    myLogMax.setMargin(new Insets(2,2,2,2));
    myDisMin.setMargin(new Insets(2,2,2,2));
    myDisMax.setMargin(new Insets(2,2,2,2));
    myDisplayName.setMargin(new Insets(2,2,2,2));

    // The stored log values are 51 times the volts shown, e.g. a stored 255 appears as 5.0.
    myLogMin.setText(Float.toString(myConfig.getPropertyFloat("logMin").getValue()/51.0f));
    myLogMax.setText(Float.toString(myConfig.getPropertyFloat("logMax").getValue()/51.0f));
    myDisMin.setText(Float.toString(myConfig.getPropertyFloat("displayMin").getValue()));
    myDisMax.setText(Float.toString(myConfig.getPropertyFloat("displayMax").getValue()));
    myDisplayName.setText(myConfig.getPropertyString("displayName").getValue());
    // The selector opens at the stored decimalPlaces value.
    myDecimals.setSelectedIndex(myConfig.getPropertyInt("decimalPlaces").getValue());

    JPanel t=new JPanel(new GridBagLayout());
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.insets=new Insets(8,6,8,6); gbc.weightx=0.0; gbc.weighty=0.0; gbc.fill=gbc.HORIZONTAL; gbc.anchor=gbc.EAST;
    t.add(new JLabel("Display name:"));
    gbc.gridx=1; gbc.anchor=gbc.WEST; t.add(myDisplayName, gbc);
    gbc.gridx=2; gbc.anchor=gbc.EAST; t.add(new JLabel("Decimal places:"));
    gbc.gridx=3; gbc.anchor=gbc.WEST; t.add(myDecimals, gbc);
    // Rows 1 and 2 each hold a volts field, a "maps to:" label and the display value it maps to:
    // the minimum pair first, then the maximum pair.
    gbc.anchor=gbc.CENTER; gbc.gridwidth=1; gbc.gridx=0; gbc.gridy=1; t.add(new JLabel("Sensor output (volts):"), gbc);
    gbc.gridx=2; t.add(new JLabel("maps to:"), gbc);
    gbc.gridx=0; gbc.gridy=2; t.add(new JLabel("Sensor output (volts):"), gbc);
    gbc.gridx=2; t.add(new JLabel("maps to:"), gbc);
    // Only the text fields get horizontal weight, so they absorb any extra width.
    gbc.weightx=1.0; gbc.gridx=1; gbc.gridy=1; gbc.fill=gbc.HORIZONTAL; t.add(myLogMin, gbc);
    gbc.gridx=3; t.add(myDisMin, gbc);
    gbc.gridx=1; gbc.gridy=2; t.add(myLogMax, gbc);
    gbc.gridx=3; t.add(myDisMax, gbc);
    t.setBorder(new TitledBorder(myConfig.getName()));
    getContentPane().add("Center",t);

    // OK/CLOSE BUTTONS
    t=new JPanel(new GridBagLayout());
    // The button panel reuses the same constraints, so the grid position and width are reset
    // first.
    gbc.gridx=0; gbc.gridy=0; gbc.weightx=1.0; gbc.gridwidth=1;
    gbc.weightx=1.0; gbc.fill=GridBagConstraints.NONE; gbc.anchor=GridBagConstraints.CENTER;
    JButton ok=new JButton("Ok");
    ok.setToolTipText("Accept all changes and close window");
    ok.addActionListener(new ActionListener() {
      // If a field cannot be parsed, saveCurrent throws before dispose runs, so the dialog stays
      // open.
      public void actionPerformed(ActionEvent e) { saveCurrent(); dispose(); }});
    t.add(ok,gbc);
    JButton close=new JButton("Close");
    close.setToolTipText("Discard all changes and close window");
    close.addActionListener(new ActionListener() {
      // Nothing has been written to the property set yet, so disposing alone discards the edits.
      public void actionPerformed(ActionEvent e) { dispose(); }});
    gbc.gridx=1; t.add(close,gbc);
    getContentPane().add("South", t);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { dispose(); }
    });

    // Sizes the dialog without showing it.
    pack();
  }

  private void saveCurrent()
  {
    // This reverses the constructor's division, e.g. 5.0 volts is stored as 255.
    myConfig.getPropertyFloat("logMin").setValue(Float.parseFloat(myLogMin.getText())*51.0f);
    myConfig.getPropertyFloat("logMax").setValue(Float.parseFloat(myLogMax.getText())*51.0f);
    myConfig.getPropertyFloat("displayMin").setValue(Float.parseFloat(myDisMin.getText()));
    myConfig.getPropertyFloat("displayMax").setValue(Float.parseFloat(myDisMax.getText()));
    myConfig.getPropertyString("displayName").setValue(myDisplayName.getText());
    myConfig.getPropertyInt("decimalPlaces").setValue(myDecimals.getSelectedIndex());
    // Listeners are notified once, after all six values are set, so they see the complete update.
    myConfig.notifyListeners();
  }

  // all fields must contain a valid number format:
  static class SensorVerifier extends InputVerifier {
    private final PlSensorWindow window;
    SensorVerifier(PlSensorWindow w) { window=w; }
    /**
     * Accepts any text that parses as a float, e.g. "3.5"; an empty or non-numeric field is
     * rejected.
     */
    public boolean verify(JComponent c) {
      try {
	Float.parseFloat(((JTextField)c).getText());
	return true;
      }
      catch(NumberFormatException e) {
      }
      return false;
    }
    /**
     * Focus can leave a field only when its text verifies.
     */
    public boolean shouldYieldFocus(JComponent c) { return verify(c); }
  }
}
