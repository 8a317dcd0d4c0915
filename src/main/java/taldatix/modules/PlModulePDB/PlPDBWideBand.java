/*
 * Adds a "Wideband..." menu command that keeps the wideband O2 sensor settings (name, offset, base
 * offset and scale) as properties in the registry's property set. Executing the command shows a
 * dialog that is built once and then reused, with fields loaded from those properties. Ok writes
 * the fields back and then sets the egrt sensor settings: c is base offset plus offset, m is
 * scale, and decimal places is 2. Cancel reloads the fields from the stored values. The dialog
 * reads the static properties that the command's constructor assigns, so a command must be
 * constructed before any dialog is built.
 */
package taldatix.modules.PlModulePDB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

public class PlPDBWideBand extends PlMenuCommand {

	/**
	 * Default base offset. With the default offset of 0, Ok stores an egrt c of 10.0.
	 */
	private static final float myDefaultBaseOffset = 10.0f;

	/**
	 * Default scale, stored as the egrt m when Ok is pressed.
	 */
	private static final float myDefaultScale = 0.0392f;

	private static final float myDefaultOffset = 0.0f;

	private static final String myDefaultName = "PLX O2";

	// the registry interface
	private static PlRegistryInterface myReg = null;

	/**
	 * All these fields are static, so constructing a second command replaces the registry and
	 * properties that every dialog reads.
	 */
	private static PlPropertySet myConfig = null;

	// the offset property
	private static PlPropertyFloat myOffset = null;

	// the base offset property
	private static PlPropertyFloat myBaseOffset = null;

	// the scale property
	private static PlPropertyFloat myScale = null;

	// the selected sensor name
	private static PlPropertyString mySensorName = null;

	/**
	 * Null until the first Execute builds the dialog; later calls show the same instance.
	 */
	private WidebandDialog myDialog = null;

	/**
	 * Each wideband setting is looked up under its "sensors.wideband" key with its default passed
	 * along.
	 */
	PlPDBWideBand(PlRegistryInterface reg) throws Exception {
		super("Wideband...", 'w');

		myReg = reg;
		myConfig = myReg.getProperties();
		myOffset = myConfig.checkProperty("sensors.wideband.offset",
				myDefaultOffset);
		myBaseOffset = myConfig.checkProperty("sensors.wideband.baseOffset",
				myDefaultBaseOffset);
		myScale = myConfig
				.checkProperty("sensors.wideband.scale", myDefaultScale);
		mySensorName = myConfig.checkProperty("sensors.wideband.name",
				myDefaultName);
		PlPropertySet ps = (PlPropertySet) myReg.getProperties().getProperty(
				"parameter");
		// The entry is added only when a "parameter" set exists and has no entry under the default
		// name. It is built from the default base offset and twice that value (10 and 20) and uses
		// cyan.
		if (ps != null && ps.getProperty(myDefaultName) == null) {
			// Add the default wideband sensor to the parameters list
			ps.addProperty(new PlPropertyObj(
					myDefaultName,
					new PlParameterInfo(myDefaultBaseOffset, (2 * myDefaultBaseOffset),
							Color.cyan, new String[] { myDefaultName })));
			// Listeners are notified after the new parameter is added so they see it.
			ps.notifyListeners();
		}
	}

	@Override
	public String getDescription() {
		return "Wideband O2 configuration";
	}

