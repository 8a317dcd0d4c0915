/*
 * Draws one or more stacked strip-chart views of the current log's parameters against time. The
 * values come from shared registry properties: current time, start time, pixels per second,
 * height, selection, colours and the on/off flags. PlGraphWindow observes those properties and
 * maps each log label to a parameter name and its info, then builds one PlGraphView per view
 * property. Each view lays out a PlGraph plot and an optional PlLegend. Mouse clicks and popup
 * actions write the properties back and call notifyListeners on the registry properties. The
 * resulting updates either repaint only the pixel strips a cursor or selection change touches, or
 * rebuild every view through reset.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Observable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlProperty;
import taldatix.viewer.PlPropertyBool;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * A custom JPanel to render the log graph in the correct state.  The PlGraphWindow listens
 * to changes to the registry parameters and will redraw the graph as necessary.
 */
class PlGraphWindow extends JPanel implements java.util.Observer, Printable {
	/**
	 * One stacked chart, built from a view property whose value is a list of parameter names; it
	 * reads the enclosing window's tables and shared properties directly.
	 */
	class PlGraphView extends JPanel implements java.util.Observer {
		/**
		 * The plotting surface: it draws axes, ticks, cursor, each curve and the selection, and
		 * turns mouse and popup input into property changes.
		 */
		class PlGraph extends JPanel implements MouseListener, MouseMotionListener, ActionListener {
			private JPopupMenu		myPopup;
			/**
			 * Reused scratch rectangle for clip bounds, so painting does not allocate one per
			 * call; drawAxes and paintComponent both overwrite it.
			 */
			private Rectangle clip;
			/**
			 * Reused rectangle that dirtyRegion fills with the strip to repaint.
			 */
			private Rectangle dirty;

			public PlGraph(PlGraphView parent) throws Exception {
				super();

				myPopup = null;
				clip = new Rectangle();
				dirty = new Rectangle();
				
				// Only the height is fixed by the registry; the width of 100 is a minimum hint and
				// the view's GridBag fill stretches it horizontally.
				setPreferredSize(new Dimension(100, myHeight.getValue()));
				
				addMouseListener( this );
				addMouseMotionListener( this );
				
				// Must run after myGraphParms and mySampleIndices are filled by the view
				// constructor, since it sets each parameter's transform from them.
				computeTransforms();
			}
			/**
			 * Converts the pixel x to seconds and snaps it to a logged time. Plain clicks move the
			 * cursor and clear any selection; shift-clicks extend the selection from the current
			 * cursor to the new time.
			 */
			public void mouseClicked(MouseEvent e) {
				// Only change time with the left button
				if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) == 0)
					return;
				
				// Screen x is relative to the visible start, so e.g. x=40 at 4 pixels per second
				// with start 10 gives 10 + 40/4 = 20 seconds.
				float x = ((float)e.getX()) / myPixelRatio.getValue() + myStartTime.getValue();
				
				float closest = myLog.getClosestTime(x);
				// Clicking or dragging onto the time the cursor already has changes nothing and
				// sends no notification.
				if (myCurrentTime.getValue() != closest) {
					if (e.isShiftDown()) {
						float[] range = (float[])mySelection.getValue();
						// A new selection is anchored at the old cursor time; an existing one
						// keeps its anchor in range[0] and only moves range[1].
						if (range == null) {
							range = new float[2];
							range[0] = myCurrentTime.getValue();
						}
						range[1] = closest;
						mySelection.setValue(range);
					} else {
						if (mySelection.getValue() != null) {
							mySelection.setValue(null);
						}
					}
					
					// The cursor moves to the snapped time in both cases, so a shift-drag keeps
					// the far end of the selection under the cursor.
					myCurrentTime.setValue(closest);
					// Property setters alone are not relied on here; this call pushes the pending
					// changes out to observers.
					myReg.getProperties().notifyListeners();
				}
			}
			
