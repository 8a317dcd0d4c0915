/*
 * Adds a "Data" command to the Windows menu that opens a dialog listing every sample of the
 * current log as a table, one column per parameter with time in column 0. Register must run first,
 * because the constructor and the dialog read the static registry it stores. The command stays
 * disabled until an "event.logLoaded" notification arrives, and each such notification rebuilds an
 * open dialog for the new log. The dialog and the graph share the "graph.selection" and
 * "graph.currentTime" properties: dragging over rows writes a time range and current time into
 * them, and an outside change to the selection moves the table's selection. Copy puts the selected
 * range on the system clipboard as comma-separated text.
 */
package taldatix.modules.PlModuleData;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlMenuCommand;
import taldatix.viewer.PlPropertyFloat;
import taldatix.viewer.PlPropertyInt;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleData extends PlMenuCommand
{
   /**
    * Set by Register before the command is constructed, since the constructor dereferences it
    * immediately.
    */
   static PlRegistryInterface myReg = null;
   /**
    * The open dialog, or null when none is shown; Execute opens a window only while this is null,
    * and DataWindow.destroy sets it back to null.
    */
   private DataWindow myData = null;
   private PlPropertyObj mySelection = null;
   private PlPropertyFloat myCurrentTime = null;
   /**
    * Preferred width and height of the dialog content; the dialog writes them back on every
    * resize, so the next window opens at the last size.
    */
   PlPropertyInt myWidth = null;
   PlPropertyInt myHeight = null;
   public static void Register(PlRegistryInterface reg, String[] args)
   {
      myReg = reg;
      try
      {
         //add this command to the Windows menu
         reg.addCommand(new PlModuleData(), "Windows", null, false);
      }
      catch (Exception e)
      {
         System.out.println("Failed to initialize Legend Module: " + e);
         e.printStackTrace();
      }
   }

   public PlModuleData() throws Exception
   {
      super("Data", 'd');

      // Kept disabled until a log is loaded, because DataWindow reads myReg.getCurrentLog() while
      // it is being built.
      disable();

      mySelection = myReg.getProperties().getPropertyObj("graph.selection");
      myCurrentTime = myReg.getProperties().getPropertyFloat("graph.currentTime");

      myWidth = myReg.getProperties().checkProperty("window.data.width",
                                                    400);
      myHeight = myReg.getProperties().checkProperty("window.data.height",
                                                     400);

      // On each log load the dialog is destroyed first, which nulls myData, so the Execute that
      // follows builds a fresh window with the new log's samples instead of returning early.
      myReg.getProperties().getProperty("event.logLoaded").addObserver(new Observer()
      {
         public void update(Observable o, Object arg)
         {
            enable();
            if (myData != null)
            {
               myData.destroy();
               Execute();
            }
         }
      });
   }

   public String getDescription()
   {
      return "Display raw sample data";
   }


   /**
    * Does nothing while a window is already open; if construction throws, myData stays null and
    * the next call tries again.
    */
   public void Execute()
   {
      //create and show the dialog if it's not already open
      if (myData == null)
      {
         try
         {
            myData = new DataWindow(this);
            myData.show();
         }
         catch (Exception e)
         {
            System.out.println("Failed to create window: " +
                               e.getMessage());
            e.printStackTrace();
         }
      }
   }

   /**
    * Table dialog that keeps the table's row selection and the shared selection property in step
    * in both directions, ignoring the notifications that its own writes cause.
    */
   static class DataWindow
      extends JDialog
      implements ListSelectionListener, Observer
   {
      final private PlModuleData owner;
      private LogModel myLogModel = null;
      private JTable myTable = null;
      /**
       * True only while valueChanged runs, so the update calls caused by its own property changes
       * don't push the selection back into the table.
       */
      private boolean myIgnore = false;
      private JButton myCopyButton = null;

      public DataWindow(PlModuleData module) throws Exception
      {
         owner = module;

         setTitle("Log Data: " + myReg.getCurrentLog().getLogName());

         myLogModel = new LogModel(this,
                                   myReg.getCurrentLog());
         myTable = new JTable(myLogModel);
         myTable.getSelectionModel().addListSelectionListener(this);
         // One contiguous interval matches the single start/end time pair held in the selection
         // property.
         myTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

         JPanel content = new JPanel(new GridBagLayout());
         content.setPreferredSize(new Dimension(module.myWidth.getValue(),
                                                module.myHeight.getValue()));

         GridBagConstraints c = new GridBagConstraints();
         c.weightx = 1.0;
         c.weighty = 1.0;
         c.fill = GridBagConstraints.BOTH;
         c.anchor = GridBagConstraints.CENTER;

         content.add(new JScrollPane(myTable),
                     c);

         getContentPane().add("Center",
                              content);

         JToolBar toolbar = new JToolBar();

         JButton closeButton = new JButton("Close");
         closeButton.setToolTipText("Closes the window");
         closeButton.addActionListener(
            new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               destroy();
            }
         });

         toolbar.add(closeButton);

         toolbar.addSeparator();

         myCopyButton = new JButton("Copy");
         myCopyButton.setToolTipText("Copy the selected data");
         myCopyButton.addActionListener(
            new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               copyData();
            }
         });

         // Copy is usable only while a selection exists; update and valueChanged keep this in step
         // afterwards.
         if (module.mySelection.getValue() == null)
         {
            myCopyButton.setEnabled(false);
         }

         toolbar.add(myCopyButton);

         toolbar.setFloatable(false);

         getContentPane().add("South",
                              toolbar);

         addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               destroy();
            }
         }
            );

         content.addComponentListener(new ComponentAdapter()
         {
            public void componentResized(ComponentEvent e)
            {
               // Stores the content size, which the next window takes as its preferred size, so
               // it opens at this size.
               owner.myWidth.setValue(e.getComponent().getWidth());
               owner.myHeight.setValue(e.getComponent().getHeight());
               myReg.getProperties().notifyListeners();
            }
         });

         // Removed again in destroy, so a closed window no longer reacts to selection changes.
         module.mySelection.addObserver(this);

         pack();
      }

      public void update(Observable o,
                         Object arg)
      {
         if (myIgnore)
         {
            //trailing notification from our own use of
            //properties
            return;
         }
         //were updating our selection.
         if (o.equals(owner.mySelection))
         {
            // sel[0] and sel[1] are start and end times; each is mapped to the nearest row, for
            // example 0.7 s with rows at 0.5 s and 1.0 s selects the 0.5 s row.
            float[] sel = (float[]) owner.mySelection.getValue();

            if (sel != null)
            {
               int start = myLogModel.timeToIndex(sel[0]);
               int end = myLogModel.timeToIndex(sel[1]);

               myTable.getSelectionModel().setSelectionInterval(start,
                  end);

               myCopyButton.setEnabled(true);
            }
            else
            {
               myTable.getSelectionModel().clearSelection();
               myCopyButton.setEnabled(false);
            }
         }
      }

      /**
       * Writes the table selection into the shared properties during adjusting events, that is
       * while the user clicks or drags; the final non-adjusting event only clears the selection
       * when a single row was clicked.
       */
      public void valueChanged(ListSelectionEvent e)
      {
         myIgnore = true;
         // getSelectedRow gives the lowest selected row, and with one contiguous interval the last
         // row is min plus count minus one; rows 3 to 7 give count 5 and max 3+5-1=7.
         int min = myTable.getSelectedRow();
         int max = min + myTable.getSelectedRowCount() - 1;

         if (e.getValueIsAdjusting())
         {
            //activity
            if (min != max)
            {
               //selected an interval (need start and endpoints).
               float[] sel = (float[]) owner.mySelection.getValue();
               // The existing array is filled in place and changed() is then called, since only
               // setValue is used when no array exists yet.
               if (sel == null)
               {
                  sel = new float[2];
                  owner.mySelection.setValue(sel);
               }
               sel[0] = ((Float) myLogModel.getValueAt(min,
                  0)).floatValue();
               sel[1] = ((Float) myLogModel.getValueAt(max,
                  0)).floatValue();

               //notify the observers that the selection has changed.
               //this will indirectly notify us as well.
               owner.mySelection.changed();

               //enable copying of the selection
               myCopyButton.setEnabled(true);
            }
            //select the current time (anchor-point)
            //after drag/click
            int curTime = max;
            // Current time follows the end opposite the anchor: dragging down from row 3 to 7
            // gives anchor 3 and current row 7, while dragging up from row 7 to 3 gives anchor 7,
            // equal to max, so current row 3.
            if (max == myTable.getSelectionModel().getAnchorSelectionIndex())
            {
               curTime = min;
            }

            owner.myCurrentTime.setValue( ( (Float) myLogModel.getValueAt(curTime,
               0)).floatValue());

            myReg.getProperties().notifyListeners();

         }
         else
         {
            // A single row at the end of a gesture means a plain click, which drops the range from
            // the shared selection.
            if (min == max)
            {
               //special click case. Clear selection.
               owner.mySelection.setValue(null);

               //make sure that we notify listeners.
               myReg.getProperties().notifyListeners();

               myCopyButton.setEnabled(false);
            }
         }
         // Cleared only after every notification above has been delivered.
         myIgnore = false;
      }

      /**
       * Nulls owner.myData so Execute can open a new window, then detaches both listeners before
       * dropping the table.
       */
      public void destroy()
      {
         dispose();
         owner.myData = null;
         myLogModel = null;
         myTable.getSelectionModel().removeListSelectionListener(this);
         owner.mySelection.deleteObserver(this);
         myTable = null;
      }

      /**
       * Writes a header of the log labels, then one line per sample between the selected start and
       * end times taken from log.getSamples; does nothing if there is no log or no selection.
       */
      public void copyData()
      {
         try
         {
            PlLogInterface log = myReg.getCurrentLog();
            float[] sel = (float[]) owner.mySelection.getValue();

            if (log == null ||
                sel == null)
            {
               //currently no log or no selection
               return;
            }

            //get numeric data
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(bos);

            String[] names = log.getLabels();
            int cols = names.length;
            float[][] data = new float[cols][];

            for (int i = 0; i < cols; i++)
            {
               //get data
               data[i] = log.getSamples(i,sel[0],sel[1]);

               if (i > 0)
               {
                  pw.print(',');
               }
               pw.print(names[i]);
            }

            pw.println();

            // Row count comes from column 0; each other column is then indexed up to this count.
            int numSamples = data[0].length;

            // No fraction digits and at least two integer digits, so 5 prints as "05".
            DecimalFormat numberFormatter = new DecimalFormat();
            numberFormatter.setMaximumFractionDigits(0);
            numberFormatter.setMinimumIntegerDigits(2);

            for (int j = 0; j < numSamples; j++)
            {
               float time = data[0][j];

               // Column 0 is the time in seconds, written as mm:ss plus hundredths. For 75.25 this
               // gives minutes=1, seconds=15, hundredths=25, printed as "01:15.25", counted in whole
               // hundredths first.
               int hundredths = Math.round(time * 100);
               int minutes = hundredths / 6000;
               int seconds = hundredths / 100 % 60;
               hundredths %= 100;

               pw.print(numberFormatter.format(minutes));
               pw.print(':');
               pw.print(numberFormatter.format(seconds));
               pw.print('.');
               pw.print(numberFormatter.format(hundredths));
               for (int i = 1; i < cols; i++)
               {
                  pw.print(',');
                  // Other columns use the default float text, not the time format.
                  pw.print(data[i][j]);
               }
               pw.println();
            }
            pw.flush();
            pw.close();

            // The StringSelection is passed both as the contents and as the clipboard owner.
            Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection trans = new StringSelection(bos.toString());
            clip.setContents(trans,
                             trans);

            System.out.println("Set clipboard contents to: \n" + bos.toString());
         }
         //report any failure
         catch (Throwable t)
         {
            myReg.logMessage("ERROR: " + t.toString());
            JOptionPane.showMessageDialog(myReg.getFrame(),
                                          "Error: " + t.getMessage(),
                                          "Error copying data to Clipboard",
                                          JOptionPane.ERROR_MESSAGE);

         }
      }

      /**
       * Copies every sample into a Float matrix once, when the model is built, stored as
       * [column][row]; getValueAt swaps its arguments to match.
       */
      static private class LogModel
         extends AbstractTableModel
      {
         private int myNumRows;
         private int myNumCols;
         private String[] myColNames;
         private Float[][] myValues;
         final private DataWindow window;

         public LogModel(DataWindow dataWindow,
                         PlLogInterface log)
            throws Exception
         {
            window = dataWindow;
            myColNames = log.getLabels();
            // Column count comes from getNumParams and names from getLabels, and getColumnName
            // indexes the labels with the table's column number.
            myNumCols = log.getNumParams();
            myNumRows = log.getNumSamples();

            myValues = new Float[myNumCols][myNumRows];

            for (int i = 0; i < myNumCols; i++)
            {
               float[] samples = log.getSamples(i);
               for (int j = 0; j < myNumRows; j++)
               {
                  myValues[i][j] = new Float(samples[j]);
               }
            }
         }

         public int getRowCount()
         {
            return (myNumRows);
         }

         public int getColumnCount()
         {
            return (myNumCols);
         }

         public Object getValueAt(int row,
                                  int col)
         {
            return (myValues[col] [row]);
         }

         public String getColumnName(int col)
         {
            return (myColNames[col]);
         }

         /**
          * Binary search over column 0, taken as ascending time: times outside the range clamp to
          * the first or last row, and otherwise the nearer of the two bracketing rows is returned,
          * with ties going to the later row. For rows 0.0, 0.5, 1.0, 1.5 and 0.7: ptr 1 sets
          * min=1, ptr 2 sets max=2, and 0.2 < 0.3 gives row 1.
          */
         public final int timeToIndex(float timeStamp)
         {
            int min = 0;
            int max = myNumRows - 1;
            int ptr = 0;
            int result = 0;

            if (timeStamp <= myValues[0] [0])
            {
               result = 0;
            }
            else if (timeStamp >= myValues[0] [myNumRows - 1])
            {
               result = myNumRows - 1;
            }
            else
            {
               // Holds value[min] < timeStamp <= value[max], which the clamping checks above make
               // true before the loop starts.
               while ( (max - min) > 1)
               {
                  ptr = (max + min) / 2;
                  if (timeStamp > myValues[0] [ptr])
                  {
                     min = ptr;
                  }
                  else
                  {
                     max = ptr;
                  }
               }

               if ( (timeStamp - myValues[0] [min]) < (myValues[0] [max] - timeStamp))
               {
                  result = min;
               }
               else
               {
                  result = max;
               }
            }
            return (result);
         }

      }

   }

}