	@Override
	public void Execute() {
		try {
			if (myDialog == null)
				myDialog = new WidebandDialog(this);
			myDialog.setVisible(true);
		} catch (Exception ex) {
			myReg.logMessage("Error displaying wideband dialog: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
	}

	public static class WidebandDialog extends JDialog implements
			ActionListener {

		// the text boxes for the wideband sensor configuration fields
		JTextField _name, _offset, _baseOffset, _scale;

		// the check box enabling the advanced configuration fields
		JCheckBox _check;

		// the sensors panel
		JPanel mySensorPanel = null;

		int mySensorPanelCount = 0;

		private final PlPDBWideBand owner;

		public WidebandDialog(PlPDBWideBand owner) throws Exception {
			this.owner = owner;
			_name = new JTextField(14);
			_offset = new JTextField(10);
			_baseOffset = new JTextField(10);
			_scale = new JTextField(10);

			_check = new JCheckBox("Advanced configuration");

			setTitle("Wideband O2 Configuration");
			_name.setText(mySensorName.getValue());
			_offset.setText(String.valueOf(myOffset.getValue()));
			_baseOffset.setText(String.valueOf(myBaseOffset.getValue()));
			_scale.setText(String.valueOf(myScale.getValue()));

			// The advanced fields start disabled because the checkbox always starts unticked.
			_baseOffset.setEnabled(false);
			_scale.setEnabled(false);

			_check.setSelected(false);
			_check.addActionListener(this);

			// The checkbox spans both columns of row 0, labels sit in column 0 of rows 1 and 2,
			// and the text fields stretch across column 1.
			JPanel advanced = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weighty = 0;
			c.weightx = 1;
			c.gridwidth = 2;
			c.insets = new Insets(10, 10, 10, 10);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			advanced.add(_check, c);
			c.gridwidth = 1;
			c.gridy = 1;
			advanced.add(new JLabel("Base Offset"), c);
			c.gridy = 2;
			advanced.add(new JLabel("Scale"), c);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 1;
			c.gridy = 1;
			advanced.add(_baseOffset, c);
			c.gridy = 2;
			advanced.add(_scale, c);

			advanced.setBorder(new TitledBorder("Advanced"));

			// One constraints object is reused, so every setting is reset before the main panel is
			// laid out.
			c.gridx = 0;
			c.gridy = 0;
			c.weighty = 0;
			c.weightx = 1;
			c.gridwidth = 1;
			c.insets = new Insets(10, 10, 10, 10);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;

			JPanel main = new JPanel(new GridBagLayout());
			main.add(new JLabel("Name"), c);
			c.gridy = 1;
			main.add(new JLabel("Offset"), c);

			c.gridx = 1;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			main.add(_name, c);
			c.gridy = 1;
			main.add(_offset, c);
			// The advanced panel spans both columns under the Name and Offset rows.
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 2;
			main.add(advanced, c);

			JPanel button = new JPanel(new GridBagLayout());
			JButton ok = new JButton(" Ok ");
			ok.setName("ok");
			ok.addActionListener(this);
			JButton cancel = new JButton("Cancel");
			cancel.setName("cancel");
			cancel.addActionListener(this);

			c.gridx = 0;
			c.gridy = 0;
			c.weighty = 0;
			c.weightx = 1;
			c.gridwidth = 1;
			c.insets = new Insets(4, 20, 4, 20);
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			button.add(ok, c);
			c.gridx = 1;
			button.add(cancel, c);

			// Closing the window only hides it. Unlike Cancel, it keeps any edited text, which
			// shows up the next time the dialog opens.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					setVisible(false);
				}
			});
			getContentPane().add(main, BorderLayout.NORTH);
			getContentPane().add(button, BorderLayout.SOUTH);
			pack();
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() instanceof JButton) {
				JButton source = (JButton) ae.getSource();
				// The dialog is hidden before either button is handled. A parse error shows it
				// again.
				this.setVisible(false);
				if (source.getName().equals("cancel")) {
					_name.setText(mySensorName.getValue());
					_offset.setText(String.valueOf(myOffset.getValue()));
					_baseOffset
							.setText(String.valueOf(myBaseOffset.getValue()));
					_scale.setText(String.valueOf(myScale.getValue()));
				} else { // ok
					// The name is saved before any number is parsed, so it is kept even when a
					// later value fails to parse.
					mySensorName.setValue(_name.getText());
					// Parsing runs scale, offset, base offset in turn; the first text that fails
					// to parse stops the rest, so values already parsed stay saved and the later
					// ones keep their stored values. The error is shown, the dialog opens again
					// and the egrt settings are left as they were.
					try {
						myScale.setValue(Float.parseFloat(_scale.getText()));
						myOffset.setValue(Float.parseFloat(_offset.getText()));
						myBaseOffset.setValue(Float.parseFloat(_baseOffset
								.getText()));
					} catch (NumberFormatException nfe) {
						JOptionPane.showMessageDialog(this, "Bad value: " + nfe.getMessage(),
								"Input Error", JOptionPane.ERROR_MESSAGE);
						setVisible(true);
						return;
					}
					float scale = myScale.getValue();
					// Example: a base offset of 10 and an offset of 0.5 give c = 10.5, stored with
					// the current scale as m.
					float offset = myBaseOffset.getValue() + myOffset.getValue();
					myConfig.getPropertyInt(
							"pdb.sensors.egrt.decimalPlaces").setValue(2);
					myConfig.getPropertyFloat("pdb.sensors.egrt.c").setValue(
							offset);
					myConfig.getPropertyFloat("pdb.sensors.egrt.m").setValue(
							scale);
					myConfig.getPropertyString("pdb.sensors.egrt.name")
							.setValue(mySensorName.getValue());
				}
			} else if (ae.getSource() instanceof JCheckBox) {
				// Unticking only disables the two fields. Their text is still parsed and saved on
				// Ok.
				if (_check.isSelected()) {
					_baseOffset.setEnabled(true);
					_scale.setEnabled(true);
				} else {
					_baseOffset.setEnabled(false);
					_scale.setEnabled(false);
				}
			}
		}

	}

}
