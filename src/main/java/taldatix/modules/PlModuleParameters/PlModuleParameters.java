package taldatix.modules.PlModuleParameters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * Configures the parameters
 */
public class PlModuleParameters extends PlMenuCommand {
  public static void Register(PlRegistryInterface reg, String[] args)
  {
    // Must be set before the constructor runs, because the constructor reads its properties
    // through this static reference.
    myReg = reg;
    try {
      // Register a callback command to be executed when the module is selected
      reg.addCommand(new PlModuleParameters(), "Preferences", null, false);
    } catch (Exception anErr) {
      System.out.println("Failed to initialize Parameters Module: " + anErr);
      anErr.printStackTrace();
    }
  }

  public static void Unregister(PlRegistryInterface pri)
  {
  }

  private static PlRegistryInterface myReg = null;
  private ParameterConfig myParmConfig = null;
  PlPropertyInt myWidth = null;
  PlPropertyInt myHeight = null;
  private PlPropertySet myParameters = null;
  private Insets myInset2 = new Insets(2, 2, 2, 2);
  Insets myInset52 = new Insets(5, 5, 2, 2);
  private Insets myInset10 = new Insets(10, 10, 10, 10);

  PlModuleParameters() throws Exception
  {
    super("Parameters...", 'p');
    PlPropertySet props = myReg.getProperties();
    // Sizes the scroll pane built in reset(), and is updated as the dialog is resized.
    myWidth = props.checkProperty("window.parmconfig.width", 350);
    myHeight = props.checkProperty("window.parmconfig.height", 300);
    myParameters = (PlPropertySet)props.getProperty("parameter");
  }

  public String getDescription()
  {
    return "Configure parameters";
  }

  public void Execute()
  {
    // At most one dialog exists at a time. destroy() clears the field so the next Execute builds a
    // fresh one.
    if (myParmConfig == null) {
      try {
        myParmConfig = new ParameterConfig(this);
        myParmConfig.show();
      } catch (Exception anErr) {
        System.out.println("Failed to create graph: " + anErr.getMessage());
        anErr.printStackTrace();
      }
    }
  }

  /**
   * Defines the contents of the parameters configuration dialog
   */
  static class ParameterConfig extends JDialog {
    ArrayList myDisplayParams;
    JPanel myDisplay;
    final PlModuleParameters owner;

