/*
 * Registers the graph module, adds default graph and view properties, and adds print, page setup,
 * print preview, save image and copy commands to the application's menus. The first time a log is
 * loaded it builds the main frame's content: a top toolbar with a new-graph button and the time
 * label, a bottom toolbar with the time slider, and a scrollable PlGraphWindow in the centre.
 * Later loads only reset those three components. Register must set the static registry before the
 * constructor runs, because the constructor and every nested command read it. The commands reach
 * the graph window, page format and selection through the module instance they were given.
 */
package taldatix.modules.PlModuleGraph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlModule;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

/**
 * <P>PlModuleGraph is the Graph module.<P>
 * 
 * To use this class, call the static PlModuleGraph.Register(PlRegistryInterface, String[])
 * method from TaldaTix. This will initialize all the classes related to the graph,
 * and hook them up to the main application frame.
 *
 */

public class PlModuleGraph implements Observer
{
	/**
	 * Holds the single module instance built by Register.
	 */
	private static PlModuleGraph myModule = null;
	/**
	 * Package-visible and static so the nested static command classes can use it directly;
	 * Register must set it before the constructor runs.
	 */
	static PlRegistryInterface myReg = null;
	/**
	 * Whether the toolbars can float, read from the "-floattool" and "-floatslider" start-up
	 * options.
	 */
	private static boolean myFloatTool = false;
	private static boolean myFloatSlider = false;
	
	/**
	* Registers this class as a module for TaldaTix
	* This will set up the graph properties, menu commands, etc
	*/
	
	static public void Register(PlRegistryInterface pri, String[] args) {
		// This assignment has to come before construction, since the constructor reads myReg.
		myReg = pri;
		myFloatTool = PlModule.getOption(args, "-floattool");
		myFloatSlider = PlModule.getOption(args, "-floatslider");
		
		// If construction throws, the error is only logged and no menu commands are added for the
		// graph.
		try {
			myModule = new PlModuleGraph();
		} catch (Exception e) { 
			myReg.logMessage("Failed to initialize Graph Module: "+e);
		}
	}
	
	static public void Unregister(PlRegistryInterface pri){
		// nothing here
	}

	// properties
	
	PlPropertyInt myWidth = null;
	/**
	 * Initial preferred size of the scroll pane, kept up to date by the resize listener added in
	 * logLoaded.
	 */
	PlPropertyInt myHeight = null;
	/**
	 * Either a two-element float array of start and end times or null; a null value disables Copy.
	 */
	private PlPropertyObj mySelection = null;

	// components
	
	private PlGraphTimeLabel myTimeLabel = null;
	private PlGraphTimeSlider myTimeSlider = null;
	/**
	 * Stays null until the first log is loaded; logLoaded uses this null check to choose between
	 * building the window and resetting it.
	 */
	PlGraphWindow myGraphWindow = null;
	/**
	 * Each entry is a named list of channel labels; the new-graph button adds empty entries here.
	 */
	private PlPropertySet myViews = null; 
	
	// menu commands and print objects
	
	private PlPrintCommand myPrinter = null;
	private PlSetupCommand myPageSetup = null;
	private PlPreviewCommand myPreview = null;
	private PlSaveImageCommand myImage = null;
	private PlCopyCommand myCopy = null;
	/**
	 * Shared by print, page setup and preview; page setup replaces it with the user's choice.
	 */
	PageFormat myPageFormat = null;
	
