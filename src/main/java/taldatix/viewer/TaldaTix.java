/*
 * Runs the main window of a log viewer that gets its file formats and commands from plug-in
 * modules. The constructor loads a serialized property set, builds the frame and menus, then reads
 * a module list and calls each module's static Register method through reflection. Modules call
 * back into addInputFilter, addOutputFilter and addCommand. Opening a log picks the first input
 * filter that accepts the file name, parses on a worker thread and hands the result to
 * setCurrentLog on the event thread. The shared property set holds the window position, last-used
 * directories and event properties, and exit() writes it back to the config file.
 */
package taldatix.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 *  Main TaldaTix class
 */
public class TaldaTix extends JFrame implements PlRegistryInterface
{
  /**
   * Main - main routine
   * @param args String[]
   */
  static public void main(String args[]) 
  {
    // Any Throwable from construction is reported here on standard output, including the module
    // initialization failure thrown at the end of the constructor.
    try {
      new TaldaTix(args);
    } catch (Throwable ex) {
      System.out.println("Fatal Error : "+ex.getMessage());
      ex.printStackTrace();
    }
  }

  
  /**
   * Title prefix; setCurrentLog appends the current log name to it.
   */
  private final String myTitle = "PocketLOGGER Log Viewer";      
  
  /**
   * Set by the -exitdialog option; when true, exit() asks for confirmation before saving and
   * quitting.
   */
  private boolean myExitDialog = false; 
  
  private boolean myLogDialog = false;
    