			/**
			 * Popup trigger state can be reported on press or on release depending on platform,
			 * which is why mouseReleased forwards here too; the menu is built lazily on first use.
			 */
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					if (myPopup == null)
						myPopup = createPopup();
					myPopup.show(this, e.getX(), e.getY());
				}
			}
			public void mouseReleased(MouseEvent e) {
				mousePressed( e );
			}
			/**
			 * Dragging behaves like repeated clicks, so a shift-drag continuously extends the
			 * selection.
			 */
			public void mouseDragged(MouseEvent e) {
				mouseClicked( e );
			}
			public void mouseMoved(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		
			/**
			 * Builds the popup: a checkbox per parameter name, zoom in and out, and close. Item
			 * names act as command keys for actionPerformed.
			 */
			private final JPopupMenu createPopup()
			{
				JPopupMenu	popUp;
				JMenuItem	item;
				JMenu		submenu;

				popUp = new JPopupMenu("Graph");
				popUp.setBorderPainted(true);
				popUp.setLightWeightPopupEnabled(true);


				// Create the submenu with all the various parameters in this log file.
				submenu = new JMenu("Parameters");
				popUp.add(submenu);

				JCheckBoxMenuItem	sub;
				String	str = null;
				// Name index 0 is never offered, so checkbox k stands for parameter name k+1; the
				// -1 below depends on that offset.
				for (int i=1; i<myParmNames.size(); i++)
				{
					str = (String)myParmNames.get(i);
					sub = new JCheckBoxMenuItem(str);
					sub.addActionListener( this );
					submenu.add(sub);
				}

				// Ticks the checkboxes of the parameters this view already plots.
				for (int i=0; i<myNumGraphs; i++)
					((JCheckBoxMenuItem)submenu.getItem(mySampleIndices[i]-1)).setState(true);

				popUp.addSeparator();
				
				// Put a zoom-in menu item here
				item = new JMenuItem("Zoom In");
				item.setName("+");
				item.addActionListener(this);
				popUp.add(item);
				
				item = new JMenuItem("Zoom Out");
				item.setName("-");
				item.addActionListener(this);
				popUp.add(item);
				
				popUp.addSeparator();


				// Create the close item here
				item = new JMenuItem("Close");
				item.addActionListener(this);
				item.setName("Close");
				popUp.add(item);

				return popUp;
			}
			/**
			 * Checkbox toggles add or remove the item's text from this view's name list; the plain
			 * items close the view or zoom by a factor of two. Both branches finish by notifying
			 * listeners of the registry properties.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof JCheckBoxMenuItem) {
					ArrayList names = (ArrayList)myView.getValue();
					
					if (((JCheckBoxMenuItem)e.getSource()).getState()) {
						names.add(new String(e.getActionCommand()));
					} else {
						// Removal matches by String equality, so the first list entry equal to the
						// checkbox text is removed.
						names.remove(e.getActionCommand());
					}
					myView.setValue(names);
					myReg.getProperties().notifyListeners();
				} else if (e.getSource() instanceof JMenuItem) {
					JMenuItem		item = (JMenuItem)e.getSource();
					
					if (item.getName().equals("Close")) {
						myView.remove();
					} else if (item.getName().equals("-")) {
						// Zoom out halves pixels per second but stops at 1, e.g. 8 to 4 to 2 to 1,
						// then no further; zoom in doubles without a limit.
						if (myPixelRatio.getValue() > 1)
							myPixelRatio.setValue(myPixelRatio.getValue()/2);
					} else if (item.getName().equals("+")) {
						myPixelRatio.setValue(myPixelRatio.getValue()*2);
					}
					myReg.getProperties().notifyListeners();
				}
			}
			
			/**
			 * Axes are drawn first in screen coordinates. The origin is then shifted by start time
			 * times pixels per second, so the curves and the selection are drawn at absolute
			 * seconds times pixels per second.
			 */
			public void paintComponent(Graphics g) {
				setBackground((Color)myGraphBackground.getValue());
				try {
					Graphics2D g2d = (Graphics2D)g;
					super.paintComponent(g2d);
					drawAxes(g2d);

					float pixelRatio = myPixelRatio.getValue();
					g2d.setStroke(myStroke);
					g2d.translate(-myStartTime.getValue()*pixelRatio,0);
					// The clip is fetched again after the translate, because drawAxes overwrote it
					// with untranslated bounds and the curves need the shifted ones.
					g2d.getClipBounds(clip);

					// Compute the clip range in seconds
					float	cliprange_min = ((float)clip.getX())/pixelRatio;
					// E.g. start 10 s at 4 px/s and a visible clip of 0..400 becomes 40..440 after
					// the translate, i.e. 10..110 seconds handed to each parameter's draw.
					float	cliprange_max = ((float)(clip.getX() + clip.getWidth()))/pixelRatio;

					// Draw each parameter
					for (int i=0; i<myNumGraphs; i++) {
						g2d.setColor(myParmInfos[mySampleIndices[i]].getColor());
						myGraphParms[i].draw(g2d, cliprange_min, cliprange_max);
					}
					
					float[]		selection = (float[])mySelection.getValue();
					if (selection != null) {
						int		l, r;
						
						// Selection ends may be stored in either order, so min and max give the
						// left and right pixel edges.
						l = (int)(pixelRatio*Math.min(selection[0], selection[1]));
						r = (int)(pixelRatio*Math.max(selection[0], selection[1]));
						
						// Skips the fill when the selection strip lies wholly outside the
						// repainted area.
						if (r > clip.x && l < clip.x + clip.width) {
							g2d.setColor((Color)myGraphBackground.getValue());
							// XOR mode swaps background and select colour, so filling with the
							// background colour turns empty background into the select colour
							// while curves under it stay visible in an inverted colour.
							g2d.setXORMode((Color)mySelectColor.getValue());
							g2d.fillRect(l, 0, r - l + 1, getHeight());
						}
					}
				} catch( Exception e ) {
					System.out.println("PlGraph::paintComponent. Exception - "+e);
					e.printStackTrace();
				}
			}
			
			/**
			 * Draws the frame, a short tick at each whole second and the cursor line, all in
			 * screen coordinates relative to the visible start time.
			 */
			private final void drawAxes(Graphics2D g2d) {
				g2d.getClipBounds(clip);
				int	h, w;
				int m;

				h = getHeight()-1;
				// Right edge of the area being repainted, not of the whole panel.
				w = clip.x+clip.width-1;
				float startTime = myStartTime.getValue();
				int graphScale = myPixelRatio.getValue();

				g2d.setColor((Color)myGraphAxes.getValue());

				g2d.drawRect(0,0,getWidth()-1,h);
				if (myTicksOn.getValue()) {
					// Draw the x axis ticks.  Compute the first t tick.  We want
					// t = ceil(xaxis.min) + x*graphScale
					int	t, px;
					// First tick is the first whole second at or after the clip's left edge. E.g.
					// start 2.5 s, 10 px/s, clip.x 0: ceil(2.5) = 3, and (3 - 2.5)*10 = 5, so
					// ticks fall at 5, 15, 25 and so on.
					t = (int)(((int)Math.ceil(startTime+ (float)clip.x/graphScale) - startTime)*graphScale);
					for (px = t; px <= w; px += graphScale)
						g2d.drawLine(px, h, px, h-4);
				}
				
				if (myCursorOn.getValue()) {
					// Cursor pixel is its offset from start time, e.g. (20 - 10)*4 = 40; it is
					// drawn only if it lands in the repainted span.
					m = (int)((myCurrentTime.getValue()-startTime)*graphScale);
					if (m >= clip.x && m <= w)
						g2d.drawLine(m, 0, m, h);
				}
			}
			/**
			 * Gives each plotted parameter a transform from (seconds, value) to pixels. x scales
			 * by pixels per second with no start-time offset, since paintComponent adds that. y =
			 * height - (value - min)*scaleY, so min sits at the bottom and max at the top.
			 */
			public final void computeTransforms() throws Exception {
				PlGraphParameter	p;
				float				min, max;

				int height = myHeight.getValue();
				for (int i=0; i<myNumGraphs; i++) {
					p = myGraphParms[i];
					min = myParmInfos[mySampleIndices[i]].getMin();
					max = myParmInfos[mySampleIndices[i]].getMax();
					// A NaN limit in the parameter info falls back to the data range reported by
					// the graph parameter itself.
					if (Float.isNaN(min))
						min = p.getMinY();
					if (Float.isNaN(max))
						max = p.getMaxY();
					
					float pixelRatio = myPixelRatio.getValue();
					// E.g. height 100 with min 0 and max 50 gives scaleY 2, so a value of 25 lands
					// at y = 100 - 25*2 = 50.
					float scaleY = (float)height / (max - min);
					
					AffineTransform transform = new AffineTransform(pixelRatio, 0, 0, -scaleY, 0, height + (min*scaleY));
					p.setTransform(transform);
				}
			}
			/**
			 * Repaints the strip between the previous and the new cursor time, which erases the
			 * old line and draws the new one. It relies on the window updating myLastCursorTime
			 * only after this runs.
			 */
			public final void updateCursor() {
				dirtyRegion(myLastCursorTime, myCurrentTime.getValue());
			}
			
			/**
			 * Converts a time interval to pixels relative to start time and clamps it to the panel
			 * width. It then repaints that full-height strip; e.g. 12..15 s at start 10 and 4 px/s
			 * repaints x 8..20, a 13-pixel-wide strip.
			 */
			private void dirtyRegion(float time0, float time1) {
				float				l, r;
				int					sl, sr, right;
				int					pixelRatio;
				float				startTime;
				
				l = Math.min(time0, time1);
				r = Math.max(time0, time1);
				
				right = getWidth()-1;
				pixelRatio = myPixelRatio.getValue();
				startTime = myStartTime.getValue();
				sl = (int)((l - startTime) * pixelRatio);
				sr = (int)((r - startTime) * pixelRatio);
				
				// If cursor is off-screen, we don't need to repaint.
				if (sr < 0 || sl > right)
					return;
					
				// Partly visible intervals are trimmed to the panel so the repaint rectangle stays
				// inside 0..width-1.
				if (sl < 0)
					sl = 0;
				if (sr > right)
					sr = right;
				
				dirty.setLocation(sl, 0);
				dirty.setSize(sr - sl + 1, getHeight());
				
				repaint(dirty);
			}
			/**
			 * Repaints the old selection strip, if one is recorded, and the new one if present.
			 * XOR drawing means both areas must be redrawn from scratch for the old highlight to
			 * disappear.
			 */
			public final void updateSelection() {
				float[]		selection;
				// myLastSelection is still the previous value here because the window copies the
				// new selection only after forwarding the update.
				if (myLastSelection != null) {
					// Expire the old selection
					dirtyRegion(myLastSelection[0], myLastSelection[1]);
					if (mySelection.getValue() != null) {
						// mark the current region as dirty.
						selection = (float[])mySelection.getValue();
						dirtyRegion(selection[0], selection[1]);
					}
				} else {
					selection = (float[])mySelection.getValue();
					if (selection != null) {
						dirtyRegion(selection[0], selection[1]);
					}
				}
			}
			public final void destroy() {
				myPopup = null;
			}
		}
		/**
		 * Legend beside the plot: one grid row per plotted parameter with a colour swatch, the
		 * parameter name and its value at the current time.
		 */
		class PlLegend extends JPanel {
			private JLabel[]		mySamples;

			public PlLegend(PlGraphView parent) {
				super(new GridBagLayout());
				mySamples = null;
				setOpaque(false);

				// Sized to the number of resolved parameters, which can be fewer than the view's
				// name list.
				mySamples = new JLabel[myNumGraphs];

				JLabel					j;
				GridBagConstraints		valueC;
				
				valueC = new GridBagConstraints();
				valueC.anchor = GridBagConstraints.WEST;
				valueC.insets = new Insets(2, 10, 2, 10);
				for (int i=0; i<myNumGraphs; i++) {
					valueC.gridy = i;
					valueC.gridx = 0;

					// A label of blank text with an opaque background serves as the colour swatch;
					// its width comes from the spaces.
					j = new JLabel("       ");
					j.setBackground(myParmInfos[mySampleIndices[i]].getColor());
					j.setOpaque(true);
					add(j, valueC);
					
					valueC.gridx = 1;
					j = new JLabel((String)myParmNames.get(mySampleIndices[i]));
					j.setOpaque(false);
					j.setForeground((Color)myLegendText.getValue());
					add(j, valueC);

					valueC.gridx = 2;
					mySamples[i] = new JLabel("-----");
					mySamples[i].setForeground((Color)myLegendText.getValue());
					add(mySamples[i], valueC);
				}
				updateValues();
			}
			/**
			 * Reads each value from the window's mySampleValues, which the window refreshes before
			 * forwarding a current-time change.
			 */
			public final void updateValues() {
				int			s;
				float		raw;

				for (int i=0; i<myNumGraphs; i++) {
					raw = mySampleValues[mySampleIndices[i]];
					// Whole values print without a decimal part, e.g. 3.0 shows as "3" and 3.25 as
					// "3.25".
					s = Math.round(raw);
					if( raw == s )
						mySamples[i].setText(Integer.toString(s));
					else
						mySamples[i].setText(Float.toString(raw));
				}
			}
			public final void destroy() {
				mySamples = null;
			}
		}
		
		/**
		 * Both panels are created in the constructor; myLegend stays null when the legend is
		 * switched off.
		 */
		private PlGraph			myGraph;
		private PlLegend		myLegend;
		
		/**
		 * Number of names that resolved to a parameter; only the first myNumGraphs slots of
		 * myGraphParms and mySampleIndices are used.
		 */
		private int				myNumGraphs;
		private PlGraphParameter[]	myGraphParms;
		private PlPropertyObj	myView;
	
		/**
		 * For each plotted curve, its index into the window's parallel tables of names, infos,
		 * labels and sample values.
		 */
		private int[]			mySampleIndices;
		
		/**
		 * Resolves the view's names to parameter indices, silently dropping names this log does
		 * not have. It then places the plot at grid row 1 and the legend above it at row 0.
		 */
		public PlGraphView(PlGraphWindow parent, PlPropertyObj view) throws Exception {
			super(new GridBagLayout());
			
			myGraph = null;
			myLegend = null;
			myNumGraphs = 0;
			myGraphParms = null;
			myView = null;
			mySampleIndices = null;
			
			myView = view;
			ArrayList	names = (ArrayList)myView.getValue();
			
			int			parm;

			// Loop through list and create graph parameters
			myNumGraphs = 0;
			// Arrays are sized for every name; unresolved names leave trailing slots unused.
			mySampleIndices = new int[names.size()];
			myGraphParms = new PlGraphParameter[names.size()];
			for (int i=0; i<names.size(); i++) {
				parm = parent.myParmNames.indexOf(names.get(i));
				if (parm != -1) {
					mySampleIndices[myNumGraphs] = parm;
					myGraphParms[myNumGraphs++] = new PlGraphParameter(parent.myLog, parent.myLogLabels[parm]);
				}
			}
			
			// Created only after the index and parameter arrays are filled, since its constructor
			// computes transforms from them.
			myGraph = new PlGraph(this);
			
			GridBagConstraints		c;
			
			c = new GridBagConstraints();
			c.gridwidth = 1;
			c.gridy = 1;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			
			add(myGraph, c);
			
			if (myLegendOn.getValue()) {
				myLegend = new PlLegend(this);
				
				c.insets = new Insets(10, 0, 10, 0);
				c.gridx = 0;
				c.gridy = 0;
				c.weighty = 0;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.WEST;
				
				add(myLegend, c);
			}
			
			// The view observes start time and pixel ratio itself; current time and selection
			// reach it only through the window's update, which controls the order relative to the
			// last-value fields.
			myStartTime.addObserver(this);
			myPixelRatio.addObserver(this);
		}
		/**
		 * Start time shifts everything, so the whole plot repaints. A cursor move updates the
		 * legend and then the two cursor strips. A new pixel ratio needs fresh transforms before
		 * repainting.
		 */
		public void update(Observable o, Object arg) {
			try {
				if (o.equals(myStartTime)) {
					myGraph.repaint();
				} else if (o.equals(myCurrentTime)) {
					if (myLegend != null)
						myLegend.updateValues();
					myGraph.updateCursor();
				} else if (o.equals(mySelection)) {
					myGraph.updateSelection();
				} else if (o.equals(myPixelRatio)) {
					myGraph.computeTransforms();
					myGraph.repaint();
				}
			} catch (Exception e) {
				System.out.println("Failed on property update: "+e.getMessage());
				e.printStackTrace();
			}
		}
		/**
		 * Prints the child panels, i.e. plot and legend.
		 */
		public void print(Graphics g) {
			super.printComponents(g);
		}
		
		/**
		 * Detaches from the properties before releasing panels and parameters, so a late
		 * notification cannot reach a half-destroyed view.
		 */
		public final void destroy() {
			myStartTime.deleteObserver(this);
			myPixelRatio.deleteObserver(this);
			
			myGraph.destroy();
			if (myLegend != null) {
				myLegend.destroy();
			}
			myGraph = null;
			myLegend = null;
			for (int i=0; i<myNumGraphs; i++) {
				myGraphParms[i].destroy();
				myGraphParms[i] = null;
			}
			myGraphParms = null;
		}
	}
	
	/**
	 * Registry that supplies the current log and the shared property table.
	 */
	private PlRegistryInterface		myReg;
	private PlLogInterface			myLog;
	
	private PlPropertyFloat			myCurrentTime;
	private PlPropertyFloat			myStartTime;
	private PlPropertyInt			myHeight;
	private PlPropertyInt			myPixelRatio;
	private PlPropertyBool			myLegendOn;
	private PlPropertyBool			myTicksOn;
	private PlPropertyBool			myCursorOn;
	private PlPropertyObj			mySelection;
	private PlPropertyObj			mySelectColor;
	
	private PlPropertyObj			myGraphBackground;
	private PlPropertyObj			myGraphAxes;
	private PlPropertyObj			myLegendText;
	
	private PlPropertySet			myParameters;
	private PlPropertySet			myViews;
	
	/**
	 * Shared by every plot for drawing the curves.
	 */
	private static BasicStroke	myStroke = new BasicStroke(0.8f);
	
	/**
	 * PlGraphView instances in display order, which is also the print order.
	 */
	private ArrayList				myGraphViews;

	/**
	 * The three tables below are parallel, one entry per log label; a sample index selects the
	 * same parameter in each.
	 */
	private PlParameterInfo[]		myParmInfos;
	private ArrayList				myParmNames;
	private String[]				myLogLabels;
	/**
	 * Every parameter's value at the current time, refreshed on each current-time change.
	 */
	private float[]					mySampleValues;
	/**
	 * Previous cursor time and selection, kept so views can repaint the regions the old cursor and
	 * selection covered.
	 */
	private float					myLastCursorTime;
	private float[]					myLastSelection;

	/**
	 * Looks up every shared property by name and builds the views via reset before registering as
	 * an observer.
	 */
	PlGraphWindow(PlRegistryInterface reg) throws Exception {
		super(new GridBagLayout());

		myReg = null;
		myLog = null;
		myCurrentTime = null;
		myStartTime = null;
		myHeight = null;
		myLegendOn = null;
		myTicksOn = null;
		myCursorOn = null;
		myPixelRatio = null;
		myParmInfos = null;
		mySelection = null;
		mySelectColor = null;
		
		myGraphBackground = null;
		myGraphAxes = null;
		myLegendText = null;
		
		myParameters = null;
		myViews = null;
		
		myGraphViews = new ArrayList();
		
		myReg = reg;
		myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");
		myStartTime = myReg.getProperties().getPropertyFloat("graph.startTime");
		myHeight = myReg.getProperties().getPropertyInt("graph.graphHeight");
		myPixelRatio = myReg.getProperties().getPropertyInt("graph.pixelsPerSec");
		myLegendOn = myReg.getProperties().getPropertyBool("graph.legendOn");
		myTicksOn = myReg.getProperties().getPropertyBool("graph.ticksOn");
		myCursorOn = myReg.getProperties().getPropertyBool("graph.cursorOn");
		
		myGraphBackground = myReg.getProperties().getPropertyObj("graph.graphBackground");
		myGraphAxes = myReg.getProperties().getPropertyObj("graph.graphAxes");
		myLegendText = myReg.getProperties().getPropertyObj("graph.legendText");
		mySelection = myReg.getProperties().getPropertyObj("graph.selection");
		mySelectColor = myReg.getProperties().getPropertyObj("graph.selectColor");
		
		myParameters = (PlPropertySet)myReg.getProperties().getProperty("parameter");
		myViews = (PlPropertySet)myReg.getProperties().getProperty("view");
		
		myLastCursorTime = -1;
		myLastSelection = null;

		reset();
		myParameters.addObserver(this);
		myViews.addObserver(this);
		myHeight.addObserver(this);
		myPixelRatio.addObserver(this);
		myLegendText.addObserver(this);
		myLegendOn.addObserver(this);
		myCurrentTime.addObserver(this);
		mySelection.addObserver(this);
		mySelectColor.addObserver(this);
		myGraphAxes.addObserver(this);
		myCursorOn.addObserver(this);
		myTicksOn.addObserver(this);
		myGraphBackground.addObserver(this);
	}
	
	/**
	 * Called to recreate the graph from a new log file.
	 */
	public void reset() {
		try {
			int			i, j;
			String		str;

			myLog = myReg.getCurrentLog();

			// A new log always starts with the cursor at its first time.
			myCurrentTime.setValue(myLog.getMinTime());
			mySampleValues = myLog.getSamples(myCurrentTime.getValue());
			myLastCursorTime = myCurrentTime.getValue();
			// The new views draw the selection that stays, so it is the one to erase when it changes.
			float[] selection = (float[])mySelection.getValue();
			myLastSelection = (selection == null) ? null : (float[])selection.clone();
			
			// remove existing graph views.
			removeAll();
			
			// Views are destroyed so they stop observing the shared properties before the list is
			// cleared.
			for (i=0; i<myGraphViews.size(); i++) {
				((PlGraphView)myGraphViews.get(i)).destroy();
			}
			myGraphViews.clear();

			PlProperty[]					parms;

			parms = myParameters.getProperties();

			myLogLabels = myLog.getLabels();
			myParmInfos = new PlParameterInfo[myLogLabels.length];
			myParmNames = new ArrayList();
			// Each log label takes the info and name of the first parameter property that accepts
			// it as an alias; otherwise a default black entry with the log's own range is used.
			// Either way each label adds exactly one name, keeping the tables parallel.
			for (i=0; i<myLogLabels.length; i++) {
				str = myLogLabels[i];

				for (j=0; j<parms.length; j++)
				{
					PlParameterInfo		info = (PlParameterInfo)((PlPropertyObj)parms[j]).getValue();
					if (info.isAlias(str))
					{
						myParmInfos[i] = info;
						myParmNames.add(parms[j].getName());
						break;
					}
				}
				if (myParmInfos[i] == null) {
					myParmInfos[i] = new PlParameterInfo(myLog.getMin(str), myLog.getMax(str), Color.black, new String[] { str });
					myParmNames.add(str);
				}
			}
			
			// Add each graph view
			GridBagConstraints		c;
			
			c = new GridBagConstraints();
			c.insets = new Insets(10, 5, 10, 5);
			c.gridx = 0;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.CENTER;
			
			PlProperty[]					views;
			
			views = myViews.getProperties();
			// One view per view property, stacked in order at grid rows 0, 1, 2 and so on.
			for (i=0; i<views.length; i++) {
				PlGraphView		view = new PlGraphView(this, (PlPropertyObj)views[i]);
				
				myGraphViews.add(view);
				c.gridy = i;
				add(view, c);
			}
		} catch (Exception e) {
			System.out.println("Failed to create graph: "+e.getMessage());
			e.printStackTrace();
		}
		
	}
	public void update(Observable o, Object arg) {
		// Time and selection changes only repaint the affected regions of
		// each view; layout-related changes rebuild the whole window.
		if (o.equals(myCurrentTime)) {
			// Samples are refreshed before forwarding so the legends show the new time's values.
			mySampleValues = myLog.getSamples(myCurrentTime.getValue());
			for (int i=0; i<myGraphViews.size(); i++)
				((PlGraphView)myGraphViews.get(i)).update(o, arg);
			// Updated only after every view has repainted from the old cursor time to the new one.
			myLastCursorTime = myCurrentTime.getValue();
		} else if (o.equals(mySelection)) {
			for (int i=0; i<myGraphViews.size(); i++)
				((PlGraphView)myGraphViews.get(i)).update(o, arg);
			float[]	selection = (float[])mySelection.getValue();
			if (selection == null) {
				myLastSelection = null;
			} else {
				if (myLastSelection == null)
					myLastSelection = new float[2];
				// The old array is reused when present; the views have already dirtied the old
				// range by now.
				System.arraycopy(mySelection.getValue(), 0, myLastSelection, 0, 2);
			}
		} else if (o.equals(myParameters) || o.equals(myViews) || o.equals(myLegendText) || o.equals(myPixelRatio) || o.equals(myHeight) || o.equals(myGraphBackground) || o.equals(myLegendOn)) {
			reset();
			// Validate the enclosing container so the new sizes take effect.
			getParent().getParent().validate();
			getParent().repaint();
		} else {
			// Remaining observed properties, such as colours, ticks and the cursor flag, change
			// only appearance, so a repaint suffices.
			validate();
			repaint();
		}
	}

	/**
	 * Handles printing the entire log window.
	 */
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException
	{
		// Prints views in order, scaled so the first view's width fills the page width. Views are
		// packed top to bottom and a new page starts when the next one would overflow the page
		// height.
		int							i;
		int							pw, ph;
		int							cheight;
		PlGraphView					graph;
		
		if (myGraphViews.size() == 0)
			return NO_SUCH_PAGE;
		
		pw = (int)pf.getImageableWidth();
		ph = (int)pf.getImageableHeight();
		
		float		scale;
		int			dy;
		
		// Compute the scale.  We should scale all horizontal values
		// to pw.
		scale = ((float)pw)/((PlGraphView)myGraphViews.get(0)).getWidth();
		
		g.translate((int)pf.getImageableX(), (int)pf.getImageableY());
		((Graphics2D)g).scale(scale, scale);
		cheight = 0;
		dy = 0;
		i = 0;
		while (page >= 0 && i<myGraphViews.size()) {
			graph = ((PlGraphView)myGraphViews.get(i));
			
			cheight = graph.getHeight();
			
			dy += (int)(scale*cheight);
			// Each overflow starts a new page and counts the requested page down. E.g. a 500-unit
			// page and views of scaled height 200 put views 0 and 1 on page 0 and views 2 and 3 on
			// page 1.
			if (dy > ph) {
				dy = (int)(scale*cheight);
				page--;
			}
			// After the requested page, the next overflow drops page to -1, which ends the loop.
			if (page == 0) {
				graph.print(g);
				g.translate(0, cheight);
			}
			i++;
		}
		// Still above zero means the request ran past the last view.
		if (page > 0)
			return NO_SUCH_PAGE;
		return PAGE_EXISTS;
	}

	/**
	 * Counts pages with the same scale and overflow rule that print uses; an empty window has zero
	 * pages.
	 */
	public int getNumPages(PageFormat pf)
	{
		if (myGraphViews.size() == 0)
			return 0;
		
		int pages = 1;
		int pw, ph;
		int i, dy, cheight;
		PlGraphView				view;
		
		pw = (int)pf.getImageableWidth();
		ph = (int)pf.getImageableHeight();
		
		float scale;
		
		// Compute the scale.  We should scale all horizontal values
		// to pw.
		scale = ((float)pw)/((PlGraphView)myGraphViews.get(0)).getWidth();
		
		dy = 0;
		for (i=0; i<myGraphViews.size(); i++) {
			view = (PlGraphView)myGraphViews.get(i);
			
			cheight = (int)(scale*view.getHeight());
			dy += cheight;
			if (dy > ph) {
				dy = cheight;
				pages++;
			}
		}
		return pages;
	}
	/**
	 * Unregisters from every property observed in the constructor, then destroys the views.
	 */
	public final void destroy()
	{
		myParameters.deleteObserver(this);
		myViews.deleteObserver(this);
		myHeight.deleteObserver(this);
		myPixelRatio.deleteObserver(this);
		myLegendText.deleteObserver(this);
		myCurrentTime.deleteObserver(this);
		mySelection.deleteObserver(this);
		mySelectColor.deleteObserver(this);
		myGraphAxes.deleteObserver(this);
		myCursorOn.deleteObserver(this);
		myTicksOn.deleteObserver(this);
		myLegendOn.deleteObserver(this);
		myGraphBackground.deleteObserver(this);
		
		for (int i=0; i<myGraphViews.size(); i++) {
			((PlGraphView)myGraphViews.get(i)).destroy();
		}
		myGraphViews.clear();
	}
}