	PlModuleGraph() throws Exception
	{
		// Reuses an existing "graph" set so values that are already stored are kept.
		PlPropertySet grProps = (PlPropertySet) myReg.getProperties().getProperty("graph");
		if (grProps == null) {
			grProps = new PlPropertySet("graph");
			myReg.getProperties().addProperty(grProps);
		}
		
		// These keys are the ones PlGraphTimeLabel and PlGraphTimeSlider later look up as
		// "graph.currentTime", "graph.startTime", "graph.graphWidth", "graph.pixelsPerSec" and
		// "graph.selection".
		grProps.checkProperty("graphHeight", 120);
		grProps.checkProperty("graphWidth", 600);
		// Together with graphWidth this sets how many seconds fit on screen, e.g. 600 / 16 = 37.5
		// s, which the slider uses to limit how far it can scroll.
		grProps.checkProperty("pixelsPerSec", 16);
		grProps.checkProperty("startTime", (float) 0);
		grProps.checkProperty("currentTime", (float) 0);
		
		grProps.checkProperty("legendOn", true);
		grProps.checkProperty("ticksOn", true);
		grProps.checkProperty("cursorOn", true);

		grProps.checkProperty("graphBackground", Color.white);
		grProps.checkProperty("graphAxes", Color.black);
		grProps.checkProperty("legendText", Color.black);
		
		grProps.checkProperty("selection", new float[] { 0, 0 });
		grProps.checkProperty("selectColor", new Color(220,220,220));

		myWidth = myReg.getProperties().checkProperty("window.main.width", 640);
		myHeight = myReg.getProperties().checkProperty("window.main.height", 420);
		mySelection = myReg.getProperties().getPropertyObj("graph.selection");
		
		// Two default views are created only when no "view" set exists yet: "1" with Rpm and TPS,
		// and "2" with Timing and Knock.
		myViews = (PlPropertySet) myReg.getProperties().getProperty("view");
		if (myViews == null) {
			myViews = new PlPropertySet("view");
			myReg.getProperties().addProperty(myViews);
			ArrayList defView = new ArrayList();
			defView.add("Rpm");
			defView.add("TPS");
			myViews.addProperty(new PlPropertyObj("1", defView));
			defView = new ArrayList();
			defView.add("Timing");
			defView.add("Knock");
			myViews.addProperty(new PlPropertyObj("2", defView));
		}
		
		// listens for new logs
		
		myReg.getProperties().getProperty("event.logLoaded")
			.addObserver(this);
		// The module observes both the log-loaded event and the selection; update tells them apart
		// by source.
		mySelection.addObserver(this);
		
		// get the <print> items ready
		
		myPageFormat = PrinterJob.getPrinterJob().defaultPage();
		myPrinter = new PlPrintCommand(this);
		myPageSetup = new PlSetupCommand(this);
		myPreview = new PlPreviewCommand(this);
		// Throwable is caught, not just Exception, so that errors as well as exceptions leave
		// myImage null; every later use checks for null.
		try {
			myImage = new PlSaveImageCommand(this);
		}
		catch (Throwable e) {	// imaging may not be supported by this Java version
			myReg.logMessage("Java version does not support imaging functions");
			myReg.logMessage("'Save Image' functionality not available");
			// just continue
		}
		myCopy = new PlCopyCommand(this);
		
		// Save Image is added to the menu only when its construction succeeded.
		if (myImage!=null) myReg.addCommand(myImage, "File","Open", true);
		myReg.addCommand(myPrinter, "File","Open", true);
		myReg.addCommand(myPreview, "File","Open", false);
		myReg.addCommand(myPageSetup, "File","Open", false);
		myReg.addCommand(myCopy, "Edit", "Copy", false);
	}

	public void update(Observable arg0, Object arg1) {
		// Any source other than the selection is treated as a newly loaded log.
		if (arg0.equals(mySelection)) {
			if (mySelection.getValue()==null) {
				myCopy.disable();
			}
			else {
				myCopy.enable();
			}
		}
		else {
			logLoaded();
		}
	}	
		