    public ParameterConfig(PlModuleParameters owner) throws Exception
    {
      super(myReg.getFrame());

      this.owner = owner;
      myDisplayParams = new ArrayList();
      myDisplay = null;
      setTitle("Parameter Configuration");
      reset();

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e)
        {
          // Closing the window discards unsaved edits, the same as Cancel.
          destroy();
        }
      });
    }

    /**
     * Rebuilds the dialog contents
     */
    public void reset() throws Exception
    {
      // Clear any existing components and reset the GUI
      getContentPane().removeAll();
      // Cleared before rebuilding so rows are not duplicated when reset() runs again.
      myDisplayParams.clear();

      // Create display components for all of the current parameters (sorted by name so
      // that these appear in alphabetical order)
      PlProperty[] parms = owner.myParameters.getProperties();
      ParameterDisplay[] tempDisplay = new ParameterDisplay[parms.length];
      for (int i = 0; i < parms.length; i++) {
        // Every property in the parameter set is expected to be a PlPropertyObj holding a
        // PlParameterInfo, otherwise the casts fail.
        tempDisplay[i] = new ParameterDisplay(this, (PlPropertyObj)parms[i]);
      }
      // Sorting relies on compareTo, which orders rows by their original parameter name.
      Arrays.sort(tempDisplay);
      for (int i = 0; i < tempDisplay.length; i++) {
        myDisplayParams.add(tempDisplay[i]);
      }

      // Layout the panel
      myDisplay = new JPanel(new GridBagLayout());
      myDisplay.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Parameter Configuration"));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.weightx = 1.0f;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = owner.myInset52;

      // Add header row
      gbc.gridy = 0;
      gbc.gridx = 0;
      myDisplay.add(new JLabel("Parameter"), gbc);
      gbc.gridx = 1;
      myDisplay.add(new JLabel("Min"), gbc);
      gbc.gridx = 2;
      myDisplay.add(new JLabel("Max"), gbc);
      gbc.gridx = 3;
      myDisplay.add(new JLabel("Color"), gbc);

      // Generate each of the parameter configuration rows
      for (int i = 0; i < myDisplayParams.size(); i++) {
        // Row 0 holds the headers, so parameter rows start at grid row 1.
        gbc.gridy = i + 1;
        JComponent[] comps = ((ParameterDisplay)myDisplayParams.get(i)).getComponents();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = owner.myInset52;
        gbc.gridx = 0;
        myDisplay.add(comps[0], gbc);
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.NONE;
        myDisplay.add(comps[1], gbc);
        gbc.gridx = 2;
        myDisplay.add(comps[2], gbc);
        gbc.gridx = 3;
        myDisplay.add(comps[3], gbc);
      }

      // Add control buttons for the window
      JPanel cmdPane = new JPanel(new GridBagLayout());
      cmdPane.setBorder(new LineBorder(Color.black));
      // The constraints object is reused from the parameter rows, so weights, fill, anchor and
      // insets are reset before laying out the buttons.
      gbc.weightx = 0.0f;
      gbc.weighty = 0.0f;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.insets = owner.myInset10;
      gbc.gridy = 0;

      // Add Ok, Apply and Cancel buttons
      JButton okPB = new JButton("  Ok  ");
      okPB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          // The dialog closes only when every value validated and was saved. On a bad value it
          // stays open.
          if (saveValues()) destroy();
        }
      });
      gbc.gridx = 0;
      cmdPane.add(okPB, gbc);

      JButton applyPB = new JButton(" Apply");
      applyPB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          saveValues();
        }
      });
      gbc.gridx = 1;
      cmdPane.add(applyPB, gbc);

      JButton cancelPB = new JButton("Cancel");
      cancelPB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          destroy();
        }
      });
      gbc.gridx = 2;
      cmdPane.add(cancelPB, gbc);

      // Add a button for adding a parameter to the configurations list
      JButton newPB = new JButton("  New ");
      newPB.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          String pName = JOptionPane.showInputDialog("Enter the new parameter name");
          if (pName == null || pName.trim().length() == 0) return;
          // NaN minimum and maximum mean "unset", so the new row shows empty Min and Max fields.
          PlParameterInfo pi = new PlParameterInfo(Float.NaN, Float.NaN, Color.black, new String[]{pName});
          ParameterDisplay pd = new ParameterDisplay(ParameterConfig.this,
                                                     new PlPropertyObj(pName, pi));
          myDisplayParams.add(pd);

          // Add the display to the associated panel
          JComponent[] comps = pd.getComponents();
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.weightx = 1.0f;
          gbc.anchor = GridBagConstraints.WEST;
          gbc.fill = GridBagConstraints.HORIZONTAL;
          gbc.insets = owner.myInset52;
          gbc.gridx = 0;
          // The size already includes the new row, so this grid row lies below every existing row.
          // Empty grid rows take no space in GridBagLayout.
          gbc.gridy = myDisplayParams.size() + 1;
          myDisplay.add(comps[0], gbc);
          gbc.gridx = 1;
          gbc.fill = GridBagConstraints.NONE;
          myDisplay.add(comps[1], gbc);
          gbc.gridx = 2;
          myDisplay.add(comps[2], gbc);
          gbc.gridx = 3;
          myDisplay.add(comps[3], gbc);
          validate();
          repaint();
        }
      });
      // Wider left inset to set New apart from Ok, Apply and Cancel.
      gbc.insets = new Insets(10, 30, 10, 10);
      gbc.gridx = 3;
      cmdPane.add(newPB, gbc);

      // Create a scroller for the main display
      JScrollPane sScrl = new JScrollPane(myDisplay);
      // Horizontal scrolling is disabled, so rows must fit the width and only vertical scrolling
      // is offered.
      sScrl.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      // The scroll pane, not the dialog, takes the saved size. pack() then fits the dialog around
      // it.
      sScrl.setPreferredSize(new Dimension(owner.myWidth.getValue(), owner.myHeight.getValue()));
      // Every resize is written back to the width and height properties, so the next dialog opens
      // at the last size.
      sScrl.addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e)
        {
          owner.myWidth.setValue(e.getComponent().getWidth());
          owner.myHeight.setValue(e.getComponent().getHeight());
        }
      });

      // The content pane's border layout puts the scrollable rows in the center and the buttons
      // along the bottom.
      getContentPane().add("Center", sScrl);
      getContentPane().add("South", cmdPane);
      pack();
    }

    /**
     * Saves the values entered in the dialog to their respective parameters
     *
     * @return true if okay (validated), otherwise false
     */
    public boolean saveValues()
    {
      try {

        // Validate the parameter settings
        for (int i = 0; i < myDisplayParams.size(); i++) {
          ParameterDisplay pd = (ParameterDisplay)myDisplayParams.get(i);
          if (!pd.isValid()) {
            JOptionPane.showMessageDialog(null, "Bad value for " + pd.getName(),
                                          "Input Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
          }
        }

        // Looks good - update the parameters
        for (int i = 0; i < myDisplayParams.size(); i++) {
          ((ParameterDisplay)myDisplayParams.get(i)).update();
        }

        // Trigger an update in the properties
        myReg.getProperties().notifyListeners();

        return true;
      } catch (Exception anErr) {
        System.out.println("Failed to update parameters: " + anErr.getMessage());
        anErr.printStackTrace();
      }
      return false;
    }

    /**
     * Destroy should be used to tear down the object
     */
    public void destroy()
    {
      // Clearing the owner's reference lets Execute open a new dialog later.
      owner.myParmConfig = null;
      dispose();
      myDisplayParams.clear();
    }

    /**
     * Contains the elements necessary to display and edit a PlParameter instance
     */
    static class ParameterDisplay implements Comparable {
      JButton myJName;
      JButton myJColor;
      private JTextField myJMin;
      private JTextField myJMax;
      private String myOriginalName;
      String myName;
      private String myDescription;
      private String[] myAliases;
      final ParameterConfig config;

      public ParameterDisplay(ParameterConfig config, PlPropertyObj propertyObj)
      {
        this.config = config;
        myJName = null;
        myJColor = null;
        myJMin = null;
        myJMax = null;
        myOriginalName = null;
        myName = null;
        myDescription = null;
        myAliases = null;
        PlParameterInfo pp = (PlParameterInfo)propertyObj.getValue();
        myOriginalName = propertyObj.getName();
        myName = myOriginalName;
        myDescription = pp.getDescription();
        // The aliases are copied into a local array, so edits stay in this row until update().
        myAliases = (String[])pp.getAliases().toArray(new String[0]);

        // Create a button for the parameter name...clicking on this button will
        // allow the user to edit the information associated with the property
        myJName = new JButton(myName);
        // No border, so the name button reads like a label while staying clickable.
        myJName.setBorder(new EmptyBorder(0, 0, 0, 0));
        myJName.setHorizontalAlignment(SwingConstants.LEFT);
        myJName.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            // ParameterEdit is modal, so show() blocks until it closes. The label is then
            // refreshed with whatever name the edit left behind.
            new ParameterEdit(ParameterDisplay.this).show();
            myJName.setText(myName);
          }
        });

        // Define the button that is used to set the color
        myJColor = new JButton("   ");
        // Opaque so the background color shows as a swatch.
        myJColor.setOpaque(true);
        myJColor.setBackground(pp.getColor());
        myJColor.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            Color newColor = JColorChooser.showDialog(config, "Select " + myName + " color",
                                                      myJColor.getBackground());
            // The chooser returns null when cancelled, and the current color is then kept.
            if (newColor != null) myJColor.setBackground(newColor);
          }
        });

        // Define the minimum and maximum text fields
        myJMin = new JTextField(5);
        myJMin.setMargin(config.owner.myInset2);
        if (!Float.isNaN(pp.getMin())) myJMin.setText(Float.toString(pp.getMin()));
        myJMax = new JTextField(5);
        myJMax.setMargin(config.owner.myInset2);
        if (!Float.isNaN(pp.getMax())) myJMax.setText(Float.toString(pp.getMax()));
      }

      /**
       * Sorts based on the name of this parameter
       */
      public int compareTo(Object o)
      {
        if (o instanceof ParameterDisplay) {
          ParameterDisplay pd = (ParameterDisplay)o;
          // Rows are sorted once, when the dialog is built, by the name each had then, so a
          // renamed row keeps its place until the dialog is rebuilt.
          return (myOriginalName.compareTo(pd.myOriginalName));
        } else return 1;
      }

      public JComponent[] getComponents()
      {
        return new JComponent[]{myJName, myJMin, myJMax, myJColor};
      }

      public String getName()
      {
        return myName.trim();
      }

      /**
       * Updates the underlying properties (if there are changes),
       * then marks them as changed
       */
      public void update()
      {
        boolean changed = false;
        // Looked up by the original name because a rename is only applied below. A row added with
        // New is not in the set yet, so it is created under its current name. Either way the row
        // then holds the stored name, so a second Apply finds the same property.
        PlPropertyObj pp = config.owner.myParameters.getPropertyObj(myOriginalName);
        if (pp == null) {
          pp = new PlPropertyObj(myName, new PlParameterInfo());
          try {
            config.owner.myParameters.addProperty(pp);
          } catch (Exception anErr) {
            // This should never happen
          }
        } else {
          // The property is renamed in place rather than replaced.
          if (!myName.equals(myOriginalName)) {
            pp.setName(myName);
          }
        }
        myOriginalName = myName;

        PlParameterInfo info = (PlParameterInfo)pp.getValue();

        // Check for an update to the description
        if (!myDescription.equals(info.getDescription())) {
          changed = true;
          info.setDescription(myDescription);
        }
        if (!myJColor.getBackground().equals(info.getColor())) {
          changed = true;
          info.setColor(myJColor.getBackground());
        }

        // Check for updates to min and max
        float fltVal;
        String val = myJMin.getText().trim();
        if (val.length() > 0) {
          fltVal = Float.parseFloat(val);
          // When the stored value is NaN, the comparison is always true, so any entered number
          // counts as a change.
          if (fltVal != info.getMin()) {
            changed = true;
            info.setMin(fltVal);
          }
        } else {
          if (!Float.isNaN(info.getMin())) {
            changed = true;
            info.setMin(Float.NaN);
          }
        }
        val = myJMax.getText().trim();
        if (val.length() > 0) {
          fltVal = Float.parseFloat(val);
          if (fltVal != info.getMax()) {
            changed = true;
            info.setMax(fltVal);
          }
        } else {
          if (!Float.isNaN(info.getMax())) {
            changed = true;
            info.setMax(Float.NaN);
          }
        }

        // Check for changes to the aliases
        if (!Arrays.equals(myAliases, info.getAliases().toArray())) {
          changed = true;
          info.setAliases(myAliases);
        }

        // If something has changed then make sure this is acknowledged
        if (changed) pp.changed();
      }

      /**
       * Checks the current values, and return true if valid, otherwise false
       *
       * @return true if valid
       */
      public boolean isValid()
      {
        try {
          String val = myJMin.getText().trim();
          // Parses the text the same way update() does, so passing here means update() cannot
          // throw NumberFormatException. Empty text counts as valid and means "no limit".
          if (val.length() > 0) Float.parseFloat(val);
          val = myJMax.getText().trim();
          if (val.length() > 0) Float.parseFloat(val);
          return true;
        } catch (NumberFormatException e) {
          return false;
        }
      }

      /**
       * Allows the user to edit the name, description and aliases associated with a parameter
       */
      static class ParameterEdit extends JDialog {
        private JTextField myJName;
        private JTextField myJDescription;
        private JTextArea myJAliases;
        private final ParameterDisplay display;

        public ParameterEdit(ParameterDisplay display)
        {
          // Modal, owned by the configuration dialog.
          super(display.config, true);

          this.display = display;
          myJName = null;
          myJDescription = null;
          myJAliases = null;
          setTitle("Edit Parameter");

          JPanel pnl = new JPanel(new GridBagLayout());
          pnl.setBorder(new LineBorder(Color.black));
          GridBagConstraints gbc = new GridBagConstraints();
          gbc.anchor = GridBagConstraints.WEST;
          gbc.insets = display.config.owner.myInset52;
          gbc.gridy = 0;

          // Build the name display
          gbc.gridx = 0;
          gbc.fill = GridBagConstraints.HORIZONTAL;
          pnl.add(new JLabel("Parameter name:  "), gbc);
          myJName = new JTextField(display.myName);
          myJName.setMargin(display.config.owner.myInset2);
          gbc.gridx = 1;
          gbc.weightx = 1.0f;
          pnl.add(myJName, gbc);
          gbc.gridy = 1;
          gbc.gridx = 0;
          gbc.weightx = 0.0f;
          gbc.fill = GridBagConstraints.HORIZONTAL;
          pnl.add(new JLabel("Parameter Description:  "), gbc);
          myJDescription = new JTextField(display.myDescription);
          myJDescription.setMargin(display.config.owner.myInset2);
          gbc.gridx = 1;
          pnl.add(myJDescription, gbc);
          gbc.gridx = 0;
          gbc.gridy = 2;
          gbc.anchor = GridBagConstraints.NORTHWEST;
          pnl.add(new JLabel("Aliases:"), gbc);
          StringBuffer sb = new StringBuffer();
          // One alias per line, matching the line-based split in saveValues().
          for (int i = 0; i < display.myAliases.length; i++) {
            sb.append(display.myAliases[i]);
            sb.append("\n");
          }
          myJAliases = new JTextArea(sb.toString(), 10, 15);
          myJAliases.setBorder(new LineBorder(Color.black));
          myJAliases.setMargin(display.config.owner.myInset2);
          gbc.gridx = 1;
          pnl.add(myJAliases, gbc);

          JPanel cmdPane = new JPanel(new GridBagLayout());
          gbc.insets = display.config.owner.myInset10;
          JButton okPB = new JButton("  Ok  ");
          okPB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              // This only copies the values into the display row. Nothing reaches the properties
              // until the main dialog's Ok or Apply.
              saveValues();
              dispose();
            }
          });
          gbc.gridx = 0;
          cmdPane.add(okPB, gbc);

          JButton canPB = new JButton("Cancel");
          canPB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              dispose();
            }
          });
          gbc.gridx = 1;
          cmdPane.add(canPB, gbc);

          getContentPane().add("Center", pnl);
          getContentPane().add("South", cmdPane);
          pack();
        }

        /**
         * Copies local values to the display
         */
        final void saveValues()
        {
          // Names and descriptions are stored trimmed.
          display.myName = myJName.getText().trim();
          display.myDescription = myJDescription.getText().trim();
          String val = myJAliases.getText();
          // Only tab, newline, carriage return and form feed separate aliases, so an alias may
          // contain spaces, and blank lines give no alias. For example, "a b\n\nc" yields two
          // aliases, "a b" and "c".
          StringTokenizer st = new StringTokenizer(val, "\t\n\r\f");
          display.myAliases = new String[st.countTokens()];
          for (int i = 0; i < display.myAliases.length; i++) {
            display.myAliases[i] = st.nextToken();
          }
        }
      }
    }
  }
}