  /**
   * TaldaTix - constructor
   * @param args String[]
   */
  private TaldaTix(String[] args) throws Exception 
  {    
    // myLogMessage is still null here, so this and the messages below reach standard output only.
    logMessage("TaldaTix starting");
    if (PlModule.getOption(args,"-exitdialog")) {
      myExitDialog = true;
    }
      
    if (PlModule.getOption(args,"-log")) {
      myLogDialog = true;
    }
      
    // load taldatix.cfg from the working directory, else from the jar file
    try {
      InputStream is = null;
      File file = new File(myCfgFile);
      // A config file in the working directory, written by exit(), takes precedence over the
      // default bundled in the jar.
      if (file.exists() && file.isFile()) {
        is = new FileInputStream(file);
        logMessage("Using saved configuration");
      } else {
        is = getClass().getClassLoader().getResourceAsStream(myCfgFile);
        logMessage("Using default configuration");
      }
      try {
        ObjectInputStream o = new ObjectInputStream(is);
        myProperties = (PlPropertySet)o.readObject();
      } finally {
        is.close();
      }
    } catch (Exception ex) {      
      // Any failure here, whether the file is missing, unreadable or holds a different class,
      // keeps the empty "root" set from the field initializer. The checkProperty calls below then
      // supply their defaults.
      logMessage("No saved configuration");
    }   
    // This must follow the load so the property comes from the loaded set; from here on logMessage
    // also publishes each message through it.
    myLogMessage = myProperties.checkProperty("event.logMessage","");
    // create window    
    setTitle(myTitle);
    setSize(600,400);
    setLocation(500,500);
    createMenuBar();

    // The saved position, or 280,200 by default, replaces the location set above.
    myX = myProperties.checkProperty("window.main.x",280);
    myY = myProperties.checkProperty("window.main.y",200);    
    setLocation(myX.getValue(),myY.getValue());
    
    // If the image is not found, the content pane stays empty and the frame keeps its default
    // icon.
    URL url = ClassLoader.getSystemClassLoader ().getResource ("taldatix/viewer/docs/background.gif");
    if (url != null) {
      ImageIcon icon = new ImageIcon(url);
      JLabel label = new JLabel(icon);
      getContentPane().add("Center",label);
      setIconImage(icon.getImage());
    }
    // Closing the window goes through exit(), so the confirmation and the config save also apply
    // to the close button.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exit();
      } });    
    // Without this, the frame would close even when the user answers No in the exit dialog.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    
    // The frame is made visible before any module is loaded.
    show();
    
    // Each move is written into the position properties, and listeners are notified, so the last
    // position is saved on exit.
    addComponentListener(new ComponentAdapter() {
      public void componentMoved(ComponentEvent e) {
        if (e.getID() == ComponentEvent.COMPONENT_MOVED) {
          myX.setValue(e.getComponent().getX());
          myY.setValue(e.getComponent().getY());
          myProperties.notifyListeners();
        }
      } });    
    
    // load the modules
    if ( !loadModules("modules.conf") ) {
      // A false result from loadModules becomes this exception, which main reports.
      throw new Exception("Module initialization failure");
    }
    
  }
  
  /**
   * create menu bar for frame
   */
  private void createMenuBar() {
    // Edit, Preferences, Windows and Tools start disabled and empty; addCommand finds them by name
    // prefix and enables each one when a command is inserted into it.
    JMenuBar menubar = new JMenuBar();
    JMenu m;
    JMenuItem mi;
    
    m = new JMenu("File");      
    m.setMnemonic('f');
    menubar.add(m);    
    
    mi = new JMenuItem("Open...",'o');
    mi.setName("Open");
    mi.setToolTipText("Open a new log");
    m.add(mi);
    // addCommand treats a separator directly after a matched item as part of that item and inserts
    // after it.
    m.addSeparator();
    
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        inputLog();
      } });  
      
    mi = new JMenuItem("Save As...",'s');
    mi.setName("Save");
    mi.setToolTipText("Save current log");
    m.add(mi);
    m.addSeparator();
    
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        outputLog();
      } });  
    
    mi = new JMenuItem("Exit",'x');
    mi.setName("Exit");
    mi.setToolTipText("Exit TaldaTix");
    m.add(mi);
    
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        exit();
      } });  
    
    m = new JMenu("Edit");      
    m.setMnemonic('e');
    m.setEnabled(false);
    menubar.add(m);    
    
    m = new JMenu("Preferences");      
    m.setMnemonic('p');
    m.setEnabled(false);
    menubar.add(m);    
    
    m = new JMenu("Windows");      
    m.setMnemonic('s');
    m.setEnabled(false);
    menubar.add(m);    
    
    m = new JMenu("Tools");      
    m.setMnemonic('t');
    m.setEnabled(false);
    menubar.add(m);   
    
    setJMenuBar(menubar);
    
    m = new JMenu("Help");      
    m.setMnemonic('h');
    m.setEnabled(true);
    menubar.add(m);    
    
    mi = new JMenuItem("About TaldaTix",'v');
    mi.setName("About TaldaTix");
    mi.setToolTipText("About TaldaTix");
    m.add(mi);
    
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The dialog is given the frame as parent and a classpath resource path for its content.
        new PlAbout(getFrame(),"About TaldaTix","taldatix/viewer/docs/taldatix.html");      
      } });  
    
    mi = new JMenuItem("About PocketLOGGER",'p');
    mi.setName("About PocketLOGGER");
    mi.setToolTipText("About PocketLOGGER");
    m.add(mi);
    
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new PlAbout(getFrame(),"About PocketLOGGER","taldatix/viewer/docs/digitaltuning.html");      
      } });  

    setJMenuBar(menubar);
    
  }
  
  /**
   * load initial modules
   */
  private boolean loadModules(String filename)  
  {
    // Declared outside the loop so the failure message can quote the line that failed.
    String line = "";
        
    try {
      
      InputStream is = null;
      File file = new File(filename);
      if (file.exists() && file.isFile()) {
        is = new FileInputStream(file);
        logMessage("Using module initialization file");
      } else {
        is = getClass().getClassLoader().getResourceAsStream(filename);
        logMessage("Using default module initialization");
      }
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(is));      
              
      // Each non-blank line not starting with '#' is a module name followed by
      // whitespace-separated arguments. For example, "Foo a b" gives module "Foo" with args
      // {"a","b"}.
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && line.charAt(0) != '#') {
          StringTokenizer stk = new StringTokenizer(line);
          String module = stk.nextToken();
          String[] args = new String[stk.countTokens()];
          for (int i=0; i<args.length; i++) {
            args[i] = stk.nextToken();
          }
          
          // The first module that fails stops the whole load: later lines are not read and false
          // is returned.
          try {
            loadModule(module,args);          
          } catch (Exception ex) {
            // unable to initialize module
            logMessage("Initialization failure for module: "+line);  
            logMessage(ex.getMessage());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ex.printStackTrace(new PrintStream(bos));
            logMessage(bos.toString());
            reader.close();
            return false;
          }                
        }
      }    
      reader.close();
      return true;      
    } catch (IOException ex) {
      logMessage("TaldaTix failed to initialize");  
      logMessage(ex.getMessage());
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ex.printStackTrace(new PrintStream(bos));
      logMessage(bos.toString());
      return false;
    }
  }
  
  /**
   * load a specific module
   */  
  private void loadModule(String module, String[] args) throws Exception
  {      
    Class cl = null;
    // A module name maps to both its class and its jar. For example, "Foo" loads class
    // taldatix.modules.Foo.Foo, looked up first in <user.dir>/modules/Foo.jar.
    String className = "taldatix.modules."+module+"."+module;
    String jar = System.getProperty("user.dir")+"/modules/"+module+".jar";
    
    File file = new File(jar);
    ClassLoader loader;
    // With no module jar present, the class must already be on the application classpath.
    if (file.exists() && file.isFile()) {
      loader = new PlModuleLoader(jar);
    } else {
      loader = ClassLoader.getSystemClassLoader();
    }
        
    try {
      cl = loader.loadClass(className);
    } catch (ClassNotFoundException ex) {}
    
    // A ClassNotFoundException is swallowed above and replaced by this message.
    if (cl == null) throw new Exception("Unable to load module class "+module);    

    // get Register method
    Class registryType = ClassLoader.getSystemClassLoader().loadClass("taldatix.viewer.PlRegistryInterface");
    // String[].class, so the lookup matches only Register(PlRegistryInterface, String[]).
    Class argsType = args.getClass();

    // getMethod finds only a public method with exactly these parameter types; otherwise it throws
    // NoSuchMethodException, which loadModules reports.
    Method register = cl.getMethod("Register",registryType,argsType);
    logMessage("Registering module: "+module);

    // The null target requires Register to be static. An exception thrown inside it arrives
    // wrapped in an InvocationTargetException.
    register.invoke(null,new Object[] {this, args});
    
  }
  
  /**
   * exit application
   */
  final void exit()
  {
    if (myExitDialog) {      
      int n = JOptionPane.showConfirmDialog(this,"      Exit TaldaTix","TaldaTix",JOptionPane.YES_NO_OPTION);      
      // Closing the dialog returns CLOSED_OPTION and still exits.
      if (n == JOptionPane.NO_OPTION) return;
    }
    // Any failure to write the config is ignored and the application still exits; the next start
    // then falls back to an older file or the jar default.
    try {
      ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(myCfgFile));
      os.writeObject(myProperties);
      os.flush();
      os.close();
    } catch (Exception ex) {
    }      
    System.exit(0);    
  }
  
  /**
   * input log
   */
  private synchronized void inputLog()
  {
    try {
      // With no modules providing input filters, only an error dialog appears.
      if (myInputFilters.size() == 0) throw new Exception("No Input Filters registered");
            
      PlPropertyString propertyString = myProperties.getPropertyString("directory.fileLoad");      

      JFileChooser chooser = new JFileChooser(new File("."));      
      // The chooser starts at "." and is then moved to the last directory a log loaded from.
      chooser.setCurrentDirectory(new File(propertyString.getValue()));
      
      for (int i=0; i<myInputFilters.size(); i++) {
        // Every registered entry is a PlLogFilter, which the cast treats as a Swing FileFilter.
        chooser.addChoosableFileFilter((FileFilter)myInputFilters.get(i));
      }      
      
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        // Both values are copied into finals so the worker thread can use them after the dialog
        // closes.
        final String path = chooser.getSelectedFile().getPath();
        final String absolutePath = chooser.getCurrentDirectory().getAbsolutePath();
        chooser.resetChoosableFileFilters();
        
        (new Thread() {
                
          // Parsing runs off the event thread; the input stream is closed even when parsing
          // throws.
          public void run(){
            try {
              FileInputStream il = new FileInputStream(path);
              PlLogInterface log;
              try {
                log = inputLog(path,il);
              } finally {
                il.close();
              }
                
              // The last-used directory is remembered only after the log loaded without error.
              // The log is handed to the window and its listeners on the event thread.
              propertyString.setValue(absolutePath);
              // invokeAndWait holds the worker until setCurrentLog has finished on the event
              // thread.
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  setCurrentLog(log);
                } });
            } catch (Exception e) {
              // Parse and read failures are shown as a "Command Error" dialog raised from the
              // worker thread.
              logMessage(e.toString());                 
              JOptionPane.showMessageDialog(TaldaTix.this,"Error: "+e.getMessage(),"Command Error",JOptionPane.ERROR_MESSAGE);
              e.printStackTrace();
            }
          }                    
        }).start();                                 
      }  
    } catch (Exception ex) {
      logMessage(ex.toString());                 
      JOptionPane.showMessageDialog(TaldaTix.this,"Error: "+ex.getMessage(),"Open Error",JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
    }
  }
  
  /**
   * ouput current log
   */
  private synchronized void outputLog()
  {
    try {
      // Saving needs a loaded log and at least one output filter.
      if (myLog == null) throw new Exception("No log file loaded");
      if (myOutputFilters.size() == 0) throw new Exception("No Output Filters provided");
          
      PlPropertyString propertyString = myProperties.getPropertyString("directory.fileSave");      
      
      JFileChooser chooser = new JFileChooser(new File("."));        
      chooser.setCurrentDirectory(new File(propertyString.getValue()));
      
      for (int i=0; i<myOutputFilters.size(); i++) {
        chooser.addChoosableFileFilter((FileFilter)myOutputFilters.get(i));
      }      
      
      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
        // If the chooser's catch-all filter is still selected, no output format is known, so
        // saving is refused.
        if ( !(chooser.getFileFilter() instanceof PlLogFilter)) 
        throw new Exception("You must select an output filter");
        PlLogFilter lf = (PlLogFilter)chooser.getFileFilter();
            
        String path = chooser.getSelectedFile().getPath();
        chooser.resetChoosableFileFilters();
          
        // The target file is created before writing and is closed whether or not the filter
        // succeeds.
        FileOutputStream ol = new FileOutputStream(path);
        PlOutputFilter of = (PlOutputFilter)lf.getFilter();
        
        try {
          of.outputLog(ol,myLog);
        } finally {
          ol.close();
        }
        // The save directory is remembered only after a successful write.
        propertyString.setValue(chooser.getCurrentDirectory().getAbsolutePath());    
        myProperties.notifyListeners();
        
      }
    } catch (Exception ex) {
      logMessage(ex.toString());                 
      JOptionPane.showMessageDialog(TaldaTix.this,"Error: "+ex.getMessage(),"Save Error",JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * PlLogFilter wrappers around input filters, in registration order; inputLog(String,
   * InputStream) uses the first one that accepts a name.
   */
  private Vector myInputFilters  = new Vector();
  
  private Vector myOutputFilters  = new Vector();
  
  /**
   * Null until the first log loads; outputLog refuses to save while it is null.
   */
  private PlLogInterface myLog = null;
    
  /**
   * Replaced by the deserialized set in the constructor when a config loads.
   */
  PlPropertySet myProperties = new PlPropertySet("root");     
  
  /**
   * Modules call this from Register; the filter is stored with its arguments and extension, and
   * earlier registrations win when several accept a file.
   */
  public void addInputFilter(PlInputFilter inputFilter, String[] args, String extension) throws Exception
  {
    if (inputFilter == null) throw new Exception("Invalid Input Filter");
    myInputFilters.add(new PlLogFilter(inputFilter,args,extension));
    logMessage("Added input filter "+extension);
  }

  public void addOutputFilter(PlOutputFilter outputFilter, String[] args, String extension) throws Exception
  {
    if (outputFilter == null) throw new Exception("Invalid Output Filter");
    myOutputFilters.add(new PlLogFilter(outputFilter,args,extension));
   logMessage("Added output filter "+extension);
  }

  public JFrame getFrame()
  {
    return this;
  }

  public PlLogInterface getCurrentLog()
  {
    return myLog;
  }

  /**
   * Set current log
   * @param log
   */
  public void setCurrentLog(PlLogInterface log)
  {
    // force a garbage collection before every new log
    Runtime runtime = Runtime.getRuntime();
    runtime.gc();
    runtime.runFinalization();    
    
    // For example, the title becomes "PocketLOGGER Log Viewer:   " followed by the log name.
    this.setTitle(myTitle+":   "+log.getLogName());
    // Assigned before the notification below, so listeners that call getCurrentLog see the new
    // log.
    myLog = log;
    logMessage("Set log to "+log.getLogName());
    // Marking event.logLoaded as changed before notifying is what lets listeners of that property
    // react to the new log.
    myProperties.getProperty("event.logLoaded").changed();
    myProperties.notifyListeners();
  }
  
  /**
   * Returns the result of the first filter, in registration order, that accepts the name, and
   * throws if none does. The stream is left open; the caller closes it.
   */
  public PlLogInterface inputLog(String filename, InputStream inputStream) throws Exception
  {
    PlInputFilter inputFilter = null;
    for (int i=0; i<myInputFilters.size(); i++) {
      PlLogFilter lf = (PlLogFilter)myInputFilters.get(i);
      if (lf.accept(filename)) {
        inputFilter = (PlInputFilter)lf.getFilter();
        return inputFilter.inputLog(inputStream);
      }
    }
    throw new Exception("No suitable filter for "+filename);      
  }
  
  public void addCommand(PlMenuCommand command, String menuString, String commandString, boolean separator) throws Exception 
  {
    JMenuBar menu = getJMenuBar();
    JMenu m = null;
    for (int i=0; i<menu.getMenuCount(); i++) {
      m = menu.getMenu(i);        
      // Matches the first menu whose text starts with menuString, so "Win" finds "Windows".
      if (m != null && m instanceof JMenu && m.getText().startsWith(menuString)) break;
      m = null;
    }
      
    if (m == null) {
      throw new Exception("Menu "+menuString+" does not exist");              
    }
      
    // Defaults to the end of the menu; an empty, null or unmatched commandString appends there.
    int position = m.getMenuComponentCount();
    if (commandString != null && commandString.length()>0) {
      for (int i=0; i<m.getMenuComponentCount(); i++) {
        if (m.getMenuComponent(i) instanceof JMenuItem) {
          if ( ((JMenuItem)m.getMenuComponent(i)).getText().startsWith(commandString)) {
            // File holds Open(0), separator(1), Save As(2), separator(3), Exit(4). With
            // commandString "Save", i=2 gives position 3, and the separator there moves it to 4,
            // so the new item lands above Exit.
            position = i+1;
            if (position < m.getMenuComponentCount() && m.getMenuComponent(position) instanceof JSeparator)
            position ++;
            break;
          }
        }
      }        
    }
    JMenuItem mi = command.getItem();          
    mi.setToolTipText(command.getDescription());
    m.insert(mi,position);
    // Enables menus that were created disabled once they hold a command.
    m.setEnabled(true);
    // The optional separator goes directly below the new item.
    if (separator) m.insertSeparator(position+1);
            
    logMessage("Added command "+command.getItem().getText());
    
  }
       
  public PlPropertySet getProperties() {
    return myProperties;
  }         
  
  /**
   * Bound to window.main.x and window.main.y and updated on every window move.
   */
  PlPropertyInt myX = null;
  PlPropertyInt myY = null;
  
  /**
   * Null until the constructor reads event.logMessage; while it is null, logMessage only prints.
   */
  private PlPropertyString myLogMessage = null;      
  private final String myCfgFile = "taldatix.cfg";
  
  /**
   * Prints and publishes every message, including messages sent from the log-loading worker
   * thread, and notifies that property's listeners each time.
   */
  public void logMessage(String message)
  {
    System.out.println(message);
    if (myLogMessage != null) {
      myLogMessage.setValue(message);
      myLogMessage.notifyListeners();
    }
  }

}