	/**
	 * On the first call this builds the whole UI; on later calls it resets the existing
	 * components. The print commands are enabled in both cases.
	 */
	private void logLoaded()
	{
		try {		
			JFrame frame = myReg.getFrame();
			// A new log starts with no selection.
			mySelection.setValue(null);
			if (myGraphWindow==null) {
				// create new window
				
				myTimeLabel = new PlGraphTimeLabel(myReg);
				myTimeSlider = new PlGraphTimeSlider(myReg);
				JButton addButt;
				URL iconURL = getClass().getClassLoader().getResource(
						"taldatix/modules/PlModuleGraph/graph.gif");
				if (iconURL != null) {
					ImageIcon graphIcon = new ImageIcon(iconURL);
					addButt = new JButton(graphIcon);
				}
				else addButt = new JButton("New Graph");
		
				addButt.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// new empty graph named after the current time
		
						String newGraphName = Long.toString(System.currentTimeMillis());
						PlPropertyObj graphProp = new PlPropertyObj(newGraphName, new ArrayList());
						try {
							myViews.addProperty(graphProp);
							myReg.getProperties().notifyListeners();
						} catch (Exception e) {
							// ignored
						}
					}
				});
				
				JToolBar topBar = new JToolBar();
				topBar.add(addButt);
				topBar.addSeparator();
				topBar.add(myTimeLabel);
				topBar.addSeparator();
				topBar.setFloatable(myFloatTool);
				
				// Clears whatever the frame held before; the "North", "South" and "Center" strings
				// are BorderLayout positions.
				frame.getContentPane().removeAll();
				frame.getContentPane().add("North", topBar);
				
				JToolBar bottomBar = new JToolBar();
				bottomBar.setMargin(new Insets(4,2,4,2));
				bottomBar.add(myTimeSlider);
				bottomBar.addSeparator();
				bottomBar.setFloatable(myFloatSlider);
				frame.getContentPane().add("South", bottomBar);
				
				myGraphWindow = new PlGraphWindow(myReg);
				JScrollPane scrollPane = new JScrollPane(myGraphWindow);
				// The width follows the frame; time is scrolled with the slider rather than a
				// horizontal scrollbar.
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				scrollPane.setPreferredSize(new Dimension(
							myWidth.getValue(), myHeight.getValue()));
				
				frame.getContentPane().add("Center", scrollPane);
				frame.pack();
				
				// listen for frame resizes
				
