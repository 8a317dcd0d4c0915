/*
 * Adds a "Graph Setup..." menu command that opens a dialog for editing graph settings kept in the
 * registry's shared properties: legend, second-mark and cursor flags, graph height,
 * pixels-per-second ratio and four colors. The command looks up those properties once when
 * constructed; the dialog copies their values into checkboxes, text fields and color swatch
 * buttons, and on OK or Apply checks the numbers, writes back only changed values and then
 * notifies property listeners. Execute creates the dialog only while myGraphConfig is null, and
 * destroy clears that field when the dialog closes, so one dialog at a time is opened.
 */
package taldatix.modules.PlModuleGraphConfig;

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
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleGraphConfig extends PlMenuCommand {

	/**
	 * A failure while building the command, such as a missing property, is printed rather than
	 * passed on, and the command is then not added.
	 */
	public static void Register(PlRegistryInterface reg, String[] args) {

		try {
			reg.addCommand(new PlModuleGraphConfig(reg), "Preferences", null, false);
		} catch (Exception e1) {
			System.out.println("Failed to initialize Graph Configuration Module: " + e1);
			e1.printStackTrace();
		}

	}

	static class GraphConfigWindow extends JDialog implements ActionListener {

		private final PlModuleGraphConfig config;
				
		// Options
		private JCheckBox myCBLegend;
		private JCheckBox myCBTicks;
		private JCheckBox myCBCursor;
		
		// Zoom
		private JTextField myTFPixelRatio;
		private JTextField myTFGraphHeight;
		
		// Colors
		private JButton myBGraphBackgroundButton;
		private JButton myBGraphAxesButton;
		private JButton myBLegendTextButton;
		private JButton myBSelectionButton;	

		/**
		 * The widgets are created before reset because reset places them; their values are loaded
		 * after the layout.
		 */
		public GraphConfigWindow(final PlModuleGraphConfig config) throws Exception {
			this.config = config;
			
			myCBLegend = new JCheckBox("Legends enabled");
			myCBTicks = new JCheckBox("Second marks enabled");
			myCBCursor = new JCheckBox("Sample cursor enabled");

			// Zoom
			myTFPixelRatio = new JTextField(5);
			myTFGraphHeight = new JTextField(5);
		
			// Colors
			myBGraphBackgroundButton = new JButton("     ");
			myBGraphAxesButton = new JButton("     ");
			myBLegendTextButton = new JButton("     ");	
			myBSelectionButton = new JButton("     ");	

			setTitle("Graph Setup");

			reset();

			// Closing the window goes through destroy so the command forgets this dialog and
			// Execute can open a new one.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					destroy();
				}
			});

			myCBLegend.setSelected(config.myLegendOn.getValue());
			myCBTicks.setSelected(config.myTicksOn.getValue());
			myCBCursor.setSelected(config.myCursorOn.getValue());

			myBGraphBackgroundButton.setBackground( (Color) config.myGraphBackground.getValue());
			myBGraphAxesButton.setBackground((Color) config.myGraphAxes.getValue());
			myBLegendTextButton.setBackground((Color) config.myLegendText.getValue());
			myBSelectionButton.setBackground((Color) config.mySelectColor.getValue());

			myTFPixelRatio.setText(Integer.toString(config.myPixelRatio.getValue()));
			myTFGraphHeight.setText(Integer.toString(config.myHeight.getValue()));
		}

		/**
		 * Builds three titled sections stacked above an OK, Apply and Cancel row; the constraints
		 * object is reused, so each gridx, gridy, weight or anchor change carries over to later
		 * adds.
		 */
		public void reset() {
			JPanel jpl1 = new JPanel(new GridBagLayout());
			getContentPane().add("Center", jpl1);
			GridBagConstraints cst1 = new GridBagConstraints();
			cst1.insets = new Insets(4, 4, 4, 4);
			cst1.gridwidth = 1;
			cst1.weightx = 1;
			cst1.weighty = 1;
			cst1.fill = GridBagConstraints.NONE;
			cst1.anchor = GridBagConstraints.WEST;

			JPanel jp1 = new JPanel(new GridBagLayout());
			jp1.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Options"));

			jp1.add(myCBLegend, cst1);
			cst1.gridy = 1;
			jp1.add(myCBTicks, cst1);
			cst1.gridy = 2;
			jp1.add(myCBCursor, cst1);

			JPanel jp2 = new JPanel(new GridBagLayout());
			jp2.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Scaling"));

			myTFGraphHeight.setHorizontalAlignment(SwingConstants.RIGHT);
			myTFPixelRatio.setHorizontalAlignment(SwingConstants.RIGHT);

			// Labels go in column 0 without extra weight and fields in column 1; the height field
			// is added while gridy is still 1, then the ratio field at row 0, matching the label
			// order.
			cst1.weightx = 0.0;
			cst1.gridy = 0;
			jp2.add(new JLabel("Time / pixel ratio     "), cst1);
			cst1.gridy = 1;
			jp2.add(new JLabel("Graph height (pixels)    "), cst1);

			cst1.weightx = 1.0;
			cst1.anchor = GridBagConstraints.CENTER;
			cst1.gridx = 1;
			jp2.add(myTFGraphHeight, cst1);
			cst1.gridy = 0;
			jp2.add(myTFPixelRatio, cst1);

			JPanel jp3 = new JPanel(new GridBagLayout());
			jp3.setBorder(new TitledBorder(new LineBorder(Color.black, 1), "Colors"));

			// Each swatch's name becomes the color chooser's title in actionPerformed.
			myBGraphBackgroundButton.addActionListener(this);
			myBGraphBackgroundButton.setName("Graph Background Color");
			myBGraphAxesButton.addActionListener(this);
			myBGraphAxesButton.setName("Graph Axes Color");
			myBLegendTextButton.addActionListener(this);
			myBLegendTextButton.setName("Legend Text Color");						
			myBSelectionButton.addActionListener(this);
			myBSelectionButton.setName("Graph Selection Color");						

			cst1.gridx = 0;
			cst1.gridy = 0;
			cst1.weightx = 0.0;
			cst1.anchor = GridBagConstraints.WEST;
			jp3.add(new JLabel("Graph background"), cst1);

			cst1.gridy = 1;
			jp3.add(new JLabel("Graph axes"), cst1);

			cst1.gridy = 2;
			jp3.add(new JLabel("Graph selection"), cst1);

			cst1.gridy = 3;
			jp3.add(new JLabel("Legend text"), cst1);
			
			cst1.gridx = 1;
			cst1.gridy = 0;
			cst1.weightx = 1.0;
			cst1.anchor = GridBagConstraints.CENTER;
			jp3.add(myBGraphBackgroundButton, cst1);
			
			cst1.gridy = 1;
			jp3.add(myBGraphAxesButton, cst1);

			cst1.gridy = 2;
			jp3.add(myBSelectionButton, cst1);
			
			cst1.gridy = 3;
			jp3.add(myBLegendTextButton, cst1);

			// The padded texts of OK and Apply are trimmed before matching in actionPerformed.
			JButton bOK = new JButton("  OK  ");
			bOK.addActionListener(this);
			JButton bApply = new JButton(" Apply");
			bApply.addActionListener(this);
			JButton bCancel = new JButton("Cancel");
			bCancel.addActionListener(this);

			GridBagConstraints cstB = new GridBagConstraints();
			cstB.insets = new Insets(5, 10, 5, 10);
			// Each section spans the three button columns below it.
			cstB.gridwidth = 3;
			cstB.fill = GridBagConstraints.HORIZONTAL;
			cstB.anchor = GridBagConstraints.WEST;

			jpl1.add(jp1, cstB);
			cstB.gridy = 1;
			jpl1.add(jp2, cstB);
			cstB.gridy = 2;
			jpl1.add(jp3, cstB);
			
			cstB.fill = GridBagConstraints.NONE;
			cstB.anchor = GridBagConstraints.CENTER;
			cstB.weightx = 1.0;
			cstB.gridwidth = 1;
			cstB.gridy = 3;
			cstB.gridx = 0;
			jpl1.add(bOK, cstB);
			cstB.gridx = 1;
			jpl1.add(bApply, cstB);
			cstB.gridx = 2;
			jpl1.add(bCancel, cstB);

			pack();
		}

		/**
		 * Both numbers are parsed and checked before any property is written, so bad input leaves
		 * every setting unchanged; returns true only after all writes and the listener
		 * notification succeed.
		 */
		public boolean saveValues() {
			boolean res = false;
			int height;
			int pixelRatio;
			try {
				height = Integer.valueOf(myTFGraphHeight.getText());
				pixelRatio = Integer.valueOf(myTFPixelRatio.getText());
				if (height <= 0) {
					throw new Exception("Graph height must be greater than 0");
				}
				if (pixelRatio <= 0) {
					throw new Exception("Pixel ratio must be greater than 0");
				}

				// Each property is set only when its value differs, and colors are compared with
				// equals, so unchanged settings get no setValue call.
				if (config.myLegendOn.getValue() != myCBLegend.isSelected()) {
					config.myLegendOn.setValue(myCBLegend.isSelected());
				}
				if (config.myTicksOn.getValue() != myCBTicks.isSelected()) {
					config.myTicksOn.setValue(myCBTicks.isSelected());
				}
				if (config.myCursorOn.getValue() != myCBCursor.isSelected()) {
					config.myCursorOn.setValue(myCBCursor.isSelected());
				}
								
				if (config.myHeight.getValue() != height) {
					config.myHeight
							.setValue(height);
				}
				if (config.myPixelRatio.getValue() != pixelRatio) {
					config.myPixelRatio
							.setValue(pixelRatio);
				}
				if(! config.mySelectColor.getValue().equals(myBSelectionButton.getBackground())){
						config.mySelectColor.setValue(myBSelectionButton.getBackground());
				}
				if(! config.myLegendText.getValue().equals(myBLegendTextButton.getBackground())){
					config.myLegendText.setValue(myBLegendTextButton.getBackground());
				}
				if(! config.myGraphAxes.getValue().equals(myBGraphAxesButton.getBackground())){
					config.myGraphAxes.setValue(myBGraphAxesButton.getBackground());
				}
				if(! config.myGraphBackground.getValue().equals(myBGraphBackgroundButton.getBackground())){
					config.myGraphBackground.setValue(myBGraphBackgroundButton.getBackground());
				}
				
				
				// Listeners are notified once after all writes, even when nothing changed.
				config.myReg.getProperties().notifyListeners();
				res = true;
			} catch (NumberFormatException e) {
				// The parse failure's message is wrapped in quotes and shown in an error dialog
				// that stays over the main frame.
				String msg = "'" + e.getMessage() + "' is not a numeric value";
				JOptionPane.showMessageDialog(config.myReg.getFrame(), msg, "Graph setup Error",
						JOptionPane.ERROR_MESSAGE);
				res = false;
			} catch (Exception e) {
				JOptionPane.showMessageDialog(config.myReg.getFrame(), e.getMessage(), "Configuration Error",
						JOptionPane.ERROR_MESSAGE);
				res = false;
			}
			return res;
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Every source here is a JButton, told apart by trimmed text; the swatches have blank
			// text and fall to the color chooser branch.
			JButton but = (JButton) evt.getSource();
			String name = but.getText().trim();
			if (name.equals("OK")) {
				if (saveValues()) {
					destroy();
				}
			} else if (name.equals("Apply")) {
				saveValues();
			} else if (name.equals("Cancel")) {
				destroy();
			} else {
				// The chooser opens at the swatch's current color and returns null on cancel,
				// which keeps the old color; a chosen color stays only on the button until OK or
				// Apply.
				Color c = JColorChooser.showDialog(this, but.getName(), but.getBackground());
				if (c != null) {
					but.setBackground(c);
				}
			}
		}

		public void destroy() {
			// Clearing the reference before disposing lets Execute create a fresh dialog next
			// time.
			config.myGraphConfig = null;
			dispose();
		}
	}

	private PlRegistryInterface myReg = null;
	/**
	 * The open dialog, or null when none is open; Execute and destroy keep it in step.
	 */
	private GraphConfigWindow myGraphConfig = null;
	
	private PlPropertyInt myHeight = null;
	private PlPropertyInt myPixelRatio = null;
	private PlPropertyBool myLegendOn = null;
	private PlPropertyBool myTicksOn = null;
	private PlPropertyBool myCursorOn = null;
	private PlPropertyObj mySelectColor = null;
	private PlPropertyObj myGraphBackground = null;
	private PlPropertyObj myGraphAxes = null;
	private PlPropertyObj myLegendText = null;
	
	/**
	 * Fetches each setting by its property key; the four color properties are generic objects that
	 * the dialog casts to Color.
	 */
	public PlModuleGraphConfig(PlRegistryInterface reg) throws Exception {
		super("Graph Setup...", 'g');
		myReg = reg;

		myHeight = myReg.getProperties().getPropertyInt("graph.graphHeight");
		myPixelRatio = myReg.getProperties().getPropertyInt("graph.pixelsPerSec");

		myLegendOn = myReg.getProperties().getPropertyBool("graph.legendOn");
		myTicksOn = myReg.getProperties().getPropertyBool("graph.ticksOn");
		myCursorOn = myReg.getProperties().getPropertyBool("graph.cursorOn");
		myGraphBackground = myReg.getProperties().getPropertyObj("graph.graphBackground");
		myGraphAxes = myReg.getProperties().getPropertyObj("graph.graphAxes");
		myLegendText = myReg.getProperties().getPropertyObj("graph.legendText");	
		mySelectColor = myReg.getProperties().getPropertyObj("graph.selectColor");	
		
		
	}

	public String getDescription() {
		return "Configure graphs";
	}

	/**
	 * A second call while the dialog is open does nothing; if the dialog's constructor throws, the
	 * field stays null and a later call tries again.
	 */
	public void Execute() {
		if (myGraphConfig == null) {
			try {
				myGraphConfig = new GraphConfigWindow(this);
				myGraphConfig.show();
			} catch (Exception e) {
				System.out.println("Failed to create window: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}
