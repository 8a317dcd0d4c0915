/*
 * Adds a Scatter command to the Tools menu that opens dialogs plotting one log parameter against
 * another over the selected time span. The constructor reads the font and point-size options,
 * creates the size and axis-label properties, and keeps the command disabled until event.logLoaded
 * fires. That event also destroys every open dialog. Each ScatterDialog holds a toolbar with two
 * parameter combo boxes and a ScatterGraph, and picking a parameter stores it in the shared
 * properties and rebuilds the graph through reset. ScatterGraph loads its samples once, maps them
 * to pixels in transform, and turns clicks back into data values shown in the toolbar.
 */
package taldatix.modules.PlModuleScatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlPropertyString;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleScatter
    extends PlMenuCommand
{
	static PlRegistryInterface myReg = null;
        /**
         * These static fields are shared by every dialog and are replaced each time a module
         * instance is constructed.
         */
        private static Font myXFont = null;
        private static Font myYFont = null;
        /**
         * Left null unless -pointsize is given; in that case points are drawn with the default
         * stroke.
         */
        private static Stroke myStroke = null;
        /**
         * Open dialogs: Execute adds to this list, and ScatterDialog.destroy removes from it.
         */
        private ArrayList myScatters = new ArrayList();
        PlPropertyInt myWidth = null;
        PlPropertyInt myHeight = null;
        private PlPropertyString myXParam = null;
        private PlPropertyString myYParam = null;


	public static void Register(PlRegistryInterface reg, String[] args) {
		myReg = reg;
		try {
			PlModuleScatter module = new PlModuleScatter(args);
			myReg.addCommand(module, "Tools", null, false);
		} catch (Exception e) {
			System.out.println("Failed to initialize Scatter Module: " + e);
		}
	}

	public static void Unregister(PlRegistryInterface reg) {
	}

	PlModuleScatter(String[] args)
		throws Exception
	{
		super("Scatter", 's');

		//
		// Look for font arguments
		//
		StringBuffer buf = new StringBuffer();
		String fontname = null;
		if (PlModule.getOption(args, "-font", buf) == true) {
			fontname = buf.toString();
		}
		// Without -font, fontname is null, and Font.decode(null) yields the default Dialog font at
		// size 12.
		myXFont = Font.decode(fontname);
		if (PlModule.getOption(args, "-fontsize", buf) == true) {
			// A non-numeric size throws NumberFormatException here; Register catches it, so the
			// command is never added.
			int size = Integer.parseInt(buf.toString());
			myXFont = myXFont.deriveFont(Font.PLAIN, size);
		}
		AffineTransform tx = AffineTransform.getRotateInstance(Math.toRadians(-90));
		// The font is rotated by -90 degrees so that the Y-axis title reads from bottom to top.
		myYFont = myXFont.deriveFont(tx);

		//
		// Look for point size arguments
		//
		if (PlModule.getOption(args, "-pointsize", buf) == true) {
			int size = Integer.parseInt(buf.toString());
			// The stroke width sets the size of each plotted point, because points are drawn as
			// zero-length lines.
			myStroke = new BasicStroke(size);
		}

		//
		// Window size and axis parameter properties
		//
		PlPropertySet properties = myReg.getProperties();
		// Every graph resize writes back to these, so a new dialog opens at the last size used.
		myWidth = properties.checkProperty
			("window.scatter.width", 400);
		myHeight = properties.checkProperty
			("window.scatter.height", 400);

		// A combo box choice writes to these, and each new dialog reads them as its starting axes.
		myXParam = properties.checkProperty
		    ("window.scatter.xlabel", "rpm");
		myYParam = properties.checkProperty
		    ("window.scatter.ylabel", "airflow");

		//
		// Initially disabled until a log is loaded
		//
		disable();

		//
		// Watch for log loading
		//
		properties.getProperty("event.logLoaded").addObserver(new Observer() {
			public void update(Observable o, Object obj) {
				enable();

				//
				// Destroy any graphs which may already exist;
				// destroy() removes the dialog from the list, so walk backwards
				//
				int i;
				for (i = myScatters.size() - 1; i >= 0; i--) {
					ScatterDialog dialog = (ScatterDialog)myScatters.get(i);
					dialog.destroy();
				}
				myScatters.clear();
			}
		});
	}

	public String getDescription() {
		return "Scatter graph";
	}

	public void Execute() {
	    // The dialog shows itself from reset inside its constructor.
	    myScatters.add(new ScatterDialog(this));
	}

	/**
	 * Dialog showing a scatter graph of two log parameters.
	 */
	public static class ScatterDialog
	    extends JDialog
	    implements ActionListener
	{
		/**
		 * -1 means no selection; the constructor replaces it with the log's full time span.
		 */
		private float myStartTime = -1.0f;
		private float myStopTime = -1.0f;
		private ScatterGraph myScatter = null;
		private JToolBar myTool = null;
		private JLabel myXvalue = new JLabel("        ");
		private JLabel myYvalue = new JLabel("        ");
		private String myXLabel = "";
		private String myYLabel = "";
		final PlModuleScatter owner;

		public ScatterDialog(PlModuleScatter m)
		{
			owner = m;

			setTitle("Scatter Graph");

			//
			// Check for a previous selection
			//
			PlPropertyObj selection = myReg.getProperties().
				getPropertyObj("graph.selection");
			if (selection.getValue() != null) {
				// The selection holds start and stop times. For example, {12.5, 30.0} plots only
				// that span.
				float[] sel = (float [])selection.getValue();
				myStartTime = sel[0];
				myStopTime = sel[1];
			}
			// If either bound is negative, the whole log from getMinTime to getMaxTime is used
			// instead.
			if (myStartTime < 0 || myStopTime < 0) {
				myStartTime = myReg.getCurrentLog().getMinTime();
				myStopTime = myReg.getCurrentLog().getMaxTime();
			}

			//
			// Use the previous scatter plot parameters
			//
			myXLabel = m.myXParam.getValue();
			myYLabel = m.myYParam.getValue();

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					destroy();
				}
			});

			myTool = createToolbar();
			reset();
		}


		public void reset() {

			//
			// Initialize graphics components
			//
			getContentPane().removeAll();
			getContentPane().add("North", myTool);
			myXvalue.setText("        ");
			myYvalue.setText("        ");

			try {
				// The old graph's arrays are released before it is replaced.
				if (myScatter != null) myScatter.destroy();

				myScatter = new ScatterGraph(this);
				getContentPane().add("Center", myScatter);

			} catch (Exception e) {
				System.out.println("Failed to create scatter graph: " +
				  e.getMessage());
				// Used when graph construction throws; for example, an empty sample array makes
				// the read of myXsamples[0] fail. The blank panel keeps the stored window size.
				JPanel panel = new JPanel();
				panel.setPreferredSize(new Dimension(owner.myWidth.getValue(), owner.myHeight.getValue()));
				panel.setBackground(Color.white);
				getContentPane().add("Center", panel);
			}

			pack();
			// Called on every reset, so the dialog is packed and shown again after each parameter
			// change.
			show();
		}

		private JToolBar createToolbar() {
			JToolBar bar = new JToolBar();

			JButton button = new JButton("Close");
			button.setName("Close");
			button.setAlignmentY(.5f);
			button.setMargin(new Insets(2, 10, 2, 10));
			button.addActionListener(this);
			bar.add(button);

			bar.addSeparator();

			//
			// Create a pilllist of parameters
			//
			bar.add(new JLabel("X: "));
			String[] logparams = myReg.getCurrentLog().getLabels();
			JComboBox choices = new JComboBox(logparams);
			choices.setName("X");
			// Capping the size at the preferred size stops the toolbar from stretching the combo
			// box.
			choices.setMaximumSize(choices.getPreferredSize());
			// The item is selected before the listener is added, so setting the initial value
			// fires no actionPerformed.
			choices.setSelectedItem(myXLabel);
			choices.addActionListener(this);
			bar.add(choices);
			bar.add(myXvalue);

			bar.addSeparator();

			//
			// Create a pilllist of parameters
			//
			bar.add(new JLabel("Y: "));
			choices = new JComboBox(logparams);
			choices.setName("Y");
			choices.setMaximumSize(choices.getPreferredSize());
			choices.setSelectedItem(myYLabel);
			choices.addActionListener(this);
			bar.add(choices);
			bar.add(myYvalue);

			bar.setFloatable(false);

			return bar;
		}

		public void actionPerformed(ActionEvent evt)
		{
			Component comp = (Component)evt.getSource();
			// The source is identified by the names that createToolbar gave to each control.
			if (comp.getName() == "X") {
				JComboBox box = (JComboBox)comp;
				myXLabel = (String)box.getSelectedItem();
				owner.myXParam.setValue(myXLabel);
				// Other property observers learn of the new axis, and then reset builds a graph
				// for it.
				myReg.getProperties().notifyListeners();
				reset();
			} else if (comp.getName() == "Y") {
				JComboBox box = (JComboBox)comp;
				myYLabel = (String)box.getSelectedItem();
				owner.myYParam.setValue(myYLabel);
				myReg.getProperties().notifyListeners();
				reset();
			} else if (comp.getName() == "Close") {
				destroy();
			}
		}

		/**
		 * Removes this dialog from the module and releases its resources.
		 */
		final void destroy() {

		    // destroy must remove this dialog from the list, because the log-loaded handler walks
		    // that list backwards while destroying.
		    int index = owner.myScatters.indexOf(this);
		    owner.myScatters.remove(index);

		    if (myScatter != null) myScatter.destroy();

			dispose();
			myXvalue = null;
			myYvalue = null;
			myScatter = null;
			myTool = null;
		}


		/**
		 * Panel plotting the sample pairs of the selected parameters.
		 */
		static class ScatterGraph
			extends JPanel
			implements MouseListener, MouseMotionListener
		{
			private float[] myXsamples = null;
			private float[] myYsamples = null;

			private int[] myX = null;
			private int[] myY = null;

			private float myXmin;
			private float myXmax;
			private float myYmin;
			private float myYmax;

			/**
			 * Margin in pixels on every side of the plot area; the axis titles are drawn inside
			 * it.
			 */
			private static final int border = 60;

			final ScatterDialog dialog;

			ScatterGraph(ScatterDialog dialog)
				throws Exception
			{
			    this.dialog = dialog;

				setBackground(Color.white);
				setPreferredSize
				    (new Dimension(dialog.owner.myWidth.getValue(), dialog.owner.myHeight.getValue()));

				PlLogInterface log = myReg.getCurrentLog();
				myXsamples = log.getSamples(log.getParameterIndex(dialog.myXLabel),
				   dialog.myStartTime, dialog.myStopTime);
				myYsamples = log.getSamples(log.getParameterIndex(dialog.myYLabel),
				    dialog.myStartTime, dialog.myStopTime);

				//
				// Find data extents
				//
				myXmin = myXsamples[0];
				myXmax = myXsamples[0];
				myYmin = myYsamples[0];
				myYmax = myYsamples[0];

				for (int i = 1; i < myXsamples.length; i++) {
					myXmax = Math.max(myXmax, myXsamples[i]);
					myXmin = Math.min(myXmin, myXsamples[i]);

					myYmax = Math.max(myYmax, myYsamples[i]);
					myYmin = Math.min(myYmin, myYsamples[i]);
				}

				addComponentListener(new ComponentAdapter() {
					public void componentResized(ComponentEvent evt) {
					    //
					    // Update window size properties
					    //
					    dialog.owner.myWidth.setValue(ScatterGraph.this.getWidth());
					    dialog.owner.myHeight.setValue(ScatterGraph.this.getHeight());
					    myReg.getProperties().notifyListeners();

						//
						// Recalculate coordinates
						//
						ScatterGraph.this.transform();
					}
				});

				addMouseListener(this);
				addMouseMotionListener(this);
			}


			public void paintComponent(Graphics graphics)
			{
				super.paintComponent(graphics);
				Graphics2D g2d = (Graphics2D)graphics;

				g2d.setColor(Color.black);
				// The frame is drawn one pixel outside the plot area so that it does not cover
				// edge points.
				g2d.drawRect(border -1, border -1, getWidth() - 2*border + 2,
					getHeight() - 2 * border + 2);

				//
				// Draw parameter name
				//
				Rectangle clipRegion = new Rectangle();
				g2d.getClipBounds(clipRegion);

				// The X title is drawn only when the clip reaches into the bottom margin, which
				// skips it for repaints inside the plot.
				if (clipRegion.getMaxY() > getHeight() - border) {
					FontRenderContext ctx = g2d.getFontRenderContext();
					TextLayout xtitle = new TextLayout(dialog.myXLabel, myXFont, ctx);
					Rectangle2D bounds = myXFont.getStringBounds(dialog.myXLabel, ctx);
					// The title is centred horizontally and placed just below the plot's bottom
					// edge.
					xtitle.draw(g2d, (int)(getWidth() - bounds.getWidth()) / 2,
						(int)(getHeight() - border + bounds.getHeight() - bounds.getY()));
				}

				if (clipRegion.getMinX() < border) {
					FontRenderContext ctx = g2d.getFontRenderContext();
					TextLayout ytitle = new TextLayout(dialog.myYLabel, myYFont, ctx);
					// Bounds are measured with the unrotated font, so getWidth is the text length.
					// After rotation, that length runs vertically and centres the title along the
					// height.
					Rectangle2D bounds = myXFont.getStringBounds(dialog.myYLabel, ctx);
					ytitle.draw(g2d, (int)(border - bounds.getHeight()),
						(int)((getHeight() - bounds.getWidth() + bounds.getX()) / 2));
				}

				if (myStroke != null) {
					g2d.setStroke(myStroke);
				}

				//
				// Draw the graph
				//
				// A graph rebuilt in the open dialog can be painted before its first resize.
				if (myX == null) transform();
				for (int i = 0; i < myX.length; i++) {
					// Points outside the clip are skipped, so partial repaints draw only what
					// changed.
					if (clipRegion.contains(myX[i], myY[i]) == false) continue;
					g2d.drawLine(myX[i], myY[i], myX[i], myY[i]);
				}
			}


			/**
			 * Maps the samples to screen coordinates for the current size.
			 */
			final void transform() {

				//
				// Lazy allocation of scaled coordinates
				//
				if (myX == null) {

					myX = new int[myYsamples.length];
					myY = new int[myYsamples.length];
				}

				// Worked example: width 400 gives an xrange of 280. With X from 800 to 3000,
				// xscale is 280/2200, so a sample of 1500 maps to 60 + 700*0.127, which is about
				// 149.
				double xrange = getWidth() - 2 * border;
				double yrange = getHeight() - 2 * border;

				// A parameter that never changes has no range; its points lie on the axis start.
				double xscale = myXmax > myXmin ? xrange / (myXmax - myXmin) : 0;
				double yscale = myYmax > myYmin ? yrange / (myYmax - myYmin) : 0;


				//
				// Calculate coordinates of each data point
				//
				for (int i = 0; i < myYsamples.length; i++) {
					myX[i] = (int)(border + (myXsamples[i] - myXmin) * xscale);
					// Y is flipped: myYmin maps to height minus border, 340 for a height of 400,
					// and myYmax maps to border, 60.
					myY[i] = (int)(getHeight() - (myYsamples[i] - myYmin) * yscale - border);
				}
			}



			public void mouseClicked(MouseEvent evt)
			{
				int mod = evt.getModifiers();

				if ((mod & InputEvent.BUTTON1_MASK) != 0) {

					// This inverts transform. With width 400 and X from 800 to 3000, a click at
					// x=200 gives 800 + 140*2200/280 = 1900.
					float x = myXmin + (evt.getX() - border) * ((myXmax - myXmin) / (getWidth() - 2 * border));
					float y = myYmin + (getHeight() - evt.getY() - border) * ((myYmax - myYmin) / (getHeight() - 2 * border));

					// Clicks in the margins give values outside the data range and leave the label
					// unchanged.
					if (x >= myXmin && x <= myXmax) {
						// Negative values appear in parentheses; for example, -3.5 shows as "(
						// 3.50)".
						DecimalFormat format = new DecimalFormat("#,##0.00;( #,##0.00)");
						dialog.myXvalue.setText(" " + format.format(x));
					}

					if (y >= myYmin && y <= myYmax) {
						DecimalFormat format = new DecimalFormat("#,##0.00;( #,##0.00)");
						dialog.myYvalue.setText(" " + format.format(y));
					}
				}
			}

			public void mouseDragged(MouseEvent evt) {
				// While button 1 is held, the value labels follow the pointer.
				mouseClicked(evt);
			}

			public void mouseMoved(MouseEvent evt) {
			}

			public void mouseEntered(MouseEvent evt) {
			}

			public void mouseExited(MouseEvent evt) {
			}

			public void mousePressed(MouseEvent evt) {
			}

			public void mouseReleased(MouseEvent evt) {
			}

			/**
			 * Releases the sample and coordinate arrays.
			 */
			private void destroy() {
				// transform reallocates the coordinate arrays only when myX is null.
				myX = null;
				myY = null;
				myXsamples = null;
				myYsamples = null;
			}

		} //    class ScatterGraph
	}    // class ScatterDialog

}    // class PlModuleScatter