				scrollPane.addComponentListener(new ComponentAdapter() {
					// Stores the scroll pane's new size back into the window.main.width and
					// window.main.height properties.
					public void componentResized(ComponentEvent ce) {
						myWidth.setValue(ce.getComponent().getWidth());
						myHeight.setValue(ce.getComponent().getHeight());
					}
				});
			}
			else {
				// reset windows
				
				myGraphWindow.reset();
				myTimeLabel.reset();
				myTimeSlider.reset();
			}
			// Runs after either branch so the frame lays out and redraws the new or reset content.
			frame.validate();
			frame.repaint();
		} catch (Exception e) {
			System.out.println("Failed to create graph: " + e.getMessage());
			e.printStackTrace();
		}
		// These calls sit after the try block, so they run whether creation succeeded or failed.
		myPrinter.enable();
		myPreview.enable();
		if (myImage!=null) myImage.enable();
	}
	
	static class PlPrintCommand extends PlMenuCommand {
		
		final PlModuleGraph module;
		
		public PlPrintCommand (PlModuleGraph m) throws Exception {
			super("Print", 'p');
			module = m;
			disable();
		}
		
		public String getDescription() {
			return "Prints the current graphs";
		}
		
		/**
		 * Printing runs on a new thread so the print dialog and the print job do not block the
		 * caller. If the user cancels the dialog, run returns before the wait cursor is ever set.
		 */
		public void Execute() {
			// prints in a separate thread
			
			Thread t = new Thread() {
				public void run() {
					JFrame frame = myReg.getFrame();
							
					try {
						// get the Printer job
						
						PrinterJob printJob = PrinterJob.getPrinterJob();
						// The graph window itself is the Printable, laid out with the shared page
						// format.
						printJob.setPrintable(module.myGraphWindow, module.myPageFormat);
							
						if (!printJob.printDialog()) return;
						
						// a printer has been selected	
						
						frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						printJob.print();
					} catch (PrinterException te) {
						JOptionPane.showMessageDialog(frame, 
							te.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
					}
					// Reached after a successful print and after a PrinterException alike, so the
					// cursor is always restored on those paths.
					frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			};
			t.start();
		}
	}
	
	static class PlSetupCommand extends PlMenuCommand {
		
		private final PlModuleGraph module;
		
		public PlSetupCommand(PlModuleGraph m) throws Exception {
			super("Page Setup...", 'u');
			module = m;
		}
		
		public String getDescription() {
			return "Configure the printer options";
		}
		
		public void Execute() {
			// set printer options
			
			PrinterJob printJob = PrinterJob.getPrinterJob();
			// If the user cancels, pageDialog returns the same format object it was given, so the
			// current setting stays.
			module.myPageFormat = printJob.pageDialog(module.myPageFormat);
		}
	}

	static class PlPreviewCommand extends PlMenuCommand {
		
		private final PlModuleGraph module;
		
		public PlPreviewCommand(PlModuleGraph m) throws Exception {
			super("Print Preview", 'v');
			module = m;
			disable();
		}
		
		public String getDescription() {
			return "Print Preview";
		}
		
		public void Execute() {
			// The wait cursor is shown while the preview is built and opened.
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			new PlPrintPreview(myReg, module.myGraphWindow, module.myPageFormat)
				.setVisible(true);
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	static class PlSaveImageCommand extends PlMenuCommand {
		
		JFileChooser mySaveImage;
		private final PlModuleGraph module;
		
		public PlSaveImageCommand(PlModuleGraph m) throws Exception {
			super("Save Image", 'i');
			module = m;
			disable();
			
			mySaveImage = new JFileChooser(new File("."));
			mySaveImage.setAcceptAllFileFilterUsed(false);
			mySaveImage.setMultiSelectionEnabled(false);
			
			// Writer format names can repeat with different case, e.g. "jpg" and "JPG". The inner
			// loop compares each name with the earlier ones and keeps only the first spelling.
			String[] imageTypes = ImageIO.getWriterFormatNames();
			
			for (int x = 0; x < imageTypes.length; x++) {
				// make sure it isn't duplicated
				
				boolean duplicated = false;
				for (int y = 0; y < x; y++) {
					if (imageTypes[x].equalsIgnoreCase(imageTypes[y])) {
						duplicated = true;
						break;
					}
				}
				
				// if unique, add it
				
				if (!duplicated) {
					mySaveImage.addChoosableFileFilter(
							new ImageFilter(m, imageTypes[x]));
				}
			}
		}
		
		public String getDescription() {
			return "Save graphs as image";
		}
		
		public void Execute() {
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			mySaveImage.setDialogTitle("Save graph as image");
			try {
				if (mySaveImage.showSaveDialog(myReg.getFrame())==JFileChooser.APPROVE_OPTION){
					// save the image using the file type selected
					
					String fileName = mySaveImage.getSelectedFile().getPath();
					// The filter's toString gives the ImageIO format name. The extension is added
					// only when it is missing, so "graph" with png becomes "graph.png", while
					// "Graph.PNG" is left as it is.
					String fileType = mySaveImage.getFileFilter().toString();
					if (!fileName.toLowerCase().endsWith("." + fileType.toLowerCase())) {
						fileName += "." + fileType.toLowerCase();
					}
					
					// The image matches the graph window's current size and has no alpha channel.
					// A zero width or height makes this constructor throw, and the catch below
					// reports that error.
					BufferedImage image = new BufferedImage(
							module.myGraphWindow.getWidth(),
							module.myGraphWindow.getHeight(),
							BufferedImage.TYPE_3BYTE_BGR);
					
					Graphics2D g = image.createGraphics();
					module.myGraphWindow.paintAll(g);
					
					ImageIO.write(image, fileType, new File(fileName));
				}
			} catch (Exception e) {
				myReg.logMessage(e.toString());
				JOptionPane.showMessageDialog(myReg.getFrame(),
						"Error: "+e.getMessage(), "Error saving Image",
						JOptionPane.ERROR_MESSAGE);
			}
			myReg.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	static class ImageFilter extends FileFilter {
		
		private String myType;
		private final PlModuleGraph module;
		
		public ImageFilter(PlModuleGraph m, String fileType) {
			module = m;
			myType = fileType;
		}
		public boolean accept(File f) {
			// Directories are accepted so the user can still move between folders in the chooser.
			if (f.isDirectory()) return true;
			return accept(f.getName());
		}
		
		public boolean accept(String name) {
			// The check is a case-insensitive ending match on the bare type name, with no dot.
			if (name.toLowerCase().endsWith(myType.toLowerCase()))return true;
			return false;
		}
		
		public String getDescription() {
			return myType.toLowerCase()+" image";
		}
		
		/**
		 * Execute relies on this returning the format name unchanged.
		 */
		public String toString() {
			return myType;
		}
	}	
	
	static class PlCopyCommand extends PlMenuCommand {
		
		private final PlModuleGraph module;
		
		public PlCopyCommand (PlModuleGraph m) throws Exception {
			super("Copy", 'c');
			module = m;
			disable();
		}
		
		public String getDescription() {
			return "Copy selected data to clipboard";
		}
		
		/**
		 * Builds comma-separated text: a header row of channel labels, then one row per sample.
		 * The first channel is printed as mm:ss.hh time, e.g. 754.5 becomes 75450 hundredths,
		 * which gives min 12, sec 34 and hundredths 50, shown as "12:34.50". The other channels
		 * are printed as raw floats.
		 */
		public void Execute() {
			
			try {
				PlLogInterface currentLog = myReg.getCurrentLog();
				float[] bounds = (float[])module.mySelection.getValue();
				// With no log or no selection, nothing is copied and no message is shown.
				if ((currentLog==null) || (bounds == null)) return;
				
				ByteArrayOutputStream outbuff = new ByteArrayOutputStream();

				// get channel data
				
				PrintWriter outstream = new PrintWriter(outbuff);
				String[] channels = currentLog.getLabels();
				int channelCount = channels.length;
				float[][] samples = new float[channelCount][];
				
				for (int q = 0; q < channelCount; q++) {
					// Each channel is read between the selection bounds; the row count is taken
					// from the first channel, and every other channel is indexed with it.
					samples[q] = currentLog.getSamples(q, bounds[0], bounds[1]);
					if (q > 0) outstream.print(',');
					outstream.print(channels[q]);
				}
				
				outstream.println();
				
				// write data
				
				int totalPoints = samples[0].length;
				
				DecimalFormat format = new DecimalFormat();
				format.setMaximumFractionDigits(0);
				format.setMinimumIntegerDigits(2);
				float timeValue;
				int min, sec, hundredths;
				
				for (int y = 0; y < totalPoints; y++) {
					// print time data
					
					timeValue = samples[0][y];
					hundredths = Math.round(timeValue * 100);
					min = hundredths / 6000;
					sec = hundredths / 100 % 60;
					hundredths %= 100;
					
					outstream.print(format.format(min));
					outstream.print(':');
					outstream.print(format.format(sec));
					outstream.print('.');
					outstream.print(format.format(hundredths));
					
					// other channel data
					
					for (int x = 1; x < channelCount; x++) {
						outstream.print(',');
						outstream.print(samples[x][y]);
					}
					outstream.println();
				}
				outstream.flush();
				outstream.close();
			
				// put it into a clipboard
				
				Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
				StringSelection clipSelection = new StringSelection(outbuff.toString());
				// The selection object is also passed as the clipboard owner.
				clip.setContents(clipSelection, clipSelection);
				
				System.out.println("Set clipboard contents to: \n" + 
						outbuff.toString());
				
			} catch (Throwable e) {
				myReg.logMessage("ERROR: " + e.toString());
				JOptionPane.showMessageDialog(myReg.getFrame(),
						"Error: "+e.getMessage(), "Error copying data to Clipboard",
						JOptionPane.ERROR_MESSAGE);				
			}
		}
	}
}
